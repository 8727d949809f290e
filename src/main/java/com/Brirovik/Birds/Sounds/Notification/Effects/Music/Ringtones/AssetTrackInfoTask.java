package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's own tags (title, bitrate) through its file descriptor, which this task
 * closes when done. TrackInfo.none() when the file holds no tags or cannot be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetTrackInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params != null && params.length > 0 ? params[0] : null;
        if (afd == null)
            return TrackInfo.none();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                // already closed
            }
        }
    }
}
