package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import java.io.File;
import java.net.URLDecoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's entries keyed by uri, with their files in the cache folder. It holds at
 * most maxEntries entries: a new entry past that drops the least recently used one, deletes that
 * entry's file and reports it through deleteCallback. Status changes are told to statusListener.
 * The service, the loader, the saver and the screen's sync task use a map from different threads,
 * so every access is synchronized and readers get copies of the entries.
 */
public class AudioCacheMap
{
    public interface EntryDeleteCallback
    {
        void onEntryDeleted(String uri, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheCallbacks.StatusListener statusListener;
    public volatile EntryDeleteCallback deleteCallback;

    private final int maxEntries;
    /** In access order: the first entry is the least recently used one. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, EntryDeleteCallback deleteCallback)
    {
        this.maxEntries = maxEntries;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean hasItem(String uri)
    {
        return uri != null && items.containsKey(uri);
    }

    /** A copy of the uri's entry, or CacheItem.empty() when it has none. */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.cached;
    }

    public void setCached(String uri, boolean cached)
    {
        if (uri == null || uri.length() == 0)
            return;
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this)
        {
            entry(uri).cached = cached;
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    public synchronized CacheItem.Status getStatus(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String uri, CacheItem.Status status)
    {
        setProgressAndStatus(uri, -1, status);
    }

    public void setProgress(String uri, int progress)
    {
        setProgressAndStatus(uri, progress, null);
    }

    /**
     * Sets whichever is given: a progress of -1 or a null status leaves that part as it is. A set
     * status is told to statusListener.
     */
    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status)
    {
        if (uri == null || uri.length() == 0)
            return;
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this)
        {
            CacheItem item = entry(uri);
            if (progress >= 0)
                item.progress = progress;
            if (status != null)
                item.status = status;
            dropped = trim();
        }
        deleteFiles(dropped);
        if (status != null)
            statusChanged(uri, status);
    }

    public synchronized String getFileName(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public void setFileName(String uri, String fileName)
    {
        if (uri == null || uri.length() == 0)
            return;
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this)
        {
            entry(uri).fileName = fileName != null ? fileName : "";
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /**
     * A file name for the uri: its last path segment made safe for a file system, followed by
     * "-1", "-2"... before the extension while a file of that name is in the folder or another
     * uri's entry holds it. For example "http://host/a/robin%20song.wav?x=1" gives "robin_song.wav".
     */
    public synchronized String createFileName(String uri)
    {
        String name = uri != null ? uri : "";
        int end = name.length();
        for (char c : new char[]{'?', '#'})
        {
            int index = name.indexOf(c);
            if (index >= 0 && index < end)
                end = index;
        }
        name = name.substring(0, end);
        while (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        name = name.substring(name.lastIndexOf('/') + 1);
        try
        {
            name = URLDecoder.decode(name, "UTF-8");
        }
        catch (Exception e)
        {
            // a malformed escape: the name stays as it was
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0 || name.startsWith("."))
            name = "audio" + name;

        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = CacheSettings.getDirectory();
        String candidate = name;
        for (int n = 1; new File(directory, candidate).exists() || isFileNameUsed(candidate, uri); n++)
        {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    /** The folder and file name of the uri's file, or "" while it has no file name. */
    public String getPath(String uri)
    {
        String fileName = getFileName(uri);
        if (fileName.length() == 0)
            return "";
        return new File(CacheSettings.getDirectory(), fileName).getPath();
    }

    public String getDirectory()
    {
        return CacheSettings.getDirectory().getPath();
    }

    /**
     * Folds the other map's entries in as the most recently used ones. An entry of the other map
     * replaces this map's entry for the same uri, except that an entry whose file is cached is not
     * replaced by one whose file is not.
     */
    public void merge(AudioCacheMap other)
    {
        if (other == null || other == this)
            return;
        List<Map.Entry<String, CacheItem>> theirs = other.entries();
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : theirs)
            {
                CacheItem mine = items.get(entry.getKey());
                if (mine != null && mine.cached && !entry.getValue().cached)
                    continue;
                items.put(entry.getKey(), entry.getValue());
            }
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /**
     * keepCached false drops the entry. keepCached true keeps an entry whose file is cached and
     * clears its passing status (to NONE); an entry without a cached file is dropped.
     */
    public void removeItem(String uri, boolean keepCached)
    {
        boolean changed = false;
        synchronized (this)
        {
            CacheItem item = uri != null ? items.get(uri) : null;
            if (item != null)
            {
                if (keepCached && item.cached)
                    item.status = CacheItem.Status.NONE;
                else
                    items.remove(uri);
                changed = true;
            }
        }
        if (changed)
            statusChanged(uri, CacheItem.Status.NONE);
    }

    /** Copies of the entries, least recently used first, as the saver writes them. */
    synchronized List<Map.Entry<String, CacheItem>> entries()
    {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            list.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
        return list;
    }

    /** Adds an entry as the most recently used one, as the loader reads them. */
    void putItem(String uri, CacheItem item)
    {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this)
        {
            items.remove(uri);
            items.put(uri, item.copy());
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /** The uri's entry, created (as the most recently used one) when it has none. */
    private CacheItem entry(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private boolean isFileNameUsed(String fileName, String uri)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (fileName.equals(entry.getValue().fileName) && !entry.getKey().equals(uri))
                return true;
        }
        return false;
    }

    /** Removes the least recently used entries past maxEntries and returns them. */
    private List<Map.Entry<String, CacheItem>> trim()
    {
        List<Map.Entry<String, CacheItem>> dropped = null;
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxEntries && iterator.hasNext())
        {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (dropped == null)
                dropped = new ArrayList<Map.Entry<String, CacheItem>>();
            dropped.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry));
            iterator.remove();
        }
        return dropped;
    }

    /**
     * Deletes the files of dropped entries, outside the lock. An entry whose file is not there has
     * nothing to delete and is not reported.
     */
    private void deleteFiles(List<Map.Entry<String, CacheItem>> dropped)
    {
        if (dropped == null)
            return;
        for (Map.Entry<String, CacheItem> entry : dropped)
        {
            String fileName = entry.getValue().fileName;
            if (fileName == null || fileName.length() == 0)
                continue;
            File file = new File(CacheSettings.getDirectory(), fileName);
            if (!file.exists())
                continue;
            boolean deleted = file.delete();
            EntryDeleteCallback callback = deleteCallback;
            if (callback != null)
                callback.onEntryDeleted(entry.getKey(), file.getPath(), deleted);
        }
    }

    private void statusChanged(String uri, CacheItem.Status status)
    {
        AudioCacheCallbacks.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }
}
