package com.weldero.ynwmelly;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the theme.
 */
public final class ThemeUtils {
    private static final int[] DISABLED_STATE = {-android.R.attr.state_enabled};

    private ThemeUtils( ) {
    }

    /** The colour a theme attribute holds, 0 when it holds none. */
    public static int getColorAttr(final Context context, final int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle( );
        }
    }

    /** The resource a theme attribute names, 0 when it names none. */
    public static int getResourceAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue( );
        return context.getTheme( ).resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(final Context context) {
        final ColorStateList colors = getTextColors(context);
        return colors != null ? colors.getDefaultColor( ) : 0;
    }

    /** The theme's primary text colour for disabled views, defaultColor when it has none. */
    public static int getTextColor(final Context context, final int defaultColor) {
        final ColorStateList colors = getTextColors(context);
        return colors != null ? colors.getColorForState(DISABLED_STATE, defaultColor) : defaultColor;
    }

    private static ColorStateList getTextColors(final Context context) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColorStateList(0);
        } finally {
            a.recycle( );
        }
    }
}
