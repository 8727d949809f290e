package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** Null-safe comparisons. */
public final class ObjectUtils
{
    private ObjectUtils() {}

    /** True when both are null or a.equals(b) (lists compare element by element). */
    public static boolean equal(Object a, Object b)
    {
        return a == b || (a != null && a.equals(b));
    }
}
