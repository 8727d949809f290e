package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of an AudioCacheMap: the download or playback status of a uri, the name of its file
 * in the cache folder, whether that file is there (cached), and the stored play progress.
 */
public class CacheItem
{
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.NONE;
    /** The file's name inside the cache folder; "" while the uri has none. */
    public String fileName = "";
    /** The entry stands for a file of its own; such an entry is dropped once its file is gone. */
    public boolean isFile;
    /** The file at fileName holds the downloaded uri. */
    public boolean cached;
    /** Play progress in milliseconds. */
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /** A copy, so a reader holds a snapshot while the map changes on other threads. */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.status = status;
        item.fileName = fileName;
        item.isFile = isFile;
        item.cached = cached;
        item.progress = progress;
        return item;
    }
}
