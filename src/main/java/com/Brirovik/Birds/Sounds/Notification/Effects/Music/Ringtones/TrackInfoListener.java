/*
 * Receives each track info task's result on the main thread.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

public interface TrackInfoListener
{
    /**
     * Called with TrackInfo.none() rather than null when nothing was found.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
