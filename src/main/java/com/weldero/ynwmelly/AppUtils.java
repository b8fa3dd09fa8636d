package com.weldero.ynwmelly;

import android.content.Context;

/**
 * The app's own details.
 */
public final class AppUtils {
    private AppUtils( ) {
    }

    /** The string resource of the app's label, 0 when the label is not a resource. */
    public static int getAppLabelRes(final Context context) {
        return context.getApplicationInfo( ).labelRes;
    }

    /** The app's label, from the given string resource when there is one. */
    public static String getAppLabel(final Context context, final int labelRes) {
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo( ).loadLabel(context.getPackageManager( )).toString( );
    }
}
