/*
 * Declares the per-uri operations of a download cache: setters for status, progress and the cached
 * flag, requests to download or delete a file, and lookups of an entry, its path, its file name
 * and the cache folder.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * The item methods of the download cache service (AudioCacheService), keyed by uri.
 */
public interface AudioCacheCallbacks
{
    /** Told each change of an entry's status. */
    interface StatusListener
    {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setItemFlag(String uri, boolean cached);
    void setItemProgress(String uri, int progress);
    /**
     * Sets progress and status in one call, where setItemProgress and setItemStatus each set one
     * of them.
     */
    void setItemProgressAndStatus(String uri, int progress, CacheItem.Status status);
    void setItemStatus(String uri, CacheItem.Status status);
    void removeItem(String uri, boolean keepCached);
    boolean download(String uri);
    boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteCachedFile(String uri);
    CacheItem getItem(String uri);
    boolean hasItem(String uri);
    boolean isCached(String uri);
    String getItemPath(String uri);
    String getItemFileName(String uri);
    String getCacheDirectory();
}
