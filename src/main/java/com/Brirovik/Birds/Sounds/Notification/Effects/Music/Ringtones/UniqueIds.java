package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids that are new on each call in this process, e.g. request codes of PendingIntents. */
public final class UniqueIds
{
    /** Starts well above the small fixed request codes the app uses elsewhere. */
    private static final AtomicInteger NEXT = new AtomicInteger(0x10000);

    private UniqueIds() {}

    public static int next()
    {
        return NEXT.getAndIncrement();
    }
}
