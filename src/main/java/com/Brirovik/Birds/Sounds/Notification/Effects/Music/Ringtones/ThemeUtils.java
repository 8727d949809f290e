package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;

/** SKELETON */
public final class ThemeUtils
{
    private ThemeUtils() {}

    public static int resolveResourceId(Context context, int attr) { return 0; }
    public static int resolveColor(Context context, int attr) { return 0; }
    public static TypedArray getThemeAttributes(Context context, int themeResId) { return null; }
    public static int getPrimaryColor(TypedArray attributes) { return 0; }
    public static int getSecondaryColor(TypedArray attributes, int fallback) { return fallback; }
}
