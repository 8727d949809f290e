package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * The common base of the track info tasks (the activity keeps one in infoTask and cancels it).
 * doInBackground runs on a worker thread; the result goes to the listener exactly once on the main
 * thread, TrackInfo.none() when nothing was found or the fetch failed, and never after cancel
 * (AsyncTask then calls onCancelled instead of onPostExecute).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo>
{
    protected final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        if (listener != null && !isCancelled())
        {
            listener.onTrackInfo(trackInfo != null ? trackInfo : TrackInfo.none());
        }
    }

    /**
     * Builds the info from a file's tags: the title as song title and the bitrate (bits per second
     * in the tag, kbps in the info). none() when the file holds neither.
     */
    static TrackInfo fromTags(String title, String bitrate)
    {
        int kbps = 0;
        if (bitrate != null)
        {
            try
            {
                kbps = (int)(Long.parseLong(bitrate.trim()) / 1000L);
            }
            catch (NumberFormatException e)
            {
                kbps = 0;
            }
        }
        if ((title == null || title.trim().length() == 0) && kbps <= 0)
            return TrackInfo.none();
        return new TrackInfo(title, kbps);
    }
}
