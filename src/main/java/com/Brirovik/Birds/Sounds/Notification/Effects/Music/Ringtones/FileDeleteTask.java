package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener on the main thread whether every
 * given file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener { void onDeleted(boolean deleted); }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) { this.listener = listener; }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            if (path == null || path.length() == 0)
                continue;
            File file = new File(path);
            if (file.exists() && !file.delete())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (listener != null)
            listener.onDeleted(deleted);
    }
}
