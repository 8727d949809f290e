package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The track list of a screen, its play order and its modes.
 *
 * <p>The current index is an index into {@link #items} (-1 = no current track). The play order is
 * items order when {@link #shuffleMode} is SEQUENTIAL, and {@link #shuffleOrder} (a permutation of
 * all item indexes) when it is SHUFFLE; a shuffle order that does not cover the items is remade by
 * {@link #shuffle()} before it is followed.</p>
 */
public class Playlist
{
    /** Names stored in preferences (PLAYLIST_MODE) and in the playlist file. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    /** Names stored in preferences (REPEAT_MODE) and in the playlist file. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum UpdateMode { AUTOMATIC, MANUAL }
    /** MANUAL: the user asks for another track; AUTOMATIC: the player goes on after a track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** Name of the application &lt;meta-data&gt; (manifest) that makes lists expandable. */
    public static final String META_PLAYLIST_EXPANDABLE = "playlist_expandable";

    private static Random random;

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

    private int currentIndex = -1;

    public Playlist() {}

    /**
     * The playlist a storage has loaded (see {@link PlaylistStorage#load}): identity, title, folder,
     * modes, items, shuffle order and current index. The player state starts as Stopped.
     */
    public Playlist(PlaylistStorage storage, Context context)
    {
        Playlist source = storage != null ? storage.playlist : null;
        if (source != null)
        {
            id = source.id;
            name = source.name;
            title = source.title;
            folder = source.folder;
            className = source.className;
            items = new ArrayList<>(source.items);
            shuffleOrder = new ArrayList<>(source.shuffleOrder);
            updateMode = source.updateMode;
            shuffleMode = source.shuffleMode;
            repeatMode = source.repeatMode;
            settings = source.settings;
            options = source.options;
            properties = source.properties;
            metadata = source.metadata;
            setCurrentIndex(source.currentIndex);
        }
    }

    public int size()
    {
        return items != null ? items.size() : 0;
    }

    /** The item at the index, or null when the index is out of range. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at the index (the key of the download cache), or null. */
    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The current track's index, -1 when there is none (or it is no longer in range). */
    public int getCurrentIndex()
    {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /** Makes the index current; an index out of range (e.g. -1) leaves no current track. */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        return index != -1 && getCurrentIndex() == index;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    /** The current item, or null when there is no current track. */
    public AudioItem getCurrentItem()
    {
        return getItem(getCurrentIndex());
    }

    /**
     * Moves to the next track of the play order (shuffleOrder when shuffling, else item order).
     * <ul>
     * <li>empty list: returns false;</li>
     * <li>no current track: the first track of the play order becomes current, true;</li>
     * <li>AUTOMATIC (a track ended by itself) with RepeatMode.ONE_TRACK: the index stays, true (the
     * player plays the same track again);</li>
     * <li>otherwise, when a track follows in the play order: it becomes current, true;</li>
     * <li>at the end of the play order: ALL_TRACKS wraps to the first track of the play order
     * (true); OFF, and ONE_TRACK with a MANUAL next, stop there: false, index unchanged.</li>
     * </ul>
     *
     * @return true when there is a track to play now (the current index), false when not
     */
    public boolean next(AdvanceType type)
    {
        int n = size();
        if (n == 0)
            return false;
        List<Integer> order = playOrder();
        int current = getCurrentIndex();
        if (current == -1)
        {
            currentIndex = order.get(0);
            return true;
        }
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        int position = order.indexOf(current);
        if (position + 1 < n)
        {
            currentIndex = order.get(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track of the play order (the repeat mode only matters at the start).
     * <ul>
     * <li>empty list: returns false;</li>
     * <li>no current track: the first track of the play order becomes current, true;</li>
     * <li>when a track precedes in the play order: it becomes current, true;</li>
     * <li>at the start of the play order: ALL_TRACKS wraps to the last track of the play order
     * (true); OFF and ONE_TRACK: false, index unchanged.</li>
     * </ul>
     */
    public boolean previous()
    {
        int n = size();
        if (n == 0)
            return false;
        List<Integer> order = playOrder();
        int current = getCurrentIndex();
        if (current == -1)
        {
            currentIndex = order.get(0);
            return true;
        }
        int position = order.indexOf(current);
        if (position > 0)
        {
            currentIndex = order.get(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = order.get(n - 1);
            return true;
        }
        return false;
    }

    /**
     * Makes a new random order of all item indexes. The current track, if any, comes first, so that
     * every other track follows it.
     */
    public void shuffle()
    {
        initialize();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        synchronized (Playlist.class)
        {
            Collections.shuffle(order, random);
        }
        int current = getCurrentIndex();
        if (current != -1)
        {
            order.remove(Integer.valueOf(current));
            order.add(0, current);
        }
        shuffleOrder = order;
    }

    /**
     * The same playlist by identity: equal ids and equal class names. A null class name (a list the
     * playlist manager expanded knows only its id and name) matches any class name.
     */
    public boolean isSame(Playlist other)
    {
        if (other == null)
            return false;
        if (other == this)
            return true;
        return ObjectUtils.equal(id, other.id)
                && (className == null || other.className == null || className.equals(other.className));
    }

    /** Prepares the shared random source of shuffle(); any number of calls is fine. */
    public static void initialize()
    {
        synchronized (Playlist.class)
        {
            if (random == null)
                random = new Random();
        }
    }

    /**
     * Whether this app's list goes through Audio531265_PlaylistManager (load the saved file, else
     * expand from the resource arrays and save) instead of being built in place: the boolean
     * application &lt;meta-data android:name="playlist_expandable"&gt; of the manifest, false when absent.
     * Read through the package manager with GET_META_DATA (Context.getApplicationInfo() carries no
     * meta-data).
     */
    public static boolean isExpandable(Context context)
    {
        try
        {
            android.content.pm.ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean(META_PLAYLIST_EXPANDABLE, false);
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /** The play order: shuffleOrder when shuffling (remade when it does not fit), else 0..n-1. */
    private List<Integer> playOrder()
    {
        int n = size();
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            if (!isPermutation(shuffleOrder, n))
                shuffle();
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            order.add(i);
        return order;
    }

    private static boolean isPermutation(List<Integer> order, int n)
    {
        if (order == null || order.size() != n)
            return false;
        boolean[] seen = new boolean[n];
        for (Integer i : order)
        {
            if (i == null || i < 0 || i >= n || seen[i])
                return false;
            seen[i] = true;
        }
        return true;
    }

    /**
     * Builds a Playlist from four parallel arrays (files, titles, descriptions, track types): one
     * AudioItem per index of the files array. Cancelling (from another thread) stops the adding of
     * tracks; build() then returns the tracks added so far, and the caller checks isCancelled().
     */
    public static class PlaylistExpander
    {
        public enum ExpanderState { FROM_RESOURCES, PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String title;
        public String folder;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public Object settings;
        public Object options;
        public Object properties;
        public Object metadata;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        /** An expander for the list of the given screen (its class name is the list's className). */
        public PlaylistExpander(Context context)
        {
            if (context != null)
                className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) { this.id = id; this.name = name; }

        /** Replaces the tracks with those of the arrays. */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            synchronized (items)
            {
                items.clear();
            }
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Appends one track per entry of files; a missing title, description or type is null, null,
         * and the type is guessed (a web link is REMOTE, anything else ASSET). An unknown type name
         * is guessed the same way.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if (state == ExpanderState.PENDING)
                state = ExpanderState.RUNNING;
            if (files != null)
            {
                for (int i = 0; i < files.length && !isCancelled(); i++)
                {
                    AudioItem item = new AudioItem(at(titles, i), files[i], at(descriptions, i), null);
                    item.type = parseType(at(types, i), item);
                    synchronized (items)
                    {
                        items.add(item);
                    }
                }
            }
            return this;
        }

        /** The playlist of the tracks added so far, with this expander's identity and modes. */
        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.folder = folder;
            playlist.className = className;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.settings = settings;
            playlist.options = options;
            playlist.properties = properties;
            playlist.metadata = metadata;
            synchronized (items)
            {
                playlist.items = new ArrayList<>(items);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            if (!isCancelled())
                state = ExpanderState.DONE;
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        private static String at(String[] values, int i)
        {
            return values != null && i < values.length ? values[i] : null;
        }

        private static AudioItem.Type parseType(String name, AudioItem item)
        {
            if (name != null)
            {
                try
                {
                    return AudioItem.Type.valueOf(name.trim().toUpperCase(Locale.ROOT));
                }
                catch (IllegalArgumentException e)
                {
                    // guessed below
                }
            }
            return item.hasLink() ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files (Context.openFileInput /
     * getFileStreamPath). The file holds the save time, identity, title, folder, modes, the current
     * index, the shuffle order and every item field; settings, options, properties, metadata and
     * the player state are not stored.
     */
    public static class PlaylistStorage
    {
        public enum StorageState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final int VERSION = 1;

        public volatile StorageState state = StorageState.PENDING;
        /** System.currentTimeMillis() of the save (of the loaded file's save after load). */
        public long timestamp;
        /** The playlist to save, or the one loaded. */
        Playlist playlist;

        public PlaylistStorage() {}

        public PlaylistStorage(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled() { return state == StorageState.CANCELLED; }

        /**
         * Reads the file into this storage (then use new Playlist(storage, context)). A cancel
         * (state set to CANCELLED) stops the reading: the state stays CANCELLED, nothing is loaded
         * and no exception is thrown.
         *
         * @throws FileNotFoundException no such file (state FAILED)
         * @throws IOException the file cannot be read or is not a playlist file (state FAILED)
         */
        public void load(Context context, String filename) throws FileNotFoundException, IOException
        {
            if (isCancelled())
                return;
            state = StorageState.RUNNING;
            try
            {
                String text;
                try (InputStream in = context.openFileInput(filename))
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && !isCancelled())
                        bytes.write(buffer, 0, count);
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                if (isCancelled())
                    return;
                Playlist result = fromJson(new JSONObject(text));
                if (isCancelled())
                    return;
                playlist = result;
                state = StorageState.DONE;
            }
            catch (FileNotFoundException e)
            {
                failUnlessCancelled();
                throw e;
            }
            catch (IOException e)
            {
                failUnlessCancelled();
                throw e;
            }
            catch (JSONException | RuntimeException e)
            {
                failUnlessCancelled();
                throw new IOException("not a playlist file: " + filename, e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time, through a
         * temporary file so that a reader never sees half a file. A save once started is finished
         * even if the state is set to CANCELLED meanwhile.
         *
         * @throws IOException no playlist to save, or the file cannot be written (state FAILED)
         */
        public void save(Context context, String filename) throws IOException
        {
            state = StorageState.RUNNING;
            try
            {
                if (playlist == null)
                    throw new IOException("no playlist to save");
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
                File target = context.getFileStreamPath(filename);
                File temp = new File(target.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temp))
                {
                    out.write(data);
                    out.getFD().sync();
                }
                if (!temp.renameTo(target))
                {
                    temp.delete();
                    throw new IOException("cannot write " + target);
                }
                state = StorageState.DONE;
            }
            catch (JSONException e)
            {
                state = StorageState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e)
            {
                state = StorageState.FAILED;
                throw e;
            }
        }

        private void failUnlessCancelled()
        {
            if (!isCancelled())
                state = StorageState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put("version", VERSION);
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("className", playlist.className);
            json.put("updateMode", playlist.updateMode != null ? playlist.updateMode.name() : null);
            json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
            json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            json.put("currentIndex", playlist.getCurrentIndex());
            JSONArray order = new JSONArray();
            if (playlist.shuffleOrder != null)
                for (Integer i : playlist.shuffleOrder)
                    order.put(i.intValue());
            json.put("shuffleOrder", order);
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++)
            {
                AudioItem item = playlist.items.get(i);
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("uri", item.uri);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("genre", item.genre);
                entry.put("description", item.description);
                entry.put("type", item.type != null ? item.type.name() : null);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException
        {
            timestamp = json.getLong("timestamp");
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.title = string(json, "title");
            playlist.folder = string(json, "folder");
            playlist.className = string(json, "className");
            String mode = string(json, "updateMode");
            playlist.updateMode = mode != null ? UpdateMode.valueOf(mode) : UpdateMode.AUTOMATIC;
            mode = string(json, "shuffleMode");
            playlist.shuffleMode = mode != null ? ShuffleMode.valueOf(mode) : ShuffleMode.SEQUENTIAL;
            mode = string(json, "repeatMode");
            playlist.repeatMode = mode != null ? RepeatMode.valueOf(mode) : RepeatMode.OFF;
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length() && !isCancelled(); i++)
            {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = string(entry, "title");
                item.uri = string(entry, "uri");
                item.artist = string(entry, "artist");
                item.album = string(entry, "album");
                item.genre = string(entry, "genre");
                item.description = string(entry, "description");
                String type = string(entry, "type");
                item.type = type != null ? AudioItem.Type.valueOf(type) : AudioItem.Type.ASSET;
                playlist.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null)
                for (int i = 0; i < order.length(); i++)
                    playlist.shuffleOrder.add(order.getInt(i));
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String string(JSONObject json, String key) throws JSONException
        {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
