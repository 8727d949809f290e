package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** SKELETON */
public final class ObjectUtils
{
    private ObjectUtils() {}

    public static boolean equal(Object a, Object b) { return false; }
}
