package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/** SKELETON */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener { void onDeleted(boolean deleted); }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) { this.listener = listener; }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
