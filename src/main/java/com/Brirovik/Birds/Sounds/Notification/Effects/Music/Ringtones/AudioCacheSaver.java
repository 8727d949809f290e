/*
 * onStartCommand puts the service in the foreground and then passes the intent on to the
 * IntentService queue, whose worker thread runs onHandleIntent. That method looks up the map
 * through AudioCacheService.getCache and checks the destroyed flag. It then writes the file and
 * sends the outcome as a local broadcast. write and startForeground are static, so other services
 * (AudioCacheUpdater) save a map and post the same kind of notification without this one.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file of the app's
 * private files, and broadcasts SAVED, ERROR (no such map, or the file cannot be written) or
 * CANCELLED (stopped meanwhile), each with FILENAME. It is started with startForegroundService,
 * so each start goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String BROADCAST_PREFIX = PREFIX + "AudioCacheSaver.broadcast.";
    /**
     * The channel is created once on API 26 and later; later starts reuse it.
     */
    private static final String CHANNEL_ID = "audio_cache";
    /** Apart from AudioCacheService's notification, so ending this one leaves that one. */
    private static final int NOTIFICATION_ID = 0x5a7e;

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs before the intent is queued, on every start (even a null intent), because a service
        // started with startForegroundService must call startForeground soon after it starts.
        startForeground(this, NOTIFICATION_ID);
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
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null)
        {
            // With a null name the message reads "no cache registered as null", while FILENAME is
            // "".
            broadcast("ERROR", filename != null ? filename : "", "no cache registered as " + filename);
            return;
        }
        // Checked once before writing; a stop that comes later still lets the write finish.
        if (destroyed)
        {
            broadcast("CANCELLED", filename, null);
            return;
        }
        try
        {
            // The private files folder, the same one AudioCacheLoader reads from.
            write(map, getFileStreamPath(filename));
            broadcast("SAVED", filename, null);
        }
        catch (IOException | JSONException e)
        {
            broadcast("ERROR", filename, String.valueOf(e.getMessage()));
        }
    }

    private void broadcast(String name, String filename, String message)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        if (message != null)
            intent.putExtra(AudioCacheLoader.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Writes the map as JSON, its entries least recently used first, through a temporary file
     * that then replaces the file, so a reader never sees half a file.
     */
    static void write(AudioCacheMap map, File file) throws IOException, JSONException
    {
        JSONArray entries = new JSONArray();
        // entries() returns copies taken under the map's lock, so the JSON is built from one
        // consistent snapshot while other threads keep changing the map.
        for (Map.Entry<String, CacheItem> entry : map.entries())
        {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            // The enum name is what AudioCacheLoader.read turns back with valueOf.
            object.put("status", item.status.name());
            object.put("fileName", item.fileName);
            object.put("isFile", item.isFile);
            object.put("cached", item.cached);
            object.put("progress", item.progress);
            entries.put(object);
        }
        // The result has the shape
        // {"entries":[{"uri":…,"status":"DOWNLOADED","fileName":…,"isFile":…,"cached":true,"progress":100}]}.
        byte[] bytes = new JSONObject().put("entries", entries).toString().getBytes("UTF-8");
        File directory = file.getAbsoluteFile().getParentFile();
        // The mkdirs result is ignored; if the folder still does not exist, createTempFile throws
        // IOException.
        directory.mkdirs();
        // Made in the same folder as the target, so renameTo is a move within one file system.
        File temporary = File.createTempFile(file.getName(), ".tmp", directory);
        try
        {
            OutputStream out = new FileOutputStream(temporary);
            try
            {
                out.write(bytes);
            }
            finally
            {
                out.close();
            }
            // A failed rename leaves the old file as it was and is reported as ERROR by
            // onHandleIntent.
            if (!temporary.renameTo(file))
                throw new IOException("unable to write " + file);
        }
        finally
        {
            // Removes the temporary file after a failure; after a successful rename nothing is
            // left at that path, and delete just returns false.
            temporary.delete();
        }
    }

    /** Goes to the foreground with a quiet notification on the "audio_cache" channel. */
    static void startForeground(Service service, int id)
    {
        // Notification channels exist only from API 26; before that the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager)service.getSystemService(NOTIFICATION_SERVICE);
            // Created only when missing, so the user's own settings for the channel are kept.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null)
            {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // The same id replaces the service's earlier notification rather than adding another one.
        service.startForeground(id, notification);
    }
}
