package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: the player service. */
public class AudioService extends Service
{
    public enum State { Preparing, Playing, Paused, Stopped }

    public int startPosition;

    public static void onPlaylistLoaded(Playlist playlist) {}
    public static void onPlaylistExpanded(Playlist playlist) {}

    public String getPlayAction() { return ""; }
    public String getPauseAction() { return ""; }
    public String getStopAction() { return ""; }
    public String getPrevAction() { return ""; }
    public String getNextAction() { return ""; }

    public State getState() { return State.Stopped; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) {}
    public void setPendingAutoPlay(boolean pending) {}
    public boolean hasCurrentTrack() { return false; }
    public AudioItem getCurrentItem() { return null; }
    public String getNowPlayingText() { return ""; }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public void seekTo(int ms) {}
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode mode) {}

    @Override
    public IBinder onBind(Intent intent)
    {
        return new CacheBinder<AudioService>(this);
    }
}
