package com.weldero.ynwmelly;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread again and again, every half second, from start() until
 * stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper( ));
    private final Runnable tick;

    public BlinkTimer(final Runnable runnable) {
        tick = new Runnable( ) {
            @Override
            public void run( ) {
                runnable.run( );
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts blinking; a timer already running starts over. */
    public void start( ) {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop( ) {
        handler.removeCallbacks(tick);
    }
}
