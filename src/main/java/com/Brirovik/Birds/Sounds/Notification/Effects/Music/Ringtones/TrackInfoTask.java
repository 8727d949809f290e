package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/** SKELETON */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo>
{
    protected final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) { this.listener = listener; }
}
