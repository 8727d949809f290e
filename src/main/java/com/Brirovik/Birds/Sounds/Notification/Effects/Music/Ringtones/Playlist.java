package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** SKELETON: the track list, its order and its modes. */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum UpdateMode { AUTOMATIC, MANUAL }
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String folder;
    public String className;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public Object settings;
    public Object options;
    public Object properties;
    public Object metadata;

    public Playlist() {}

    public Playlist(PlaylistStorage storage, Context context) {}

    public int size() { return 0; }
    public AudioItem getItem(int index) { return null; }
    public String getItemUri(int index) { return null; }
    public int getCurrentIndex() { return -1; }
    public void setCurrentIndex(int index) {}
    public boolean isCurrentIndex(int index) { return false; }
    public boolean isValidIndex(int index) { return false; }
    public AudioItem getCurrentItem() { return null; }
    /** Moves to the next track; false when there is none. */
    public boolean next(AdvanceType type) { return false; }
    /** Moves to the previous track; false when there is none. */
    public boolean previous() { return false; }
    public void shuffle() {}
    public boolean isSame(Playlist other) { return false; }
    public static void initialize() {}
    public static boolean isExpandable(Context context) { return false; }

    public static class PlaylistExpander
    {
        public enum ExpanderState { FROM_RESOURCES, PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public Object settings;
        public Object options;
        public Object properties;
        public Object metadata;

        public PlaylistExpander(Context context) {}
        public PlaylistExpander(String id, String name) { this.id = id; this.name = name; }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        public Playlist build() { return new Playlist(); }
        public void cancel() {}
        public boolean isCancelled() { return false; }
    }

    public static class PlaylistStorage
    {
        public enum StorageState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile StorageState state = StorageState.PENDING;
        public long timestamp;

        public PlaylistStorage() {}
        public PlaylistStorage(Playlist playlist) {}

        public boolean isCancelled() { return state == StorageState.CANCELLED; }
        public void load(Context context, String filename) throws FileNotFoundException, IOException {}
        public void save(Context context, String filename) throws IOException {}
    }
}
