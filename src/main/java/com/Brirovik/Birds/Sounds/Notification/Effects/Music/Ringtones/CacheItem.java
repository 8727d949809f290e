package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** SKELETON */
public class CacheItem
{
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.NONE;
    public String fileName;
    public boolean isFile;
    public boolean cached;
    public int progress;

    public static CacheItem empty() { return new CacheItem(); }
}
