package com.weldero.ynwmelly;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must not match one made earlier.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger( );

    private RequestCodes( ) {
    }

    /** A code not given out before in this process. */
    public static int next( ) {
        return last.incrementAndGet( );
    }
}
