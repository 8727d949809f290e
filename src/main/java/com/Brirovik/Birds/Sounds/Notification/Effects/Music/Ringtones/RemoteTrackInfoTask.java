package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** SKELETON */
public class RemoteTrackInfoTask extends TrackInfoTask<String>
{
    public RemoteTrackInfoTask(TrackInfoListener listener) { super(listener); }

    @Override
    protected TrackInfo doInBackground(String... params) { return TrackInfo.none(); }
}
