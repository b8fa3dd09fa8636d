package com.weldero.ynwmelly;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormat {
    private TimeFormat( ) {
    }

    /** A time in milliseconds as "m:ss". */
    public static String format(final long millis) {
        final long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
