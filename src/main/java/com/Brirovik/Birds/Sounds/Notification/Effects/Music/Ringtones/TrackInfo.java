package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** SKELETON */
public class TrackInfo
{
    private static final TrackInfo NONE = new TrackInfo();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public String getSongTitle() { return ""; }

    public static TrackInfo none() { return NONE; }
}
