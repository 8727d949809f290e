package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/** SKELETON */
public final class ActivityNames
{
    private ActivityNames() {}

    public static String getName(Context context, int index) { return ""; }
}
