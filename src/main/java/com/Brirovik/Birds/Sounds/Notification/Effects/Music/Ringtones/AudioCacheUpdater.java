package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that belongs to another cache file than the service's current one
 * (SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH): KEY becomes cached and DOWNLOADED at
 * PATH in that file's registered map, else in the map read from the file (a new one when there is
 * no file), and the map is saved to the file. It broadcasts SAVED (KEY, PATH and the AUTOPLAY
 * extras it was given), ERROR or CANCELLED (KEY). It is started with startForegroundService, so
 * each start goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = PREFIX + "AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final int NOTIFICATION_ID = 0x5a7f;

    private volatile boolean destroyed;

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0)
        {
            broadcast("ERROR", key, null);
            return;
        }
        try
        {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                map = file.exists() ? AudioCacheLoader.read(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            if (destroyed)
            {
                broadcast("CANCELLED", key, null);
                return;
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(map, file);
        }
        catch (IOException | JSONException e)
        {
            broadcast("ERROR", key, null);
            return;
        }
        Intent saved = new Intent();
        saved.putExtra(EXTRA_PATH, path);
        saved.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
            saved.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        broadcast("SAVED", key, saved);
    }

    private void broadcast(String name, String key, Intent extras)
    {
        Intent intent = extras != null ? extras : new Intent();
        intent.setAction(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY, key != null ? key : "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
