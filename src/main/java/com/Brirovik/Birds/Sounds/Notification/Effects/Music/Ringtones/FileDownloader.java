package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON */
public class FileDownloader extends IntentService
{
    public FileDownloader() { super("FileDownloader"); }

    @Override
    protected void onHandleIntent(Intent intent) {}
}
