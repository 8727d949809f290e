package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it (an asset of
 * the playlist folder, or the downloaded file in the screen's cache) into the public Ringtones,
 * Notifications or Alarms folder, adds it to MediaStore flagged for that use, and sets it as the
 * default for the type. Sends RINGTONE_SET when done, or ERROR with the failure message.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    /** The AudioItem to set. */
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist folder its asset lives in; null or empty for the assets root. */
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM (1, 2 or 4). */
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    /** Local broadcast: the sound is set; carries RINGTONE_TYPE. */
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    /** Local broadcast: setting failed; carries ERROR_MESSAGE. */
    public static final String ERROR = PREFIX + "ERROR";
    public static final String ERROR_MESSAGE = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";

    /** The cache the screen registers with AudioCacheService; downloaded tracks are found there. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);

        try
        {
            setSound(item, folder, type);

            Intent result = new Intent(RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        catch (Exception e)
        {
            String message = e.getMessage();
            if (message == null || message.length() == 0)
                message = e.toString();

            Intent result = new Intent(ERROR);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(ERROR_MESSAGE, message);
            result.putExtra(RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    /** Does the work; throws with a readable message on any failure. */
    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        String directory;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                directory = Environment.DIRECTORY_ALARMS;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid ringtone type: " + type);
            }
        }

        if (item == null || item.uri == null || item.uri.length() == 0)
            throw new IllegalArgumentException(getString(R.string.error_could_not_get_selected_item));

        // open the track where the player finds it
        InputStream in;
        String sourceName;
        if (item.isAsset())
        {
            String path = item.uri;
            if (folder != null && folder.length() > 0)
                path = folder + '/' + path;
            in = getAssets().open(path);
            sourceName = path;
        }
        else
        {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            if (cache == null || !cache.isCached(item.uri))
                throw new IOException(getString(R.string.error_track_not_downloaded, item.title));
            String path = cache.getPath(item.uri);
            in = new FileInputStream(path);
            sourceName = path;
        }

        // copy it into the public folder for the type
        File target;
        try
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (dir == null || (!dir.isDirectory() && !dir.mkdirs()))
                throw new IOException(getString(R.string.unable_to_set_no_external_storage, getTypeName(type)));

            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0)
                name = new File(sourceName).getName();
            target = new File(dir, name);
            copy(in, target);
        }
        finally
        {
            in.close();
        }

        // add it to MediaStore, or update the row an earlier copy of the file left there
        String path = target.getAbsolutePath();
        String title = item.title != null && item.title.length() > 0 ? item.title : target.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(target.getName()));
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        Cursor cursor = resolver.query(table, new String[]{BaseColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                    uri = ContentUris.withAppendedId(table, cursor.getLong(0));
            }
            finally
            {
                cursor.close();
            }
        }
        if (uri == null || resolver.update(uri, values, null, null) < 1)
            uri = resolver.insert(table, values);
        if (uri == null)
            throw new IOException(getString(R.string.error_unable_to_add_to_media_store, title));

        // make it the default
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** Writes the stream to the file; a partly written file is removed. */
    private static void copy(InputStream in, File target) throws IOException
    {
        boolean done = false;
        OutputStream out = new FileOutputStream(target);
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            done = true;
        }
        finally
        {
            out.close();
            if (!done)
                target.delete();
        }
    }

    private static String getMimeType(String name)
    {
        String mimeType = null;
        int dot = name.lastIndexOf('.');
        if (dot >= 0)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        if (mimeType == null)
            mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType == null)
            mimeType = "audio/*";
        return mimeType;
    }

    private String getTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }
}
