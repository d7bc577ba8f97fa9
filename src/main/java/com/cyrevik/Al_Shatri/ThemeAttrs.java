package com.cyrevik.Al_Shatri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and resources read from the activity's theme.
 */
public final class ThemeAttrs {

    /**
     * The colour the theme gives the attribute, or 0 when it gives none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0;
    }

    /**
     * The resource the theme gives the attribute, or 0 when it gives none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary of the given toolbar style, black when it has none.
     */
    public static int getToolbarColor(Context context, int toolbarTheme) {
        TypedArray array = context.obtainStyledAttributes(toolbarTheme, new int[]{R.attr.colorPrimary});
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /**
     * Near-white on a dark colour, near-black on a light one.
     */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE - 0x20000000 : Color.BLACK - 0x20000000;
    }

    /**
     * The primary colour halfway toward the toolbar colour, for controls that are off.
     */
    public static int getSecondaryColor(int toolbarColor, int primaryColor) {
        return Color.rgb((Color.red(toolbarColor) + Color.red(primaryColor)) / 2,
            (Color.green(toolbarColor) + Color.green(primaryColor)) / 2,
            (Color.blue(toolbarColor) + Color.blue(primaryColor)) / 2);
    }
}
