package com.obdetec.music;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from themes, for the controls bar that takes the toolbar's colours.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0.
     */
    static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with a theme overlay, such as the toolbar theme, applied on top.
     */
    static Resources.Theme themeForRes(Context context, int themeResId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour: the foreground drawn on that theme's background.
     */
    static int readColor(Resources.Theme theme)
    {
        return color(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The colour mixed half and half with the theme's primary colour, which mutes it on a bar of
     * that colour.
     */
    static int blendColor(Resources.Theme theme, int color)
    {
        int primary = color(theme, R.attr.colorPrimary, color);
        return Color.argb(Color.alpha(color),
                (Color.red(color) + Color.red(primary)) / 2,
                (Color.green(color) + Color.green(primary)) / 2,
                (Color.blue(color) + Color.blue(primary)) / 2);
    }

    static int resolveThemeColor(Context context, int attr)
    {
        return color(context.getTheme(), attr, Color.BLACK);
    }

    private static int color(Resources.Theme theme, int attr, int fallback)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try
        {
            return a.getColor(0, fallback);
        }
        finally
        {
            a.recycle();
        }
    }
}
