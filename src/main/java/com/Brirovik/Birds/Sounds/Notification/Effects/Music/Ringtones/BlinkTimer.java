package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;

/** SKELETON */
public class BlinkTimer
{
    public boolean running;
    public final Handler handler = new Handler();
    public Runnable runnable;
    public long interval = 500;

    public BlinkTimer(Runnable action) {}

    public void stop() { running = false; }
}
