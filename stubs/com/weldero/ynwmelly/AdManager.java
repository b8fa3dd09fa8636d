package com.weldero.ynwmelly;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's content ads, which are not to be had here, and this app sets no
 * ad network: a content ad leaves its layout empty and gone.
 */
public final class AdManager {
    private static LinearLayout contentAdLayout;

    private AdManager( ) {
    }

    public static void loadContentAd(final Activity activity, final LinearLayout layout) {
        contentAdLayout = layout;
        if (layout != null) {
            layout.removeAllViews( );
            layout.setVisibility(View.GONE);
        }
    }

    /** Forgets the layout the last content ad was given. */
    public static void reset( ) {
        contentAdLayout = null;
    }
}
