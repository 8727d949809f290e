package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** SKELETON */
public final class TimeFormatter
{
    private TimeFormatter() {}

    public static String format(int ms) { return ""; }
}
