package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** SKELETON */
public final class CacheSettings
{
    private CacheSettings() {}

    public static boolean isAvailable() { return false; }
    public static boolean isAutoDownloadEnabled() { return false; }
}
