package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** SKELETON */
public final class UniqueIds
{
    private UniqueIds() {}

    public static int next() { return 0; }
}
