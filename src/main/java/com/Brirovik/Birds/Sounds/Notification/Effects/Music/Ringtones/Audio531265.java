/*
 * Runs one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and drives a bound playback service and a bound cache service through intents. Each row offers
 * play, download, share, details and the option to set the sound as a ringtone, notification or
 * alarm. onCreate either asks the playlist manager service for the list (expandable playlists) or
 * builds it at once from string-array resources; the manager's local broadcasts later replace the
 * playlist field and push the new list into the player. onStart binds both services and registers
 * three local receivers, and onStop undoes each of these, so the service fields are live only
 * between the two. Setting a sound passes through a write-settings check and then a
 * storage-permission check, and two pending fields carry the user's choice across those
 * asynchronous callbacks.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity acts as its own button listener and as the adapter's item-click and context-menu
 * listener, so every tap on a control or a row comes back into this one instance, which holds the
 * playlist, the service references and the view caches that all handlers share.
 */
public class Audio531265 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnItemClickListener,
        TrackListAdapter.OnItemContextMenuListener
{

    /**
     * Managed-dialog id of the details dialog. onCreateDialog builds its view once, and
     * onPrepareDialog fills that view from the trackInfo fields each time it is shown.
     */
    private static final int DIALOG_TRACK_DETAILS = 2;
    /**
     * Managed-dialog id of the indeterminate progress dialog. Preparing it is what starts the
     * lookup task for pendingInfoItem, and showTrackInfo removes it when the lookup answers.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the key
     * material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private boolean configChanging;
    private static boolean isFirstLaunch = true;

    /**
     * Assigned once in onCreate from R.id.recycler. Most handlers, broadcasts and service
     * callbacks call getAdapter on it without a null check, so the layout must always provide this
     * view.
     */
    protected RecyclerView recyclerView;
    /**
     * Linear manager whose first fully visible row is saved on pause and scrolled back to when the
     * adapter is refreshed.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable says the list comes from the playlist manager service rather
     * than straight from resources. It decides whether onRestart reloads and whether onStop saves
     * the list, and it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item. It is set together with playlistExpandable
     * and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu, or null before the menu exists or after the
     * item was removed. Its action view is swapped for a spinner while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle to restore the title after
     * recreation and compared against the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then shows the
     * spinner as soon as it finds the refresh item.
     */
    private boolean startProgressWhenReady;

    // layout stuff

    private int toolbarColor;
    /**
     * Position of this class in the activity_000_classes array, or -1 when it is not listed. It is
     * used to name the screen in share text when no track label is available.
     */
    int classIndex = -1;
    /**
     * The context-menu type (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer,
     * or -1 when nothing waits. The same number is used as the request code for the storage
     * permission, so onRequestPermissionsResult can tell the three apart.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The playlist position of the chosen item; -1 means nothing is pending. It is read back in
     * onActivityResult and onRequestPermissionsResult, after the permission round trip has left
     * the context menu behind.
     */
    private int pendingRingtonePosition = -1;

    // player state

    private LocalBroadcastManager broadcastManager;
    /**
     * Starts as STREAM but onStart always replaces it with the stored preference before any
     * playback request is made.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows. It can be the very object the service plays, adopted in
     * onServiceConnected, or a separate copy; isSame, not reference equality, decides whether the
     * two describe the same list.
     */
    private Playlist playlist;
    /**
     * True on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and the service starts
     * track 0 if the player is idle, then clears it so playback starts at most once.
     */
    private boolean autoStartPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It takes
     * precedence over autoStartPending and is consumed by the first place that can act on it.
     */
    private int autoPlayTrack = -1;
    /**
     * Created when the cache service connects and cancelled in onStop, so a sync never outlives
     * the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;

    // track info

    TrackInfoTask infoTask;
    /**
     * Vertical scroll of the details dialog. onSaveInstanceState captures it from the live view
     * and onPrepareDialog reapplies it after the description is set; showTrackInfo resets it to 0
     * for each new track.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the contents of the details dialog. A null or empty one hides
     * its heading, divider and text in onPrepareDialog, except the title, which falls back to a
     * placeholder.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built in showTrackInfo from a remote lookup: online state,
     * listener counts and bitrate. It is empty when no data came back.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the details dialog is confirmed or cancelled. onPrepareDialog
     * fills the view only while it is set, and onSaveInstanceState reads the scroll offset only
     * then.
     */
    boolean showingTrackInfo;
    /**
     * Inflated each time onCreateDialog builds the details dialog, then searched by id when the
     * dialog is prepared or its scroll position saved.
     */
    private View trackInfoView;
    /**
     * Track whose details are being fetched. It is parcelled into the saved state, so a recreated
     * activity counts the lookup as still running and loads the playlist with a zero age limit.
     */
    AudioItem pendingInfoItem;
    /**
     * URI of the last live stream whose lookup gave no data. isNewHtml compares against it, so
     * that stream is not asked again until some other stream fails and takes its place.
     */
    volatile String lastBadHtml;

    // mini player stuff

    private SeekBar seekBar;

    /**
     * The time, title and button views are found lazily by the methods that write to them and
     * cached here; onStop nulls the title view and seek bar so they are looked up again after a
     * restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast object reused by showToast, so each shuffle or repeat message updates the same
     * toast instead of creating another.
     */
    private Toast toast = null;
    /**
     * Tints for the controls. applyThemeColors overwrites both from the toolbar theme in onCreate
     * and again when the toolbar swatch arrives, so these literals only apply before that.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // playlist & services

    private AudioService audioService;
    /**
     * serviceBound turns true only when the player connection arrives, while serviceBindRequested
     * turns true as soon as bindService is called. onStop unbinds when either is set, and the
     * request flag stops onStart from binding twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The three receivers are created and registered on the local broadcast manager in onStart,
     * then unregistered and nulled in onStop; the null checks there keep a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheCallbacks cacheController;
    /**
     * Set from the cache binder when it connects. Download and delete actions fall back to
     * starting AudioCacheService with an intent while this is null, whereas cancel and progress
     * reset need it bound.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound = false;
    private boolean audioCacheBindRequested = false;

    // permissions & options

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    // service connection

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Adopts the player service, refreshes the mini player, then reconciles playlists: a
        // service with no list gets this screen's list, and a service already holding the same
        // list becomes the shared object so both sides see one current index. Finally it performs
        // any pending auto play and repaints the mode icons.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; the value read from it may be null,
            // and every later step here tests audioService before using it.
            CacheBinder binder = (CacheBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Called before the playlist checks so the seek bar, times and buttons reflect the
            // service state even when this screen has no playlist yet.
            updateNowPlaying();

            if (audioService != null && isCurrentPlaylistPlaying())
            {
                // A paused track of this list makes the current time blink, the same response the
                // Paused broadcast gives.
                if (audioService.getState() == AudioService.State.Paused)
                    startBlink();
            }

            // Without a playlist, for instance while the manager is still loading it, the
            // reconciliation waits; PlaylistManagerReceiver later pushes the list into the service
            // instead.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // check for a change

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // setup
                    audioService.setPlaylist(playlist);
                    // Each handover in this class resets the service's start position and clears
                    // its pending auto play before or after giving it a list.
                    audioService.startPosition = 0;
                    audioService.setPendingAutoPlay(false);
                }
                else if (playlist.isSame(servicePlaylist))
                {
                    // Taking the service's object means track changes made by the service show up
                    // in this list directly, and the adapter is pointed at the same object so rows
                    // follow them.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPendingAutoPlay(false);

                    TrackListAdapter adapter =
                            (TrackListAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A track named by the launching intent wins over the plain auto start. As in
                // refreshPlaylistView, either plays only while the service is stopped, or paused
                // by another playlist. Both flags are cleared so refreshPlaylistView cannot start
                // playback a second time.
                boolean idle = audioService.isStopped()
                        || audioService.isPaused() && !isCurrentPlaylistPlaying();
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays; if the service is playing this or another list, nothing starts but both
                // flags are still cleared.
                if (autoPlayTrack >= 0)
                {
                    if (idle)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    if (idle)
                        playTrackAt(0);
                    autoStartPending = false;
                }
            }

            // The icons read the stored modes, so they show the user's last choice whichever list
            // was adopted above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy, so a
        // non-null audioService alone does not prove the connection is alive.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Makes the cache service hold this screen's asset cache, asks AudioCacheLoader to merge
        // the per-screen file cache when that file exists and is not current, and then starts
        // CacheSyncTask to reconcile cache entries with files and the player.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iservice)
        {
            CacheBinder binder = (CacheBinder)iservice;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            audioCacheBound = true;

            // make sure the correct cache is loaded for this activity
            AudioCacheService svc = audioCacheService;
            String assetName, filename;
            assetName = "audio_cache.dat";
            if (assetName != null && assetName.length() > 0)
            {
                // A service with no cache object loads the asset cache directly; one that already
                // has a cache is switched only when its current filename differs.
                if (svc.cache != null)
                {
                    // When the asset cache is already the current one, nothing is saved or
                    // switched.
                    if (!assetName.equals(svc.currentFilename))
                    {
                        // With a cache but no filename there is nothing to save under, so the
                        // switch is made with true and the old contents are not registered first.
                        if (svc.currentFilename == null || svc.currentFilename.length() <= 0)
                        {
                            // no old cache filename, but need to switch
                            svc.switchCache(assetName, true);
                        }
                        else
                        {
                            // save the old cache based on filename
                            AudioCacheService.registerCache(svc.currentFilename, svc.cache);
                            // A named cache is registered and written to its file before being
                            // replaced, so switching screens does not lose its entries.
                            svc.saveCache(svc.currentFilename);
                            // switch and load the new cache
                            svc.switchCache(assetName, false);
                        }
                    }
                } else
                {
                    // load new cache
                    svc.switchCache(assetName, false);
                }
            }

            // find and sync the file cache
            svc = audioCacheService;
            filename = "Audio531265_cache.dat";

            if (filename != null && filename.length() > 0)
            {
                // A per-screen cache file that AudioCacheService reports as not found is skipped.
                // Otherwise, unless it is already the current file, a load request with the
                // merge-and-delete flag set is started on the cache service.
                if (!AudioCacheService.isNotFound(svc, filename))
                {
                    if (!filename.equals(svc.currentFilename))
                    {
                        Intent loadIntent = new Intent(svc, AudioCacheLoader.class);
                        loadIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                                filename);
                        loadIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
                                true);
                        svc.startService(loadIntent);
                    }
                }
            }

            // reconcile the cache entries with the files and the player
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist and both service fields from this activity on its worker
            // thread, so the field must be set before execute.
            cacheSyncTask.activity = Audio531265.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The controller field is cleared with the flag; audioCacheService itself keeps its
            // last value.
            audioCacheBound = false;
            cacheController = null;
        }
    };

    // mini-player periodic update stuff

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run flips the current-time view between visible and invisible; startBlink
            // schedules the timer and stopBlink stops it and forces the view visible.
            if (currentTimeView != null)
            {
                // blinkState starts false, so the first run hides the time and the next shows it
                // again.
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;
    /**
     * Created with the thread that builds the activity, the main thread, so runnables posted to it
     * may touch views and dialogs even when the post comes from a lookup task callback.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Polls the service once a second while it plays: each run sets the seek bar and the current
     * time text, then reposts itself only if the service is still playing, so pausing or stopping
     * ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int msecs;

                msecs = audioService.getCurrentPosition();
                // A position of -1 means the service has none, and the text then shows 0:00
                // instead of a formatted time.
                if (msecs != -1)
                {
                    seekBar.setProgress(msecs);
                    setCurrentTimeText(TimeFormatter.format(msecs));
                }
                else
                {
                    seekBar.setProgress(msecs);
                    setCurrentTimeText("0:00");
                }

                // Posting through the seek bar ties the loop to that view; once onStop nulls
                // seekBar, the next run finds it null and stops rescheduling.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // display rotation

    private int lastRotation = -1;

    /**
     * Handles the return from the system write-settings screen, request 50 started by
     * ensureWriteSettingsPermission. When settings may now be written, the stored type and
     * position go on to the storage-permission step; otherwise both pending values are cleared so
     * no later callback acts on them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50: // WRITE_SETTINGS
            {
                // Only canWriteSettings decides here; the result code and data of the settings
                // screen are not read.
                if (canWriteSettings())
                {
                    // Both values must still be set. They are not kept in the saved state, so if
                    // the activity was recreated while the settings screen was open they are back
                    // at -1 and nothing proceeds.
                    if (pendingPermissionRequest != -1 && pendingRingtonePosition != -1)
                    {
                        ensureStoragePermission(pendingPermissionRequest, pendingRingtonePosition);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingRingtonePosition = -1;
                }
                break;
            }
            default:
            {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Mini-player buttons. Play hands this list to the service and starts it at the list's current
     * index, pause and stop send the service's own actions, prev and next move the service when it
     * holds this list or else only the local selection, and the two indicators cycle modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play does nothing until the service has connected; the button gives no feedback
                // in that case.
                if (audioService != null)
                {
                    // The service is given this list on every play press, replacing whatever list
                    // it held before.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    // With no playlist the index sent is 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                            index);
                    serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                            0);

                    this.startService(serviceIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    this.startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    this.startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // isCurrentPlaylistPlaying checks only that the service holds this list, not that
                // audio is running. When it does, the service steps; otherwise only the
                // highlighted row moves and the list is redrawn.
                if (isCurrentPlaylistPlaying())
                {
                    this.startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    this.startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // toggle (off/on)
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so pressing the indicator turns it
                // off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // toggle (off/current/all)
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode each time.
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Context actions carry the track position as the item id and the action as the group id: 1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 details, and 11 to 19 for download, cancel,
     * play, pause, stop, reset and delete. An id of -1 or an unknown group goes to the superclass,
     * while every known group returns true even when its checks skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if (position != -1)
        {
            int type = menuItem.getGroupId();

            switch (type)
            {
                case 1: // ringtone
                {
                    // A disallowed sound type does nothing. An allowed one first needs permission
                    // to change system settings: with it the flow moves straight to the storage
                    // check, and without it the settings prompt stores type and position for
                    // onActivityResult.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            // check storage permission
                            ensureStoragePermission(1, position);
                        }
                        else
                        {
                            ensureWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: // notification
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            // check storage permission
                            ensureStoragePermission(2, position);
                        }
                        else
                        {
                            ensureWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: // alarm
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            // check storage permission
                            ensureStoragePermission(3, position);
                        }
                        else
                        {
                            ensureWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: // share
                {
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(position);
                            if (item != null)
                            {
                                String title = buildTrackLabel(item);
                                if (title.length() == 0)
                                    title = getString(R.string.listening_to, ActivityNames.getName(this, classIndex));
                                // The share text is the track label built by buildTrackLabel;
                                // ACTION_SEND is started directly, without a chooser.
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                case 6: // track info
                {
                    // show information about the selected track

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            // cache the item
                            pendingInfoItem = item;
                            // showDialog builds the progress dialog on first use; its
                            // onPrepareDialog step is what actually starts the lookup for the item
                            // stored just above.
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: // download and auto-play selected track
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            // Live streams and items that are not downloadable are ignored without
                            // a message.
                            if (item.isDownloadable() && !item.type.isLiveStream())
                            {
                                // download selected track and play when complete
                                int requestCode = UniqueIds.next();
                                String from = item.uri;
                                String title = item.title;
                                // Download then play: a PLAY intent for the service, carrying the
                                // track index, playlist id, manager prefix, title and a load
                                // intent, is wrapped in a PendingIntent that the cache fires when
                                // the file is ready. Its fresh request code keeps PendingIntents
                                // of different downloads apart.
                                Intent serviceIntent = new Intent(
                                        "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                                        null, this, AudioService.class);
                                serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                                        position);
                                serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                                        0);
                                if (playlist != null)
                                    serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                                            playlist.id);
                                serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio531265_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
                                            title);
                                // The service also receives a pending intent, built by
                                // createLoadIntent for the saved playlist file, so it can ask the
                                // playlist manager for the list when it runs.
                                Intent loadIntent = Audio531265_PlaylistManager.createLoadIntent(this,
                                        "Audio531265_playlist.json");
                                serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                                PendingIntent onComplete = PendingIntent.getService(this,
                                        requestCode, serviceIntent, 0);
                                if (onComplete != null)
                                {
                                    // With the cache service bound the request is a direct call;
                                    // otherwise the same request goes to AudioCacheService as a
                                    // DOWNLOAD intent with autoplay on and the PendingIntent
                                    // attached.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.downloadFile(from, false, true,
                                                onComplete);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent(
                                                "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                                from);
                                        cacheIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra(
                                                "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                                                onComplete);
                                        startService(cacheIntent);
                                    }

                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: // download selected track
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                            {
                                // A plain download has no completion intent; on the intent path
                                // the AUTOPLAY extra is false.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item.uri);
                                }
                                else
                                {
                                    // cache not started, do work here
                                    Intent cacheIntent = new Intent(
                                            "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                            item.uri);
                                    cacheIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                            false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: // cancel a queued or running download
                {
                    // Cancelling needs the bound cache, since the status is read from its
                    // in-memory cache; only entries that are QUEUED or DOWNLOADING produce a
                    // cancel intent to FileDownloader.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            AudioCacheService service = audioCacheService;
                            String uriString = item.uri;
                            if (service.cache != null && uriString != null && uriString.length() > 0)
                            {
                                CacheItem.Status status = service.cache.getStatus(uriString);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                                {
                                    Intent cancelIntent = new Intent(
                                            "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                            uriString);
                                    // Besides the URI, the cancel intent carries the time it was
                                    // sent and the cache filename then current in the service.
                                    cancelIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFilename);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen row immediately.
                case 14: // play track
                case 15: // play track
                {
                    playTrackAt(position);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: // pause track
                {
                    boolean isCurrent = false;

                    // Pause and stop act only when the service holds this same list and the chosen
                    // row is its current track; for any other row nothing happens.
                    if (audioService != null && playlist != null &&
                            playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        isCurrent = true;
                    }

                    if (isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setPendingAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;

                }
                case 17: // stop track
                {
                    boolean isCurrent = false;
                    if (audioService != null && playlist != null &&
                            playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        isCurrent = true;
                    }
                    if (isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setPendingAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                }
                case 18: // reset track play progress
                {
                    boolean isCurrent = false;
                    boolean reset = false;

                    // Example: on row 5 while the service plays row 5 of this list, playback seeks
                    // to 0 and the stored progress is cleared; on row 7 only the stored progress
                    // is cleared, and only if the cache is bound. The list is redrawn whenever
                    // something was reset.
                    if (audioService != null && playlist != null)
                    {
                        isCurrent = playlist.isSame(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);

                        if (isCurrent)
                        {
                            // playing this track, reset it
                            audioService.startPosition = 0;
                            audioService.setPendingAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                // clear progress
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // reset progress for selected track
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            reset = true;
                        }

                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // delete
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            // Deleting goes to the cache directly or through a DELETE intent; the
                            // rows are not redrawn here.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                // cache not started, do work here
                                Intent cacheIntent = new Intent(
                                        "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        else return super.onContextItemSelected(menuItem);

        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and menu state from the bundle, reads the
     * launch extras, then either asks the playlist manager for the playlist or builds it from
     * resources. No service is bound yet at this point, so auto play waits for onServiceConnected
     * or a later refreshPlaylistView.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Every receiver registered in onStart and removed in onStop uses this local broadcast
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the activity title

        setToolbarTitle(R.string.Audio531265_activity_title);

        // inflate the includable player controls

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the music_controls layout; NO_ID leaves the inflated root
            // with its own id, which onToolbarSwatchReady later looks up as R.id.music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // bind play, pause to onClick() handler

        if (playButton == null)
        {
            // Each button is looked up only while its cached field is still null.
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // bind the other controls

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // create the recycler view

        recyclerView = this.findViewById(R.id.recycler);
        // R.id.recycler must exist in the layout, since it is used here and in many handlers
        // without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // set the class index

        if (classIndex == -1)
        {
            // Found once per instance by comparing the full class name with the package name plus
            // a dot plus each array entry.
            classIndex = getClassIndex(getClass(),
                    getResources().getStringArray((R.array.activity_000_classes)));
        }

        // restore instance state

        boolean gettingTrackInfo = false;
        // Restore after recreation. A saved pendingInfoItem or a showing details dialog counts as
        // track info in progress, which makes the playlist load below use a zero age limit.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState exactly, or the values
            // come back as null, false or 0.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                // The saved title is put back at once so it shows before the service reconnects
                // and updates it.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // -1 when the intent has no AutoPlayTrack extra. The intent is read again on every
            // creation, including after a rotation.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true; a launch with fromNotification, or
        // any recreation with a bundle, gives false.
        autoStartPending = bundle == null && !fromNotification;

        // While the manager is already loading or expanding, this instance starts no second job
        // and waits for its broadcast.
        if (!Audio531265_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // load
                long ageMs = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L; // 1 day
                // The age limit is one day normally, and zero while track details are open or
                // being fetched.
                startPlaylistLoad(ageMs);
            }
            else
            {
                // expand
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                // expandPlaylist builds its expander with this same id, update mode, stored modes
                // and class name, so both routes produce matching playlists.
                expander.id = "Audio531265/playlist_0";

                // The resource route reads four string arrays of files, titles, descriptions and
                // types, and builds the list synchronously.
                expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;

                Resources resources = getResources();

                String[] files = resources.getStringArray(R.array.Audio531265_track_files);
                String[] titles = resources.getStringArray(R.array.Audio531265_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio531265_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio531265_track_types);

                expander.setTracks(files, titles, descriptions, types);

                // set update, shuffle and repeat modes

                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Modes come from the stored preferences, which default to SEQUENTIAL and OFF.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                // set the class name

                expander.className = getClass().getName();

                // refreshPlaylistView runs now while audioService is still null, so its auto-play
                // branch is skipped here and onServiceConnected performs it.
                playlist = expander.build();

                // initialize the list adapter

                refreshPlaylistView();
            }
        }
        else
        {
            // Without a bundle the flags are computed fresh; with one they were restored above.
            if (bundle == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // Only an expansion in progress shows the spinner; a load in progress does not.
            if (Audio531265_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            // The rotation at creation is remembered in lastRotation.
            lastRotation = display.getRotation();
        }

        // default theme initialization

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_DETAILS:
            {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both the OK button and cancelling clear showingTrackInfo, which
                                // onSaveInstanceState stores and onCreate reads back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup, forgets the pending
                        // item and removes the dialog so it is built fresh next time; with no task
                        // running, nothing is cleared.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            // hide progress dialog
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the list menu, pins the share item to the toolbar or removes it, and keeps or
     * removes refresh; a spinner request that arrived before the menu existed is honoured here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is refreshed every time the menu is built, because showRefreshAction and
        // hideRefreshAction act on whichever item is stored.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner into the same container used in onCreate once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        // stop the info task
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh, share, stop, goto_current_track, and the repeat items when a playlist exists report
     * handled. The shuffle items change the mode but still return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch (menuItem.getItemId())
        {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                handled = true;
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.refresh:
            {
                // re-expand
                saveListScroll();
                // The scroll row was saved first so the list can return to it once the expanded
                // playlist arrives.
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share:
            {
                // build the currently playing track info string
                String title = "";
                // Share prefers the service's now-playing text plus the current item's link.
                // Without a current track it uses the selected row's label, and with neither it
                // names the screen.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, currentTitle);
                    }
                    if (audioService != null)
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null && item.hasLink())
                        {
                            String link = item.uri;
                            if (title.length() > 0)
                                title += " ";
                            title += link;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // use selected item
                    AudioItem item = playlist.getCurrentItem();
                    // buildTrackLabel already wraps the label in the listening_to text.
                    title = buildTrackLabel(item);
                }
                if (title.length() == 0)
                    title = getString(R.string.listening_to, ActivityNames.getName(this, classIndex));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list row is stored on every pause so restoreListScroll can return to it on the next
        // refresh.
        saveListScroll();
        configChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog. For details it fills the view from the
     * trackInfo fields; for the progress dialog it starts the lookup that fits pendingInfoItem:
     * remote for a live stream not known to fail, an asset file descriptor for a bundled asset,
     * and a stream read for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_DETAILS:
            {
                // Without showingTrackInfo, or before the view exists, the details dialog keeps
                // whatever it showed last.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTV = trackInfoView.findViewById(R.id.title_text);
                    if (titleTV != null)
                    {
                        // An empty title falls back to track_has_no_title, while the other fields
                        // hide instead.
                        titleTV.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    // Each optional field shows or hides three views together: heading, divider
                    // line and text.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // scroll the view to the stored y position

                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO:
            {
                if (pendingInfoItem != null)
                {
                    // cache the item
                    final AudioItem item = pendingInfoItem;
                    TrackInfoListener listener;
                    boolean done = false;

                    // A live stream whose URI equals lastBadHtml gets no request; the details open
                    // at once with TrackInfo.none().
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            listener = new TrackInfoListener()
                            {
                                @Override
                                public final void onTrackInfo(TrackInfo trackInfo)
                                {
                                    showTrackInfo(item, trackInfo);
                                }
                            };

                            // infoTask is kept so cancelling the progress dialog or destroying the
                            // activity can stop the lookup.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});

                            done = true;
                        }
                        if (!done)
                        {
                            showTrackInfo(item, TrackInfo.none());
                        }
                    }
                    else
                    {
                        listener = new TrackInfoListener()
                        {
                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo)
                            {
                                showTrackInfo(item, trackInfo);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            infoTask = assetTask;

                            try {
                                // may be in a playlist folder
                                String url = item.uri;
                                // Assets inside a playlist folder are opened as folder, slash,
                                // uri; example: folder birds and uri owl.mp3 open birds/owl.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    url = folder + '/' + url;
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leaves done false.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});

                                done = true;

                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }

                            // On failure the lookup state is cleared and the progress dialog is
                            // removed in a later main-thread step rather than inside this prepare
                            // call.
                            if (!done)
                            {
                                infoTask = null;
                                pendingInfoItem = null;
                                // hide progress dialog
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            Audio531265.this.removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Any item that is neither live nor an asset is read by
                            // StreamTrackInfoTask from its URI.
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // hide progress dialog - error
                    if (mainHandler != null)
                    {
                        // With no pending item, for example after a recreation where the lookup
                        // was lost, the progress dialog is removed right after it appears.
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                Audio531265.this.removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // determine the correct shuffle mode menu item

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the stored modes each time the menu is about to
        // open.
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // determine the correct repeat mode menu item

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context menu types. They map onto setAsRingtone types 1, 2 and
     * 4, because getRingtoneTypeName only accepts those. The item position comes from
     * pendingRingtonePosition. A denied or empty result does nothing, but the pending pair is still
     * cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // WRITE_EXTERNAL_STORAGE for ringtone
            {
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a denial.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtonePosition, 1);
                }
                break;
            }
            case 2: // WRITE_EXTERNAL_STORAGE for notification sound
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtonePosition, 2);
                }
                break;
            }
            case 3: // WRITE_EXTERNAL_STORAGE for alarm sound
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtonePosition, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, including those passed on to the superclass.
        pendingPermissionRequest = -1;
        pendingRingtonePosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning from the background with an expandable list refreshes ads and reloads
        // according to the manager's stored status: EXPANDED re-expands, SAVED loads with a
        // one-day limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Audio531265_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L); // 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the dialog, title and menu state that onCreate reads back under the same keys.
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the details dialog shows;
        // otherwise no TrackInfoScrollY is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers; onStop reverses
     * each step. Binding is asynchronous, so audioService may still be null when updateNowPlaying
     * runs at the end, and onServiceConnected calls it again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // get the preferred audio player type
        playerType = PodcastPreferences.getPlayerType(this);

        // starting the service with a binding will keep it around
        if (!serviceBound && !serviceBindRequested)
        {
            // Marked before bindService so a second onStart, or playTrackAt, does not bind again
            // while the first connection is pending.
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent serviceIntent = new Intent(
                    "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!audioCacheBound)
        {
            audioCacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // create action receiver for the service
        if (audioServiceReceiver == null)
        {
            // Receives player state, title, position, track and error broadcasts;
            // AudioServiceReceiver ignores all of them unless the service holds this list.
            IntentFilter filter = new IntentFilter(
                    "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // create action receiver for the ringtone service
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // create action receiver for playlist manager
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // save the current playlist, no need to unload
        if (playlistExpandable && !Audio531265_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        // Saves an expandable list unless the manager is already saving or expanding, then cancels
        // the cache sync before unbinding, since the task reads the cache service.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the service, also while the connection has not arrived or was lost
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioCacheBound || audioCacheBindRequested)
        {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
        }

        // destroy broadcast receiver
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // destroy broadcast receiver
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // destroy broadcast receiver
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // null views that will be re-inited in onStart
        titleView = null;
        // A null seekBar also ends the progress poll at its next run.
        seekBar = null;

        // The spinner is removed; an expansion that finishes while stopped is not received,
        // because the playlist receiver is already gone.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int dominantThemeColor)
    {
        // A vibrant colour other than -1 paints the controls' background; the dominant colour then
        // becomes the active tint through applyThemeColors.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(dominantThemeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId)
    {
        // Adds entries whose group is the action and whose item id is the track position, the
        // encoding onContextItemSelected decodes. An invalid position produces an empty menu.
        if (playlist != null && playlist.isValidIndex(itemId))
        {
            AudioItem item = playlist.getItem(itemId);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // track info (details dialog)
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on a device that reports a phone type; notification
            // and alarm need no phone.
            if (ringtoneAllowed && hasTelephony())
            {
                // add ringtone option
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                // add notification option
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                // add alarm option
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                // add share item
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio531265_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray((R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A row tap plays that row at once; negative ids, such as RecyclerView's -1 for no position,
     * are ignored.
     */
    @Override
    public void onItemClick(int itemId)
    {
        // track selected, start playing it now

        if (itemId < 0)
            return;

        playTrackAt(itemId);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds title, then artist, album and genre in parentheses, then the URI for items with a
     * link, and wraps the result in listening_to. Example: title Owl, no artist, album Dawn, genre
     * Nature gives Owl (Dawn, Nature). A blank title uses the URI alone with no details.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasGenre = item.genre != null && item.genre.length() > 0;
                // The brackets are added only when at least one detail exists, so a bare title
                // gets no empty parentheses.
                if (hasArtist || hasAlbum || hasGenre)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += item.artist;
                        if (hasAlbum)
                            title += ", " + item.album;
                        if (hasGenre)
                            title += ", " + item.genre;
                    }
                    else if (hasAlbum)
                    {
                        title += item.album;
                        if (hasGenre)
                            title += ", " + item.genre;
                    }
                    else if (hasGenre)
                    {
                        title += item.genre;
                    }
                    title += ')';
                }
                // The link is appended with a separating space.
                if (item.hasLink())
                {
                    // append the item's URL
                    if (title.length() > 0)
                        title += ' ';
                    title += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    title = item.uri;
                }
                else
                {
                    title = "";
                }
            }
        }
        // A null item or an empty URI still returns the formatted string, with an empty argument.
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Stores type and position, then either sets the sound at once when storage writing is
     * granted, shows a rationale before asking, or asks directly. The type is the request code, so
     * onRequestPermissionsResult knows which sound was meant; type 3 becomes setAsRingtone code 4.
     */
    private void ensureStoragePermission(int type /*1=ringtone, 2=notification, 3=alarm*/, int itemId /*item*/)
    {
        // cache the permission in case request is launched for result
        pendingPermissionRequest = type;
        pendingRingtonePosition = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Show an explanation to the user asynchronously. After the user
            // sees the explanation, try again to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is read from the field when OK is
                                        // pressed; it is the type stored above unless another
                                        // request has replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio531265.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // cancel
                                        pendingPermissionRequest = -1;
                                        pendingRingtonePosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // cancel
                                pendingPermissionRequest = -1;
                                pendingRingtonePosition = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // already have write storage permission
            switch (type)
            {
                case 1: // ringtone
                {
                    setAsRingtone(itemId, 1);
                    break;
                }
                case 2: // notification sound
                {
                    setAsRingtone(itemId, 2);
                    break;
                }
                case 3: // alarm sound
                {
                    setAsRingtone(itemId, 4);
                    break;
                }
                default:
                {
                    break;
                }
            }

            // clear the pending request vars
            pendingPermissionRequest = -1;
            // Cleared only on the already-granted path; on the request paths they stay set for the
            // permission callback.
            pendingRingtonePosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file with the given maximum age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver call
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxInterval)
    {
        Intent serviceIntent = new Intent(
                "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager.action.LOAD", null,
                this, Audio531265_PlaylistManager.class);
        serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531265_playlist.json");
        serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxInterval);
        startService(serviceIntent);
    }

    /**
     * Reached from a lookup task's listener, or directly for a stream known to fail. It clears the
     * lookup state at once and does the view work in a main-thread post: remove the progress
     * dialog, fill the fields, then show the details.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        // remove the get info progress, show the info
        infoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio531265.this.removeDialog(DIALOG_GET_TRACK_INFO);

                    // TrackInfo.none() is compared by identity, so only that shared instance means
                    // no data.
                    if (trackInfo != null && trackInfo != TrackInfo.none())
                    {
                        // lineEnd is the platform line separator; example: item Dawn Chorus and
                        // song title Owl give Dawn Chorus, a blank line, then Owl.
                        String lineEnd = System.getProperty("line.separator");
                        // live stream
                        trackInfoTitle =
                                trackInfo.getSongTitle().length() > 0 ?
                                        item.title + lineEnd +
                                                lineEnd + trackInfo.getSongTitle() :
                                        item.title;
                        // A streamStatus of 0 reads as offline, and any other value as online.
                        String status = getString(trackInfo.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // Status, current and unique listeners, peak, maximum and bitrate go on
                        // separate lines.
                        trackInfoShoutcast = status + lineEnd +
                                        getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners, trackInfo.uniqueListeners) + lineEnd +
                                        getString(R.string.metadata_peak_listeners,
                                                trackInfo.peakListeners) + lineEnd +
                                        getString(R.string.metadata_max_listeners,
                                                trackInfo.maxListeners) + lineEnd +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied, so their rows stay hidden; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // show the dialog
                    showingTrackInfo = true;
                    Audio531265.this.showDialog(DIALOG_TRACK_DETAILS);

                    // A live stream whose lookup gave no data is not asked again.
                    if (item.type.isLiveStream() && trackInfo == TrackInfo.none() && isNewHtml(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * Applies the mode to this list and to the service's list, updates the icon, stores it under
     * PLAYLIST_MODE and shows the message if there is one. When shuffling, the service copies this
     * list's order where the sizes fit, so both play the same order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Example: 12 items here and 12 in the service copy the order; 12 against 10 make
                // the service shuffle on its own. A service list with no items also takes the
                // copy.
                if (playlist != null && playlist.shuffleOrder != null &&
                        (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                {
                    // copy shuffle list
                    servicePlaylist.shuffleOrder =
                            new ArrayList<>(playlist.shuffleOrder);
                }
                else
                    // random shuffle is fine
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and anything else
            // restore the shuffle drawable tinted inactive.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // ONE_TRACK has its own drawable; OFF and ALL_TRACKS share the plain repeat drawable
            // and differ only by tint.
            switch (mode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Pushes the mode to the service and the local list, updates the icon and stores it under
        // REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // by back or outside touch goes to the cancel listener instead.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        int playState;

        // Pause shows and play hides only when the caller reports playing and the service holds
        // this list; every other case shows play.
        if (isPlaying && isCurrentPlaylistPlaying())
            playState = 1;
        else
            playState = 0;

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playState == 1) // Playing
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playState == 1) // Playing
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI except the one remembered as failing; null is never new, so a live
     * stream without a URI goes straight to an empty result.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    private void showRefreshAction()
    {
        // without a menu item yet, remember to show it when the menu is created
        boolean delayShow = false;
        // Without a menu item yet, the request is deferred through startProgressWhenReady; a
        // successful swap clears that request.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        else
            delayShow = true;

        startProgressWhenReady = delayShow;
    }

    /**
     * Always prompts first. OK opens the system write-settings screen with request 50, handled in
     * onActivityResult; cancel or dismissal clears the pending pair.
     */
    private void ensureWriteSettingsPermission(int type /*1=ringtone, 2=notification, 3=alarm*/,
                                               int itemId /*item*/)
    {
        // cache the permission in case request is launched for result
        pendingPermissionRequest = type;
        pendingRingtonePosition = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this app, so the settings screen opens on
                                // its own switch.
                                intent.setData(Uri.parse("package:com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // cancel
                                pendingPermissionRequest = -1;
                                pendingRingtonePosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // cancel
                        pendingPermissionRequest = -1;
                        pendingRingtonePosition = -1;
                    }
                });
    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar and syncs the mini player with the service. When the service holds
     * this list it sets maximum, position, times and title, starts the poll while playing and
     * wires seeking; otherwise it disables the bar, resets texts to 0:00 and no_track, stops
     * blinking and redraws the rows.
     */
    private void updateNowPlaying()
    {
        // find the seekbar
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    int total = audioService.getDuration();
                    int position;
                    String timeString;

                    seekBar.setMax(total);
                    // The service's title is taken only when no title view is cached, nothing was
                    // shown yet, or no_track still shows, so a message set by a broadcast is not
                    // overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    // The duration is read again for the total text; -1 shows 0:00.
                    total = audioService.getDuration();
                    timeString = total != -1 ? TimeFormatter.format(total) : "0:00";

                    setTotalTimeText(timeString);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser)
                    {
                        // Only user drags seek, and only while the service holds this list; the
                        // time text follows the thumb either way.
                        if (!fromUser || audioService == null)
                            return;

                        if (isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);

                        // update the time text indicator
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);

                // clear the timers and reset the status text
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // also update all graphics
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent(
                "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager.action.SAVE",
                null, this, Audio531265_PlaylistManager.class);
        intent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531265_playlist.json");
        // The list is placed in the manager's static slot before the SAVE request, which names the
        // JSON file, is started.
        Audio531265_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink()
    {
        if (blinkTimer != null)
        {
            BlinkTimer timer = blinkTimer;
            // The timer is scheduled only when not already running, so repeated Paused events do
            // not stack posts.
            if (!timer.running)
            {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    private void stopBlink()
    {
        // Skipped until the time view has been found; otherwise the timer stops and the time is
        // forced visible so it never stays hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text; later messages only replace its text.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the active tint from the toolbar theme's primary colour when given -1, or uses the
     * given colour, takes the inactive tint from the theme's secondary colour relative to it, then
     * tints every control. Shuffle and repeat start inactive until their update methods retint
     * them by mode.
     */
    private void applyThemeColors(int dominantReplacement)
    {
        // if dominant replacement is -1, use the toolbar theme
        // else use the replacement directly

        if (dominantReplacement == -1)
        {
            int parentThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is unset; activeColor then keeps its previous
            // value and inactiveColor ends equal to it.
            if (parentThemeId != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeAttributes(this, parentThemeId));
            }
        }
        else
        {
            activeColor = dominantReplacement;
        }

        inactiveColor = activeColor;

        int parentThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (parentThemeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeAttributes(this, parentThemeId),
                    activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    private void setAsRingtone(int itemId, int type/*1=ringtone,2=notification sound,4=alarm*/)
    {
        // Checks storage, a valid row, that it is not a live stream, and a phone for ringtones,
        // then hands item, folder and type to SetRingtoneService. Each failure shows a toast, most
        // naming the sound type.
        if (!isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds work without telephony; only type 1 needs a phone.
                if (hasTelephony() || type != 1)
                {
                    // use the intent service
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
                            item);
                    serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(serviceIntent);
                }
                else
                {
                    // phone only for ringtone
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Mode settings live in a named preferences file, while the scroll row and player state go to
     * this activity's own preferences.
     */
    private SharedPreferences getPrefs()
    {
        String prefsName = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the index locally and, if the adapter has an item there and the service is known,
     * gives the service this list and a PLAY intent with the index. Without an adapter nothing
     * plays; if the connection has dropped it binds again and onServiceConnected refreshes the
     * display.
     */
    private void playTrackAt(int itemId)
    {
        if (playlist != null)
            playlist.setCurrentIndex(itemId);

        TrackListAdapter adapter =
                (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemId) : null;

        if (item != null)
        {
            // play track
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPendingAutoPlay(false);
                Intent serviceIntent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                        itemId);
                startService(serviceIntent);
                // Nulling titleView lets the next updateNowPlaying take the service's title.
                titleView = null;

                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                }
                else updateNowPlaying();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns the same key, audio_event.
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a background expansion: a template playlist goes into the manager's static slot, and
     * the request names the four track arrays, the JSON file and save-after-expanding. The spinner
     * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent(
                "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio531265_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.id = "Audio531265/playlist_0";

        // set update, shuffle and repeat modes

        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        // set the class name

        expander.className = getClass().getName();

        Audio531265_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio531265_track_files);
        serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio531265_track_titles);
        serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio531265_track_descriptions);
        serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio531265_track_types);
        serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531265_playlist.json");
        // Because the manager saves after expanding, the expanded branch of the receiver does not
        // save the list itself.
        serviceIntent.putExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);

        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // refresh the playlist view

        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once with this activity as all three listeners; later calls
            // only swap its playlist.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restores the row saved by saveListScroll each time the list content is set.
        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // isCurrent means the service holds this list; a pause of this list is left alone,
                // while a pause of another list lets the new track start.
                boolean isCurrent = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isCurrent // paused by another playlist
                        )
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoStartPending = false;
            }
            else if (autoStartPending)
            {
                boolean isCurrent = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isCurrent // paused by another playlist
                        )
                    playTrackAt(0);
                autoStartPending = false;
            }
        }
    }

    /**
     * Prefers the stored preference; playlist, service and SEQUENTIAL are fallbacks only when
     * getPrefs returns null, because loadShuffleMode otherwise supplies its default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: stored value, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    private void restoreListScroll()
    {
        // restore scroll index
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The top row is used when no index was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListScroll()
    {
        // save the scroll index
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, and 0 is stored in that case; the list's player
            // state and current index are saved beside it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list isSame matches with this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Linear scan; example: package p and entries A and Audio531265 give 1 for p.Audio531265, and
     * -1 when no entry matches.
     */
    private int getClassIndex(Class cls, String[] classNames)
    {
        String clsName = cls.getName();
        String appName = getPackageName() + ".";

        int index, length = classNames.length;

        for (index = 0; index < length; index++)
        {
            if (clsName.equals(appName + classNames[index]))
                break;
        }

        return index == length ? -1 : index;
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise a device without a phone
     * type reports false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (tm != null)
        {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Before Android 6.0 this permission is granted at install, so it reports true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else return true;
    }

    /**
     * Only a mounted writable volume counts; MEDIA_MOUNTED_READ_ONLY does not.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts only the setAsRingtone codes 1, 2 and 4; any other value throws.
     */
    private String getRingtoneTypeName(int type /*1=ringtone,2=notification,4=alarm*/)
    {
        int id;
        switch (type)
        {
            case 1:
            {
                id = R.string.ringtone;
                break;
            }
            case 2:
            {
                id = R.string.notification_sound;
                break;
            }
            case 4:
            {
                id = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState still has it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded list to the service while keeping the playing track. When the
        // service's list differs field by field from this screen's list but isSame matches the new
        // one, the new list's index is moved to the service's current item, found first by
        // equality, then by URI ignoring case.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.initialize();

                // same playlist
                Playlist current = playlist;
                boolean isEqual = true;
                // Two references to one object count as equal at once; otherwise ten identity
                // fields are compared one by one.
                if (current != servicePlaylist)
                {
                    // check identity fields
                    if (current instanceof Playlist)
                    {
                        Playlist left = servicePlaylist;
                        Playlist right = current;

                        isEqual =
                                ObjectUtils.equal(left.updateMode, right.updateMode) &&
                                ObjectUtils.equal(left.id, right.id) &&
                                ObjectUtils.equal(left.name, right.name) &&
                                ObjectUtils.equal(left.folder, right.folder) &&
                                ObjectUtils.equal(left.shuffleMode, right.shuffleMode) &&
                                ObjectUtils.equal(left.title, right.title) &&
                                ObjectUtils.equal(left.repeatMode, right.repeatMode) &&
                                ObjectUtils.equal(left.className, right.className) &&
                                ObjectUtils.equal(left.items, right.items) &&
                                ObjectUtils.equal(left.shuffleOrder, right.shuffleOrder);
                    }
                    else
                    {
                        isEqual = false;
                    }
                }
                if (!isEqual)
                {
                    // A service holding a different list keeps it untouched; this return also
                    // skips the setPlaylist below.
                    if (!servicePlaylist.isSame(newPlaylist))
                        return;

                    // make the currently playing item the current item in the new list
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted when it points at the item the service
                    // reports as current; otherwise that item is searched for in the new list.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // search for a matching item first
                            index = newPlaylist.items != null ?
                                    newPlaylist.items.indexOf(item) : -1;

                            if (index == -1)
                            {
                                // find the URI of the current item in the target list
                                String url = item.uri;
                                if (newPlaylist.items != null && url != null)
                                {
                                    int sz = newPlaylist.items.size();
                                    for (int i = 0; i < sz; i++)
                                    {
                                        // Example: the service plays a URI that differs only in
                                        // letter case from entry 4 of the new list, so index 4 is
                                        // chosen.
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found stays -1 and the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        // force new track index
                        newPlaylist.setCurrentIndex(index);
                }

                // copy the current player state
                newPlaylist.playerState = audioService.getState();
            }

            // replace player playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with files on storage
     * and with what the player is doing. It returns whether anything changed, so onPostExecute
     * redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads it at once on the worker thread.
         */
        Audio531265 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean listUpdated = false;

            // With no list or no cache the pass reports no change.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                return listUpdated;
            }

            String state = Environment.getExternalStorageState();
            boolean sdCardAvailable = false;
            // Read-only media still counts, since the checks below only test that files exist.
            if (Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            {
                // We can read the media
                sdCardAvailable = true;
            }

            boolean cacheEnabled = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
                // update the cache status from the current playback status

                AudioItem playingItem;
                // playing means the service holds this list; otherwise AudioItem.empty() is used
                // as the playing item and no row matches it.
                boolean playing = activity.playlist.isSame(activity.audioService.getPlaylist());
                if (playing)
                    playingItem = activity.audioService.getCurrentItem();
                else
                    playingItem = AudioItem.empty();

                int size = activity.playlist.size();
                for (int index = 0; index < size && !isCancelled(); index++)
                {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null)
                    {
                        boolean sameItem;

                        String uriString = item.uri;

                        // compare the playing item to the current item
                        if (item.uri != null &&
                                playingItem != null && playingItem.uri != null)
                        {
                            // Items match by file name, ignoring case and the rest of the URI;
                            // example: two URIs ending in owl.mp3 count as the same track.
                            String fileName = AudioItem.getFileName(item.uri);
                            sameItem = fileName.equalsIgnoreCase(AudioItem.getFileName(playingItem.uri));
                        }
                        else
                            sameItem = false;

                        if (activity.audioCacheService.hasItem(uriString))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                            // 1. if this is a file cache item, make sure the file exists
                            if (cacheItem.isFile)
                            {
                                // A file entry is dropped when storage is unavailable, it has no
                                // file name, or its file does not exist.
                                boolean fileFound = false;
                                if (sdCardAvailable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                {
                                    // make sure the file exists
                                    String path = activity.audioCacheService.getItemPath(uriString);
                                    File file = new File(path);
                                    if (file != null && file.exists())
                                    {
                                        fileFound = true;
                                    }
                                }
                                if (!fileFound)
                                {
                                    // remove the cache item, file is not available
                                    activity.audioCacheService.removeItem(uriString, false);
                                    listUpdated = true;
                                }

                            }
                            // 2. if this is a downloaded item, make sure the file exists,
                            //    otherwise reset the status
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // For a downloaded entry, an existing file leads to removeItem
                                // with true, and a missing one resets the status to NONE; either
                                // way the list counts as changed.
                                boolean fileFound = false;
                                if (sdCardAvailable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                {
                                    // make sure the file exists
                                    String path = activity.audioCacheService.getItemPath(uriString);
                                    File file = new File(path);
                                    if (file != null && file.exists())
                                    {
                                        fileFound = true;
                                    }
                                }
                                if (fileFound)
                                {
                                    activity.audioCacheService.removeItem(uriString, true);
                                }
                                else
                                {
                                    // downloaded file not found, reset the status
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.Status.NONE);
                                }
                                listUpdated = true;
                            }

                            CacheItem.Status status = cacheItem.status;

                            // 3. if auto-download is on and this item is QUEUED, download the item
                            // 4. if the item was streamed/playing and the player is not playing this item right now,
                            //    set the item to STOPPED
                            if (cacheEnabled && status == CacheItem.Status.QUEUED)
                            {
                                // Queued entries are downloaded only when auto-download is on and
                                // the item is a downloadable, non-live track.
                                if (item.isDownloadable())
                                {
                                    if (!item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                            }
                            else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                            {
                                // A PLAYING or STREAMING mark on any track the player is not on
                                // becomes STOPPED.
                                if (!playing || !sameItem)
                                {
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.Status.STOPPED);
                                    listUpdated = true;
                                }
                            }
                        }

                        // 5. if this item is the playing item, update its status
                        if (playing && sameItem)
                        {
                            // The playing track becomes STREAMING or PLAYING while audio runs,
                            // PAUSED when paused; a stopped player changes nothing here.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.Status.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.Status.PLAYING);
                                listUpdated = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(uriString, CacheItem.Status.PAUSED);
                                listUpdated = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // player is not running, only check the cached files
                int size = activity.playlist.size();
                // With no player known only the file checks run; playback marks are left as they
                // are.
                for (int index = 0; index < size && !isCancelled(); index++)
                {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null)
                    {
                        String uriString = item.uri;

                        if (activity.audioCacheService.hasItem(uriString))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                            // 1. if this is a file cache item, make sure the file exists
                            if (cacheItem.isFile)
                            {
                                boolean fileFound = false;
                                if (sdCardAvailable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                {
                                    // make sure the file exists
                                    String path = activity.audioCacheService.getItemPath(uriString);
                                    File file = new File(path);
                                    if (file != null && file.exists())
                                    {
                                        fileFound = true;
                                    }
                                }
                                if (!fileFound)
                                {
                                    // remove the cache item, file is not available
                                    activity.audioCacheService.removeItem(uriString, false);
                                    listUpdated = true;
                                }

                            }
                            // 2. if this is a downloaded item, make sure the file exists,
                            //    otherwise reset the status
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                boolean fileFound = false;
                                if (sdCardAvailable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                {
                                    // make sure the file exists
                                    String path = activity.audioCacheService.getItemPath(uriString);
                                    File file = new File(path);
                                    if (file != null && file.exists())
                                    {
                                        fileFound = true;
                                    }
                                }
                                if (fileFound)
                                {
                                    activity.audioCacheService.removeItem(uriString, true);
                                }
                                else
                                {
                                    // downloaded file not found, reset the status
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.Status.NONE);
                                }
                                listUpdated = true;
                            }
                        }
                    }
                }
            }

            return listUpdated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object x)
        {
            // doInBackground returns a Boolean through the raw AsyncTask type, so this cast holds.
            Boolean result = (Boolean)x;
            // A cancelled task or a pass with no change leaves the rows as they are.
            if (!isCancelled())
            {
                if (result)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // refresh all views
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this list, so playback started from
     * another screen does not change this mini player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts that arrive before the service connects are dropped as well, since
            // audioService is then null.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action))
            {
                String state =
                        intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                intent.getIntExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.State playState = AudioService.State.valueOf(state);
                switch (playState)
                {
                    // Preparing shows the new title and the pause button and zeroes the time
                    // before audio starts.
                    case Preparing:
                    {
                        // show the new track title
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);
                        stopBlink();

                        // On stop a real title is blanked, while the no_track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing:
                    {
                        // updateNowPlaying restarts the progress poll, which ended when playback
                        // paused.
                        updateNowPlaying(); // updates time
                        updatePlayPauseVisibility(true);
                        stopBlink();

                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseVisibility(false);
                        // Paused starts the time blink that Preparing, Stopped and Playing each
                        // stop.
                        startBlink();

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // update all graphics
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so their play marks follow the service.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action))
            {
                int position;
                // Position broadcasts are ignored while there is no seek bar, such as after onStop
                // nulls it.
                if (seekBar != null)
                {
                    position =
                            intent.getIntExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra(
                        "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track. While the service is stopped, a non-empty title
                // is shown only over nothing or no_track and otherwise becomes empty, matching the
                // Stopped case.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                    {
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
                            title = "";
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action))
            {
                final String message =
                        intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                // An error message takes the title area until the next title change.
                if (message != null)
                {
                    // show the message in the track title area
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded list replaces this screen's
     * list, takes the stored modes, is synced into the service and shown; a load that gave no list
     * falls back to expansion; an expansion error removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                boolean keepPlaying = true;
                // Decided before the swap: true when the service has no list or one isSame matches
                // with the old screen list; false with no service or another list.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist))
                {
                    keepPlaying = false;
                }

                // The stored modes are applied to the new list, replacing whatever modes it
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio531265_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the list to the service; the
                    // keepPlaying step below sets it again with a zero start position.
                    syncServicePlaylist(playlist);

                    // force this playlist into the adapter
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is written straight back to its file under the current modes.
                    savePlaylistFile();

                    if (keepPlaying)
                    {
                        // set player playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateNowPlaying();

                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.State.Paused)
                            startBlink();
                    }
                }
            }
            else if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // A load that produced no list falls back to rebuilding it from resources through
                // the manager.
                expandPlaylist();
            }
            else if ("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean keepPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist))
                {
                    keepPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio531265_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // force this playlist into the adapter
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (keepPlaying)
                    {
                        // set player playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is removed even when no new list was available.
                hideRefreshAction();
            }
            else if (!"com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531265.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // This branch runs only for the ERROR action; SAVED and any other action do
                // nothing in this receiver.
                final String status =
                        intent.getStringExtra("com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only ERROR_EXPANDING has an effect; valueOf throws on a status text that is
                    // not a PlaylistStatus name.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

}
