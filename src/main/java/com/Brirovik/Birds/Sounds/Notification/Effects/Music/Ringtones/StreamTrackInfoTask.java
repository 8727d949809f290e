package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** SKELETON */
public class StreamTrackInfoTask extends TrackInfoTask<String>
{
    public StreamTrackInfoTask(TrackInfoListener listener) { super(listener); }

    @Override
    protected TrackInfo doInBackground(String... params) { return TrackInfo.none(); }
}
