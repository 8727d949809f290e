package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Looks up theme attributes. A theme's primary colour (colorPrimary) is the active colour of the
 * player controls, its accent (colorAccent) the secondary, inactive one.
 */
public final class ThemeUtils
{
    /** colorPrimary and colorAccent, in ascending id order as obtainStyledAttributes needs. */
    private static final int[] COLOR_ATTRS;
    private static final int PRIMARY_INDEX;
    private static final int SECONDARY_INDEX;

    static
    {
        boolean primaryFirst = R.attr.colorPrimary < R.attr.colorAccent;
        COLOR_ATTRS = primaryFirst ? new int[]{R.attr.colorPrimary, R.attr.colorAccent}
                : new int[]{R.attr.colorAccent, R.attr.colorPrimary};
        PRIMARY_INDEX = primaryFirst ? 0 : 1;
        SECONDARY_INDEX = 1 - PRIMARY_INDEX;
    }

    private ThemeUtils() {}

    /** The resource id an attribute of the context's theme names, or 0. */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /** The colour an attribute of the context's theme holds, or 0 when it holds none. */
    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        if (value.resourceId != 0)
            return ContextCompat.getColor(context, value.resourceId);
        return 0;
    }

    /** The colour attributes of the given theme, for getPrimaryColor and getSecondaryColor. */
    public static TypedArray getThemeAttributes(Context context, int themeResId)
    {
        return context.obtainStyledAttributes(themeResId, COLOR_ATTRS);
    }

    /** The theme's colorPrimary, 0 when it has none. */
    public static int getPrimaryColor(TypedArray attributes)
    {
        return attributes.getColor(PRIMARY_INDEX, 0);
    }

    /** The theme's colorAccent, or fallback when it has none. */
    public static int getSecondaryColor(TypedArray attributes, int fallback)
    {
        return attributes.getColor(SECONDARY_INDEX, fallback);
    }
}
