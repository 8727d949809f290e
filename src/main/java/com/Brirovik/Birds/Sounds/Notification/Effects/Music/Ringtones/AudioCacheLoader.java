/*
 * An IntentService runs onHandleIntent for one intent at a time on its worker thread.
 * onHandleIntent checks the name, resolves it in the private files folder, parses it with read and
 * looks at the destroyed flag before registering the map. Each outcome goes through broadcast as a
 * local broadcast. read is static, so other services can parse a cache file without starting this
 * one.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's private files (FILENAME) into a new map, registers it with
 * AudioCacheService under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read, CANCELLED when the service is stopped meanwhile. Every
 * result carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String BROADCAST_PREFIX = PREFIX + "AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * onDestroy runs on the main thread while onHandleIntent runs on the worker thread, so the
     * flag is volatile to make the write visible there.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() { super("AudioCacheLoader"); }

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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A null or empty name has no file to look up; the ERROR broadcast then carries "" so
        // FILENAME is always a string.
        if (filename == null || filename.length() == 0)
        {
            broadcast("ERROR", "", mergeAndDelete, "no cache file name");
            return;
        }
        // Resolves the name inside the app's private files folder, the same place AudioCacheSaver
        // writes to.
        File file = getFileStreamPath(filename);
        if (!file.exists())
        {
            broadcast("FILE_NOT_FOUND", filename, mergeAndDelete, null);
            return;
        }
        try
        {
            AudioCacheMap map = read(file);
            // Checked after the read, so a map read by a service that has meanwhile been stopped
            // is never registered.
            if (destroyed)
            {
                broadcast("CANCELLED", filename, mergeAndDelete, null);
                return;
            }
            // Registered before LOADED is sent, so a receiver can already fetch the map by its
            // name.
            AudioCacheService.registerCache(filename, map);
            broadcast("LOADED", filename, mergeAndDelete, null);
        }
        catch (IOException | JSONException e)
        {
            // String.valueOf turns a null message into "null", so ERROR from a read failure always
            // carries a message.
            broadcast("ERROR", filename, mergeAndDelete, String.valueOf(e.getMessage()));
        }
    }

    private void broadcast(String name, String filename, boolean mergeAndDelete, String message)
    {
        // The action is the prefix plus the result, e.g. "...AudioCacheLoader.broadcast.LOADED".
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        if (message != null)
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads a map written by AudioCacheSaver.write: a JSON object whose "entries" array lists the
     * entries least recently used first, so the map keeps their order.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0)
                bytes.write(buffer, 0, count);
        }
        finally
        {
            in.close();
        }
        // A file that is not a JSON object, or has no "entries" array, throws JSONException and is
        // reported as ERROR.
        JSONArray entries = new JSONObject(bytes.toString("UTF-8")).getJSONArray("entries");
        // Uses the service's default size and no delete callback: a file listing more entries
        // keeps only the last ones, and the dropped entries' files are deleted without being
        // reported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < entries.length(); i++)
        {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            try
            {
                // An unknown status name falls back to NONE instead of failing the whole read.
                item.status = CacheItem.Status.valueOf(entry.optString("status", "NONE"));
            }
            catch (IllegalArgumentException e)
            {
                item.status = CacheItem.Status.NONE;
            }
            item.fileName = entry.optString("fileName", "");
            item.isFile = entry.optBoolean("isFile", false);
            item.cached = entry.optBoolean("cached", false);
            item.progress = entry.optInt("progress", 0);
            // Every other field has a default, but an entry without "uri" throws JSONException and
            // fails the whole file. putItem adds each entry as the most recent one, so the array
            // order becomes the access order.
            map.putItem(entry.getString("uri"), item);
        }
        return map;
    }
}
