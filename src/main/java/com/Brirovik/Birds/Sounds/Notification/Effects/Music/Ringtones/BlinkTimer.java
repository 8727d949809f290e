package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread. The starter posts runnable once (delayed by
 * interval) and sets running; while running, runnable runs the action and posts itself again.
 * stop() ends the chain.
 */
public class BlinkTimer
{
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable runnable;
    public long interval = 500;

    public BlinkTimer(final Runnable action)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (!running)
                    return;
                action.run();
                handler.postDelayed(this, interval);
            }
        };
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
