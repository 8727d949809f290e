/*
 * Keeps an in-memory map from remote audio URIs to locally cached files and drives it through
 * helper services: FileDownloader fetches a URI, AudioCacheLoader reads a named cache file and
 * AudioCacheSaver writes one. Four inner receivers turn their local broadcasts back into map
 * updates. Requests arrive through onStartCommand actions or through the binder from onBind, and
 * each outcome is re-announced as an AudioCache.broadcast.* local broadcast. A static registry
 * holds maps by cache file name; startSaver registers a map there before saving, and loader
 * results are looked up there. A foreground notification stays up while downloads are pending, and
 * the last one to end saves the map if it changed, judged by comparing change and save timestamps.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service whose public final methods act on the map held in field cache. Each of them first checks
 * that cache is not null, because onDestroy sets it to null.
 */
public class AudioCacheService
extends Service
implements AudioCacheCallbacks {
    /**
     * Static registry from cache file name to map, shared by every instance in the process and
     * created lazily by registerCache. It is null until the first registration, so getCache checks
     * for null before reading it. ConcurrentHashMap allows lookups from other threads while this
     * service updates it.
     */
    private static Map<String, AudioCacheMap> caches = null;
    /**
     * Assigned in onCreate, and every broadcast method and receiver registration goes through it,
     * so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the current map belongs to, empty until switchCache sets it. It is
     * stamped into each download request so that downloader broadcasts can be matched back to this
     * map, and it is the fallback name for SAVE_CACHE and LOAD_CACHE.
     */
    String currentFilename = "";
    /**
     * Counts outstanding downloads that hold the foreground notification. It rises once for each
     * download that downloadFile really starts, and falls when a pending download
     * finishes, is cancelled or fails. When it reaches zero the cache is saved if changed and the
     * notification is removed. It is clamped back to 0 so extra decrements cannot leave it
     * negative.
     */
    private int foregroundCount;
    /**
     * Wall-clock millis of the latest status change, merge or load. hasChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set when the saver reports SAVED for the name being saved. Example: a change at 1000 and
     * SAVED at 1200 make hasChanged false; a status change at 1500 makes it true again.
     */
    private long lastSaveTime;
    /**
     * Extra listener that cacheListener forwards each status change to when it is not null.
     */
    private AudioCacheCallbacks.StatusListener listener;
    /**
     * Name handed to the running AudioCacheLoader. startLoader drops a second request for the same
     * name, and loader CANCELLED, FILE_NOT_FOUND and ERROR results act only when their name
     * matches. It is reset to "" when a load ends.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs with a download in flight. The set is created on the first add and set back to null
     * once it empties, so isPending treats null as an empty set.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache name queued for loading once the current save ends. Each saver outcome starts the
     * loader for it and then clears it, and startLoader also clears it when it starts that same
     * name.
     */
    private String pendingFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name handed to the running AudioCacheSaver. Saver results act only when their name matches,
     * and startSaver refuses a second save of that name until the field is reset.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Callback that a map calls after deleting an entry's file. Success is rebroadcast as DELETED;
     * failure is rebroadcast as ERROR with a message naming the path. switchCache and the merge
     * path install it on each map they adopt.
     */
    private AudioCacheMap.EntryDeleteCallback deleteListener = new AudioCacheMap.EntryDeleteCallback(){

        @Override
        public final void onEntryDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(uri, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built with 1024, the same value getDefaultCacheSize returns. switchCache or a merge may
     * replace this instance later.
     */
    AudioCacheMap cache = new AudioCacheMap(1024, this.deleteListener);
    /**
     * Installed on the current map. Each status change stamps lastChangeTime, so the next
     * saveCacheIfChanged will save. The change is then rebroadcast as STATUS_CHANGE and passed to
     * listener if one is set.
     */
    private AudioCacheCallbacks.StatusListener cacheListener = new AudioCacheCallbacks.StatusListener(){

        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(uri, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Each call raises the count and reposts under the same notification id, so repeated calls
     * update one notification instead of stacking several. Each call has to be matched by one
     * decrement in a receiver, or the notification is never removed.
     */
    private void showForegroundNotification(Notification notification) {
        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns null for a null or empty name, or before any map is registered. Callers treat null
     * as "not loaded".
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Reads the notfound_<name> flag that markNotFound writes into the private AudioCacheService
     * preferences. An empty name returns false without reading them. filename must not be null,
     * because its length is read first.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Records that the named cache file is gone. apply updates the in-memory preferences at once
     * and writes to disk in the background, so an isNotFound call right after already sees true.
     * Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Adds or replaces the registry entry for a non-empty name, or removes it when the map is
     * null. Example: registerCache("a", m) followed by registerCache("a", null) leaves no entry
     * for "a". Null or empty names change nothing.
     */
    public static void registerCache(String filename, AudioCacheMap audioCacheMap) {
        if (filename == null) return;
        if (filename.length() <= 0) return;
        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (caches == null) return;
        if (audioCacheMap != null) {
            caches.put(filename, audioCacheMap);
            return;
        }
        caches.remove(filename);
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * confirmed save. startSaver still skips the save if currentFilename is empty.
     */
    private void saveCacheIfChanged() {
        if (this.hasChanged()) {
            this.startSaver(this.currentFilename, this.cache);
        }
    }

    /**
     * Tells clients that a requested URI is already on disk at path, in place of a download. This
     * broadcast and the ones below carry the DEFAULT category and go through
     * LocalBroadcastManager, so only receivers in this process get them.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load or a save of the named cache file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with an empty FILE and no message. It is used for loader failures and for download
     * errors that arrive without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError; receivers tell the two apart by whether
     * ERROR_MESSAGE is present.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, not its ordinal.
     */
    final void broadcastStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * True only when a change was stamped after the last confirmed save. Both times start at 0, so
     * a new service reports no change until its first status change.
     */
    private boolean hasChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so PROGRESS updates only change the text and progress bar on the same
     * builder. Channel id audio_cache matches the channel that onCreate creates on Android O and
     * later. Ongoing and alert-once keep repeated updates from making noise.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a URI added both by downloadFile and by the DOWNLOADING
     * broadcast is held once.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * A null set or a null URI both count as not pending.
     */
    final boolean isPending(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * Saves whether or not anything changed; the SAVE_CACHE action uses it unless ONLY_IF_CHANGED
     * is set.
     */
    final void saveCache(String filename) {
        this.startSaver(filename, this.cache);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading; a null
     * name is ignored. The result comes back through AudioCacheLoaderReceiver. If the name was
     * queued in pendingFilename, the queue is cleared because the load now runs.
     */
    final void startLoader(String filename) {
        if (filename != null) {
            if (filename.length() <= 0) return;
            if (filename.equals(this.loadingFilename)) return;
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            if (!filename.equals(this.pendingFilename)) return;
            this.pendingFilename = "";
        }
    }

    /**
     * Registers the map under its name before launching AudioCacheSaver, so getCache(filename)
     * returns it while the save runs. Only one save per name runs at a time: a repeat for the name
     * still in savingFilename is dropped until SAVED, CANCELLED or ERROR resets it. A null name,
     * an empty name or a null map is ignored.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null) {
            if (filename.length() <= 0) return;
            if (audioCacheMap == null) return;
            if (filename.equals(this.savingFilename)) return;
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, audioCacheMap);
            intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            this.savingFilename = filename;
            // ContextCompat calls startForegroundService on Android O and later, and startService
            // on earlier versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map for filename current. If none is registered, a fresh empty map is registered
     * and a load from disk starts; the earlier current map is dropped without merging. If a map is
     * registered, this service's callbacks move onto it, and with mergeCurrent the old current map
     * is merged into it before it replaces cache. currentFilename follows in both cases. LOADED
     * calls back here with mergeCurrent true.
     */
    final void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
        if (audioCacheMap == null) {
            this.cache = new AudioCacheMap(1024, this.deleteListener);
            this.cache.statusListener = this.cacheListener;
            AudioCacheService.registerCache(filename, this.cache);
            this.startLoader(filename);
        } else {
            audioCacheMap.deleteCallback = this.deleteListener;
            audioCacheMap.statusListener = this.cacheListener;
            if (mergeCurrent && this.cache != null && audioCacheMap != this.cache) {
                audioCacheMap.merge(this.cache);
            }
            this.cache = audioCacheMap;
        }
        this.currentFilename = filename;
    }

    /**
     * The item setters forward to the current map and do nothing once onDestroy has cleared cache.
     * Status changes reach clients through cacheListener.
     */
    public final void setItemFlag(String uri, boolean cached) {
        if (this.cache != null) {
            this.cache.setCached(uri, cached);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    public final void setItemProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(uri, progress, status);
        }
    }

    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    /**
     * keepCached false drops the entry; true keeps an entry whose file is cached and clears its
     * passing status.
     */
    public final void removeItem(String uri, boolean keepCached) {
        if (this.cache != null) {
            this.cache.removeItem(uri, keepCached);
        }
    }

    /**
     * Plain download request: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String uri) {
        return this.downloadFile(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already downloading, is already on disk, or a new download was
     * started. Returns false when there is no map, the URI is null or empty, or CacheSettings
     * reports the cache unavailable. An entry marked cached whose file has been removed from disk
     * falls through and is downloaded again. Progress, completion and failure come back through
     * FileDownloaderReceiver.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check runs before the null checks; isPending returns false for null, so a null URI
        // still reaches the guards below.
        if (this.isPending(uri)) {
            return true;
        }
        if (this.cache == null) return false;
        if (uri == null) return false;
        if (uri.length() <= 0) return false;
        // With overwrite set, the cache lookup is skipped and the file is fetched again.
        if (!overwrite && this.cache.isCached(uri)) {
            String path = this.cache.getPath(uri);
            if (new File(path).exists()) {
                this.cache.setStatus(uri, CacheItem.Status.READY);
                this.broadcastAlreadyInCache(uri, path);
                return true;
            }
        }
        if (!CacheSettings.isAvailable()) return false;
        // Placed after every early return, so a rejected or already-cached request never raises
        // the count that the receivers later lower.
        this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
        this.cache.setStatus(uri, CacheItem.Status.QUEUED);
        // mkdirs creates the cache directory if it is missing; its boolean result is not checked.
        new File(this.cache.getDirectory()).mkdirs();
        // The generated name is stored on the entry before getPath is read for TO_PATH.
        String fileName = this.cache.createFileName(uri);
        this.cache.setFileName(uri, fileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", this.cache.getPath(uri));
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
        // The cache name travels with the request and comes back in the downloader's broadcasts.
        // FileDownloaderReceiver uses it to tell downloads for this map from downloads started
        // under another cache file.
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
        // The Accept header asks for audio, and text/html is passed as a MIME type not to accept;
        // FileDownloader decides how both are applied.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        this.startService(intent);
        // Added after startService. The URI stays pending until a DOWNLOADED, CANCELLED or ERROR
        // broadcast removes it, and until then repeat requests return true without starting a
        // second download.
        this.addPendingDownload(uri);
        return true;
    }

    /**
     * Returns false when there is no map, the URI is null or empty, the cache is unavailable, or
     * the entry is not marked cached; otherwise it returns true, although the deletion itself
     * finishes later. An existing file is deleted by FileDeleteTask and the outcome arrives in
     * onDeleted. A missing file only has its entry unmarked, with no broadcast. An empty stored
     * path returns true and changes nothing.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.cache != null && uri != null && uri.length() > 0 && CacheSettings.isAvailable()) {
            if (!this.cache.isCached(uri)) return false;
            final String path = this.cache.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteListener(){

                        @Override
                        public final void onDeleted(boolean deleted) {
                            // On success the entry stays in the map, marked not cached and READY,
                            // so it can be downloaded again.
                            if (deleted) {
                                AudioCacheService.this.cache.setCached(uri, false);
                                AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(new String[]{path});
                } else {
                    this.cache.setCached(uri, false);
                    this.cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null once cache is gone. The read accessors below
     * return false or "" in the same case.
     */
    public final CacheItem getItem(String uri) {
        if (this.cache != null) {
            return this.cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (this.cache != null) {
            return this.cache.hasItem(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (this.cache != null) {
            return this.cache.isCached(uri);
        }
        return false;
    }

    public final String getItemPath(String uri) {
        if (this.cache != null) {
            return this.cache.getPath(uri);
        }
        return "";
    }

    public final String getItemFileName(String uri) {
        if (this.cache != null) {
            return this.cache.getFileName(uri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    /**
     * Each bind returns a new CacheBinder built around this service, which clients use to call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new CacheBinder<AudioCacheService>(this);
    }

    /**
     * The channel must exist before the first notification is posted. The placeholder
     * AudioCacheMap.EMPTY is replaced by a real map. Each receiver is registered only once, and
     * the loading and saving names are reset to "" so no stale name matches a result.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance with lights, vibration and badge turned off keeps download progress
        // silent, and secret visibility hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(1024, this.deleteListener);
        }
        // Field initialisers run in order, so cacheListener did not exist yet when the cache field
        // was built; the listener is attached here.
        this.cache.statusListener = this.cacheListener;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregisters every receiver first, so no late result changes state during teardown, and then
     * starts a final save if anything changed. startSaver registers the map by name before cache
     * is cleared below, but the saver's SAVED result is no longer heard. The map's callbacks are
     * cleared so it stops calling into this service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveCacheIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every action returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent after it is killed. START only brings the service up, SET_ITEM does nothing, and
     * unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always starts. With it set, a change at 900 and a
            // last save at 1000 skip the save, while a change at 1100 starts it.
            if (!intent.getBooleanExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false) || this.hasChanged()) {
                this.saveCache(filename);
                return START_NOT_STICKY;
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            this.startLoader(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            // The return value is ignored; the outcome reaches clients only by broadcast.
            this.downloadFile(intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"), intent.getBooleanExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false), intent.getBooleanExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false), intent.getParcelableExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT"));
            return START_NOT_STICKY;
        }
        // Any action other than those above, and other than DELETE, is ignored.
        if (!action.equals("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) return START_NOT_STICKY;
        this.deleteCachedFile(intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"));
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles AudioCacheLoader results in two modes. A MERGE_AND_DELETE load folds another cache
     * file into the current map and removes that file. A normal load matters only when it is for
     * currentFilename, and then switchCache makes the loaded map current.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                boolean merged = false;
                if (intent.getBooleanExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    // merge the loaded cache into the current one, then drop its file
                    if (!filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
                        if (audioCacheMap != null) {
                            merged = true;
                            audioCacheMap.deleteCallback = AudioCacheService.this.deleteListener;
                            audioCacheMap.statusListener = AudioCacheService.this.cacheListener;
                            // The current map's entries are merged into the loaded map, which then
                            // becomes current and is registered under currentFilename. The merged
                            // result is therefore saved to the current file, while the source name
                            // is retired below.
                            if (audioCacheMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                audioCacheMap.merge(AudioCacheService.this.cache);
                            }
                            AudioCacheService.this.cache = audioCacheMap;
                            AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The deletion runs through FileDeleteTask, and its result
                            // is ignored.
                            File file = AudioCacheService.this.getFileStreamPath(filename);
                            String absolutePath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener(){

                                    @Override
                                    public final void onDeleted(boolean deleted) {
                                    }
                                });
                                fileDeleteTask.execute(new String[]{absolutePath});
                            }
                            // The name is recorded as not found, so isNotFound reports it gone
                            // even if the deletion fails, and its registry entry is removed so
                            // getCache no longer returns the merged map under the old name.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && caches != null) {
                                caches.remove(filename);
                            }
                        }
                    }
                    if (!merged) return;
                    // Stamping lastChangeTime makes the merge count as unsaved, so the next
                    // saveCacheIfChanged writes it.
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    return;
                }
                // A normal load for a name other than the current one is ignored here.
                if (!filename.equals(AudioCacheService.this.currentFilename)) return;
                // switchCache looks the name up again. If the registry now holds a different map
                // than cache, entries recorded while loading are merged into it before it becomes
                // current, so they are not lost.
                AudioCacheService.this.switchCache(filename, true);
                if (filename.equals(AudioCacheService.this.pendingFilename)) {
                    AudioCacheService.this.pendingFilename = "";
                }
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastLoaded(filename);
                AudioCacheService.this.loadingFilename = "";
                return;
            }
            // Only a result for the name being loaded is forwarded, as CANCELLED, and clearing
            // loadingFilename lets startLoader accept that name again.
            if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename == null) return;
                if (!filename.equals(AudioCacheService.this.loadingFilename)) return;
                AudioCacheService.this.broadcastCancelled(filename);
                AudioCacheService.this.loadingFilename = "";
                return;
            }
            if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // For a merge source, a missing file is only recorded as not found; markNotFound
                // ignores a null name.
                if (intent.getBooleanExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null) return;
                if (!filename.equals(AudioCacheService.this.loadingFilename)) return;
                // A missing file for a normal load is reported with the generic ERROR broadcast
                // and ends the load.
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.loadingFilename = "";
                return;
            }
            if (!"com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) return;
            String filename = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // Errors while loading a merge source are dropped without a broadcast.
            if (intent.getBooleanExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) return;
            if (filename == null) return;
            if (!filename.equals(AudioCacheService.this.loadingFilename)) return;
            AudioCacheService.this.broadcastError();
            AudioCacheService.this.loadingFilename = "";
        }
    }

    /**
     * Handles AudioCacheSaver results for the name in savingFilename. Each outcome clears
     * savingFilename and then starts any load queued in pendingFilename. Only SAVED also stamps
     * lastSaveTime, so after CANCELLED or ERROR hasChanged stays true and the next
     * saveCacheIfChanged tries again.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename == null) return;
                if (!filename.equals(AudioCacheService.this.savingFilename)) return;
                // Stamped when the result is received. Example: a change at 1000 and SAVED
                // received at 1300 leave hasChanged false until the next change.
                AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                AudioCacheService.this.savingFilename = "";
                // The queued load starts only after savingFilename is cleared, so a load never
                // overlaps the save that preceded it.
                if (AudioCacheService.this.pendingFilename == null) return;
                if (AudioCacheService.this.pendingFilename.length() <= 0) return;
                AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                AudioCacheService.this.pendingFilename = "";
                return;
            }
            if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename == null) return;
                if (!filename.equals(AudioCacheService.this.savingFilename)) return;
                AudioCacheService.this.broadcastCancelled(filename);
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingFilename == null) return;
                if (AudioCacheService.this.pendingFilename.length() <= 0) return;
                AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                AudioCacheService.this.pendingFilename = "";
                return;
            }
            if (!"com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) return;
            String filename = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if (filename == null) return;
            if (!filename.equals(AudioCacheService.this.savingFilename)) return;
            AudioCacheService.this.broadcastError();
            AudioCacheService.this.savingFilename = "";
            if (AudioCacheService.this.pendingFilename == null) return;
            if (AudioCacheService.this.pendingFilename.length() <= 0) return;
            AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
        }
    }

    /**
     * Handles AudioCacheUpdater results; FileDownloaderReceiver sends it downloads that finished
     * for another cache file. KEY carries the URI and PATH the file. On SAVED the autoplay intent
     * fires if requested, and a URI still pending here releases its share of the foreground
     * notification as a local completion would.
     */
    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key == null) return;
                if (key.length() <= 0) return;
                String path = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                if (intent.getBooleanExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            // A cancelled PendingIntent is ignored, so autoplay never blocks the
                            // rest of the handling.
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException canceledException) {
                        }
                    }
                }
                if (AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    // Decrement, then clamp. Example: two downloads give a count of 2; the first
                    // to end leaves 1 and returns, and the second reaches 0, saves if changed and
                    // removes the notification.
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount > 0) return;
                    AudioCacheService.this.foregroundCount = 0;
                    AudioCacheService.this.saveCacheIfChanged();
                    AudioCacheService.this.stopForeground(true);
                    return;
                }
                // A key that is not pending here still announces DOWNLOADED but leaves the count
                // alone.
                AudioCacheService.this.broadcastDownloaded(key, path);
                return;
            }
            // CANCELLED and ERROR from the updater only release the foreground share of a pending
            // key; clients get no broadcast for them.
            if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key == null) return;
                if (key.length() <= 0) return;
                if (!AudioCacheService.this.isPending(key)) return;
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                AudioCacheService.this.foregroundCount--;
                if (AudioCacheService.this.foregroundCount > 0) return;
                AudioCacheService.this.foregroundCount = 0;
                AudioCacheService.this.saveCacheIfChanged();
                AudioCacheService.this.stopForeground(true);
                return;
            }
            if (!"com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) return;
            String key = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
            if (key == null) return;
            if (key.length() <= 0) return;
            if (!AudioCacheService.this.isPending(key)) return;
            if (AudioCacheService.this.pendingDownloads != null) {
                AudioCacheService.this.pendingDownloads.remove(key);
                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                    AudioCacheService.this.pendingDownloads = null;
                }
            }
            AudioCacheService.this.foregroundCount--;
            if (AudioCacheService.this.foregroundCount > 0) return;
            AudioCacheService.this.foregroundCount = 0;
            AudioCacheService.this.saveCacheIfChanged();
            AudioCacheService.this.stopForeground(true);
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast applies to the current map when its request
     * carried the current cache name, or when the current map already has an entry for its URI. A
     * DOWNLOADED for another cache file is also handed to AudioCacheUpdater so that file gets
     * updated.
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME never matches. Example: a request made under cache
            // "a" and answered after a switch to "b" gives false.
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                // Marks the entry and adds the URI to pending without touching foregroundCount;
                // downloadFile already counted the requests it started.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri == null) return;
                if (fromUri.length() <= 0) return;
                // The entry is marked cached before its status becomes DOWNLOADED, so anything
                // reacting to the status change sees it as cached.
                if (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    AudioCacheService.this.cache.setCached(fromUri, true);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }
                    // Read before the URI leaves pending. A result for the current cache counts
                    // even when the URI is not in pending, so it always releases one share.
                    boolean wasPending = isCurrentCache || AudioCacheService.this.isPending(fromUri);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    if (wasPending) {
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // A result for another cache file may still have been applied to the current map
                // above, when that map already held the URI.
                if (isCurrentCache) return;
                // the download belongs to another cache file: let the updater record it there
                String toPath = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                if (cacheFilename == null) return;
                if (cacheFilename.isEmpty()) return;
                if (fromUri.isEmpty()) return;
                if (toPath == null) return;
                if (toPath.isEmpty()) return;
                // The original extras, autoplay ones included, are copied first; the cache name,
                // KEY and PATH set afterwards override any extras of the same name.
                // AudioCacheUpdaterReceiver listens for the updater's results.
                Intent updaterIntent = new Intent("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                if (intent != null) {
                    updaterIntent.putExtras(intent.getExtras());
                }
                updaterIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                updaterIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromUri);
                updaterIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", toPath);
                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                return;
            }
            if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri == null) return;
                if (fromUri.length() <= 0) return;
                if (!isCurrentCache) {
                    if (!AudioCacheService.this.cache.hasItem(fromUri)) return;
                }
                // Missing byte counts default to 0.
                long progressBytes = intent.getLongExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                // The notification shows the part of the path after the last '/', or after the
                // last '\\' if there is no '/'. Example: a/b/c.mp3 shows c.mp3; a path with
                // neither separator shows in full.
                String fileName = "";
                if (toPath != null) {
                    fileName = toPath;
                    int separatorIndex = toPath.lastIndexOf('/');
                    if (separatorIndex < 0) {
                        separatorIndex = toPath.lastIndexOf('\\');
                    }
                    if (separatorIndex >= 0) {
                        fileName = toPath.substring(separatorIndex + 1);
                    }
                }
                // Byte counts are cast to int for setProgress, so counts above Integer.MAX_VALUE
                // wrap.
                Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                // Posting with the same id that startForeground used updates the foreground
                // notification in place.
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            // The status is set for any entry this broadcast applies to, but the foreground share
            // is released only when the URI was pending or the request belongs to the current
            // cache.
            if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri == null) return;
                if (fromUri.length() <= 0) return;
                if (!isCurrentCache) {
                    if (!AudioCacheService.this.cache.hasItem(fromUri)) return;
                }
                AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                if (!isCurrentCache) {
                    if (!AudioCacheService.this.isPending(fromUri)) return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(fromUri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                AudioCacheService.this.foregroundCount--;
                if (AudioCacheService.this.foregroundCount > 0) return;
                AudioCacheService.this.foregroundCount = 0;
                AudioCacheService.this.saveCacheIfChanged();
                AudioCacheService.this.stopForeground(true);
                return;
            }
            if (!"com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) return;
            String fromUri = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            if (fromUri == null) return;
            if (fromUri.length() <= 0) return;
            if (!isCurrentCache) {
                if (!AudioCacheService.this.cache.hasItem(fromUri)) return;
            }
            // A downloader message is forwarded with the URI as FILE; without one, the generic
            // ERROR with an empty FILE is sent.
            AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
            String errorMessage = intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
                Intent errorIntent = new Intent();
                errorIntent.setAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                errorIntent.addCategory("android.intent.category.DEFAULT");
                errorIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
                errorIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fromUri);
                AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
            } else {
                AudioCacheService.this.broadcastError();
            }
            // As with CANCELLED, a request from another cache file whose URI is not pending here
            // releases no foreground share.
            if (!isCurrentCache) {
                if (!AudioCacheService.this.isPending(fromUri)) return;
            }
            if (AudioCacheService.this.pendingDownloads != null) {
                AudioCacheService.this.pendingDownloads.remove(fromUri);
                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                    AudioCacheService.this.pendingDownloads = null;
                }
            }
            AudioCacheService.this.foregroundCount--;
            if (AudioCacheService.this.foregroundCount > 0) return;
            AudioCacheService.this.foregroundCount = 0;
            AudioCacheService.this.saveCacheIfChanged();
            AudioCacheService.this.stopForeground(true);
        }
    }

}
