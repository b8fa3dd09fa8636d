package com.weldero.ynwmelly;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams; the caller opens and closes them.
 */
public final class StreamUtils {
    private StreamUtils( ) {
    }

    /** Copies what is left of in to out. */
    public static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
