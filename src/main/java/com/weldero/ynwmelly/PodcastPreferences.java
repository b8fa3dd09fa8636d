package com.weldero.ynwmelly;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback preferences, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences( ) {
    }

    /** The saved StreamType, STREAM when none is saved. */
    public static StreamType getStreamType(final Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name( )));
    }
}
