package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, bitrate) of a track that is neither an asset nor a live stream: a file
 * path or a remote (http/https) uri. TrackInfo.none() when it holds no tags or cannot be read.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String>
{
    public StreamTrackInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        String uri = params != null && params.length > 0 ? params[0] : null;
        if (uri == null || uri.length() == 0)
            return TrackInfo.none();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // the retriever reads network sources only through the form with headers
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return fromTags(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        }
        catch (RuntimeException e)
        {
            return TrackInfo.none();
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException | RuntimeException e)
            {
                // nothing left to free
            }
        }
    }
}
