package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** SKELETON */
public class AudioCacheMap
{
    public interface EntryDeleteCallback
    {
        void onEntryDeleted(String uri, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheCallbacks.StatusListener statusListener;
    public volatile EntryDeleteCallback deleteCallback;

    public AudioCacheMap(int maxEntries, EntryDeleteCallback deleteCallback) { this.deleteCallback = deleteCallback; }

    public boolean hasItem(String uri) { return false; }
    public CacheItem getItem(String uri) { return CacheItem.empty(); }
    public boolean isCached(String uri) { return false; }
    public void setCached(String uri, boolean cached) {}
    public CacheItem.Status getStatus(String uri) { return CacheItem.Status.NONE; }
    public void setStatus(String uri, CacheItem.Status status) {}
    public void setProgress(String uri, int progress) {}
    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {}
    public String getFileName(String uri) { return ""; }
    public void setFileName(String uri, String fileName) {}
    public String createFileName(String uri) { return ""; }
    public String getPath(String uri) { return ""; }
    public String getDirectory() { return ""; }
    public void merge(AudioCacheMap other) {}
    public void removeItem(String uri, boolean keepCached) {}
}
