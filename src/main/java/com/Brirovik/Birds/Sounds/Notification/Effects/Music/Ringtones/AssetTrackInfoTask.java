package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** SKELETON */
public class AssetTrackInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor>
{
    public AssetTrackInfoTask(TrackInfoListener listener) { super(listener); }

    @Override
    protected TrackInfo doInBackground(android.content.res.AssetFileDescriptor... params) { return TrackInfo.none(); }
}
