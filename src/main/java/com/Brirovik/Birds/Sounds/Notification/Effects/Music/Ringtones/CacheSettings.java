package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** Where the download cache keeps its files, and the cache's setting. */
public final class CacheSettings
{
    private CacheSettings() {}

    /** The cache folder: the app's own folder on external storage, files/audio_cache. */
    public static File getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + CacheSettings.class.getPackage().getName() + "/files/audio_cache");
    }

    /** The cache folder's storage is mounted and writable. */
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued downloads start by themselves: the cache_auto_download setting of
     * res/values/settings.xml. The callers hold no Context, so the setting is read through the
     * running application; false when there is none.
     */
    public static boolean isAutoDownloadEnabled()
    {
        Context context = getApplication();
        return context != null && context.getResources().getBoolean(R.bool.cache_auto_download);
    }

    private static Context getApplication()
    {
        try
        {
            return (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
