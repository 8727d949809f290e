/*
 * Runs playlist loading, expansion from string-array resources, and saving as queued commands on
 * the IntentService worker thread, and reports each outcome as a local broadcast. A cancel command
 * is handled at once in onStartCommand on the main thread; it sets flags that the worker checks
 * after loading or expanding. Every status change is written to private SharedPreferences, so
 * other components can query progress through the static readStatus helpers without binding to the
 * service. The static currentPlaylist is set when a load or expand succeeds, is the input that
 * EXPAND and SAVE work on, and can also be replaced from outside through setCurrentPlaylist.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that handles playlist loading, expanding and saving in a background thread.
 */
public class Audio531265_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager.";
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_PREFIX_COMMAND = ACTION_PREFIX + "action.";
    private static final String EXTRA_PREFIX = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
    /**
     * Name of the private SharedPreferences file that holds the single STATUS entry written by
     * saveStatus and read by readStatus.
     */
    private static final String PREFERENCES_NAME = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager";
    private LocalBroadcastManager broadcaster;
    /**
     * Written by cancelAll on the main thread and read by the worker thread, hence volatile; once
     * set, later LOAD and EXPAND requests on this instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts report its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The expander and storage of the running job are kept in fields so that onDestroy and
     * cancelAll, on another thread, can mark them cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStorage fileStorage;

    // Broadcasts

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

    // Extra names that are common to both broadcasts and actions

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Service actions

    private static final String ACTION_LOAD = ACTION_PREFIX_COMMAND + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX_COMMAND + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX_COMMAND + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX_COMMAND + "CANCEL";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public Audio531265_PlaylistManager() {
        super("Audio531265_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Mark unfinished storage work as cancelled unless a save is in progress.
        if (status != PlaylistStatus.SAVING && fileStorage != null && (fileStorage.state == Playlist.PlaylistStorage.StorageState.PENDING || fileStorage.state == Playlist.PlaylistStorage.StorageState.RUNNING)) {
            fileStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }

        // Cancel the expansion if a playlist is being expanded.
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no broadcast is sent.
        if (intent != null) {
            final String action = intent.getAction();


            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when no maximum age is given.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename ends the request with ERROR_LOADING; for a null name
                // the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result because cancelAll or onDestroy can
                    // mark the job cancelled on another thread while the load runs; a cancelled
                    // load reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (fileStorage != null && fileStorage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    } else {
                        broadcastPlaylistLoadedWithId(filename, playlist);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must have stored one first; otherwise the request ends in ERROR_EXPANDING with
                // no id.
                final Playlist sourcePlaylist = currentPlaylist;
                String id = null;
                Playlist resultPlaylist = null;
                if (sourcePlaylist != null) {
                    id = sourcePlaylist.id;
                    // Each of the four ids must name a string-array resource, because
                    // getStringArray throws for an id it cannot find, including the default 0.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns auto-save off; a null filename does not, so with the
                    // extra set to true savePlaylist runs and reports ERROR_SAVING.
                    final boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The source playlist's settings, options, properties and metadata
                                // are handed to the expander so the built playlist keeps them
                                // alongside the added tracks.
                                expander.settings = sourcePlaylist.settings;
                                expander.options = sourcePlaylist.options;
                                expander.properties = sourcePlaylist.properties;
                                expander.metadata = sourcePlaylist.metadata;

                                resultPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                resultPlaylist = null;
                            }
                        }
                    }
                    // Cancellation takes priority over a built result, so a playlist expanded
                    // after a cancel request is neither announced nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and the broadcast also makes
                        // the result the new current playlist before any auto-save.
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        broadcastPlaylistExpandedWithId(resultPlaylist);
                        if (autoSave) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever the static current playlist holds at this moment; a null
                // playlist or missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns the playlist only when it was read and is fresh; every other outcome returns null
     * with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        // A new storage object per load is kept in the field so cancelAll and onDestroy can mark
        // this load cancelled.
        fileStorage = new Playlist.PlaylistStorage();

        if (fileStorage != null) {
            try {
                // The time is taken before reading, so time spent loading does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                fileStorage.load(this, filename);
                // If the storage reports FAILED, the status becomes ERROR_LOADING and null is
                // returned.
                if (!fileStorage.isCancelled() && fileStorage.state != Playlist.PlaylistStorage.StorageState.FAILED) {
                    final long fileAgeMilliSecs = now - fileStorage.timestamp;
                    // A max age of 0 or less turns the age check off. Example with the one-day
                    // default 86400000: a timestamp two days old gives an age of 172800000, which
                    // is larger, so the status becomes STALE and null is returned; a timestamp in
                    // the future gives a negative age and is also treated as stale.
                    if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = new Playlist(fileStorage, this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (fileStorage.state == Playlist.PlaylistStorage.StorageState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Errors from bad input and from a failed write share one path at the end, which sets
     * ERROR_SAVING and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = playlist == null || filename == null || "".equals(filename);
        if (!error) {
            // Status is set to SAVING even when called after an expand, so onDestroy leaves this
            // storage object running instead of marking it cancelled.
            setStatus(PlaylistStatus.SAVING);
            fileStorage = new Playlist.PlaylistStorage(playlist);
            if (fileStorage == null) {
                return;
            } else {
                try {
                    fileStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is persisted at once, so readStatus in another component sees the latest step of
     * the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_PREFERENCES_KEY, status);
    }

    private void broadcastPlaylistLoadedWithId(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending so a receiver that calls
            // getCurrentPlaylist sees the loaded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpandedWithId(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(result);
    }

    /**
     * The status name is always included; filename and id are added only when given, so receivers
     * must expect either to be absent.
     */
    private void broadcastError(String filename, String id) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(result);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the last stored status from preferences.
     *
     * @param wrapper The service or activity that stored the status.
     * @return The last stored status.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences storedStatus = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // When the key has never been written the result stays UNKNOWN.
        if (storedStatus != null && storedStatus.contains(STATUS_PREFERENCES_KEY)) {
            result = PlaylistStatus.valueOf(storedStatus.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while the last stored status is exactly LOADING or EXPANDING; any finished, failed
     * or cancelled status returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the main thread from onStartCommand, so it only sets flags and states that the
     * worker reads; stopSelf then asks the system to stop the service, which leads to onDestroy.
     */
    private void cancelAll() {
        cancelled = true;

        if (fileStorage != null) {
            fileStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
        stopSelf();
    }

    private static final String STATUS_PREFERENCES_KEY = "STATUS";

    /**
     * commit writes synchronously on the calling thread, so the status is stored before the next
     * step of the worker runs.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences storedStatus = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (storedStatus != null) {
            final SharedPreferences.Editor preferencesEditor = storedStatus.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Handles a cancel request immediately, before it is queued for the worker thread.
     *
     * @param intent  The Intent passed to startService(). This may be null.
     * @param flags   A bit mask of options.
     * @param startId A unique integer representing this specific request
     *                to start.
     * @return The result of the superclass implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel request also reaches super.onStartCommand and is queued, but onHandleIntent
            // has no branch for ACTION_CANCEL, so it does nothing there.
            if (ACTION_CANCEL.equals(action)) {
                cancelAll();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio531265_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 disables the staleness check in loadPlaylist, so any file read without
        // failure or cancellation is loaded as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
