/*
 * Plays a playlist's tracks through a MediaPlayer and reports what it does to the screen through
 * local broadcasts. Commands arrive as action intents in onStartCommand and go to handlePlay,
 * pause, stop, previous or next. A PLAY for a playlist the service does not hold fires the
 * intent's load PendingIntent and records the wanted track; the playlist manager's static
 * callbacks hand the loaded playlist to the main thread, where takeAwaitedPlaylist plays it. Each
 * track gets a fresh player: startTrack opens the source, prepareAsync runs, onPrepared starts it,
 * and onCompletion advances through Playlist.next. Every state change goes through setState, which
 * mirrors it into the playlist's playerState field and broadcasts it.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * The player service. It holds the playlist handed over by the screen, plays its current track
 * through a MediaPlayer, advances by the playlist's repeat and shuffle rules when a track ends,
 * and reports its state to the screen through local broadcasts. While a track plays it runs in
 * the foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Stopped is the starting state and the state after stop(); Preparing counts as playing for
     * isPlaying() and isStreaming().
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * The action, broadcast and extra names below are all built on this prefix.
     */
    private static final String PREFIX = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    /**
     * Each of these is sent only through LocalBroadcastManager, so receivers must be registered
     * with it, not with the context.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * TRACK_INDEX, PLAYLIST_ID, TITLE and PLAYLIST_LOAD_INTENT are read from PLAY intents;
     * PLAYER_TYPE is read from any command and echoed in state broadcasts; the remaining extras
     * are written into broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The cache the screen registers with AudioCacheService; downloaded tracks play from it. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The channel id is used both when creating the channel and when building the notification;
     * the one NOTIFICATION_ID is shared by startForeground, notify and cancel, so each call
     * replaces or removes the same notification.
     */
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist manager's static callbacks, which come from its worker
     * thread and are handed to the main thread.
     */
    private static volatile WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /** Milliseconds to start the next prepared track at; used once, then reset to 0. */
    public int startPosition;

    /**
     * Bound to the main looper, so playlists delivered from the manager's worker thread are
     * handled on the same thread as commands and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Replaced for every track; the player callbacks compare their argument against this field and
     * ignore callbacks from a player that has already been replaced.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set to true only by openSource when it falls back to the uri; startTrack and stop reset it.
     */
    private boolean streaming;
    /**
     * Set by a pause that arrives while preparing; onPrepared consumes it and leaves the track
     * paused instead of starting it.
     */
    private boolean pauseWhenPrepared;
    /**
     * Tracks whether startForeground was called, so stopForeground runs only after it.
     */
    private boolean foreground;
    /**
     * Stays 0 until a command carries PLAYER_TYPE; the last value given is kept and sent with
     * every state broadcast.
     */
    private int playerType;
    /**
     * Used only when no playlist is held or the playlist's own repeat mode is null.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    // download-then-play: the playlist and track waited for
    private boolean pendingAutoPlay;
    /**
     * Filled by handlePlay for a playlist that still has to load; -1 marks no index.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    /** Called by the playlist manager once it has loaded a playlist file. */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        // Loaded and expanded playlists are treated alike; either one can satisfy a waiting PLAY.
        deliverPlaylist(playlist);
    }

    /** Called by the playlist manager once it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        deliverPlaylist(playlist);
    }

    /**
     * When no service is running, or loaded is null, the playlist is dropped without being queued.
     */
    private static void deliverPlaylist(final Playlist loaded)
    {
        // Returns null once onDestroy has cleared the reference or the service has been collected.
        final AudioService service = running.get();
        if (service == null || loaded == null)
            return;
        service.handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // A playlist that no PLAY is waiting for, or one with a different id, is ignored
                // there.
                service.takeAwaitedPlaylist(loaded);
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Makes this instance reachable from the static callbacks until onDestroy clears it.
        running = new WeakReference<AudioService>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The channel has low importance and
        // no badge, lights or vibration, so the playback notification stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        // Drops deliveries already posted, so takeAwaitedPlaylist never runs on a destroyed
        // service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }
        // Cleared only when the reference still points here, so a newer instance that registered
        // itself stays reachable.
        if (running.get() == this)
            running = new WeakReference<AudioService>(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A bound client reaches this service through the binder's weak reference.
        return new CacheBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or one with no action does nothing; START_NOT_STICKY keeps the system from
        // recreating the service after it has been killed.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;

        // Taken before dispatch, so the state broadcasts this command causes carry the new value.
        // Actions with no branch below, ACTION_START among them, only update this value.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE))
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

        if (ACTION_PLAY.equals(action))
            handlePlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREV.equals(action))
            previous();
        else if (ACTION_NEXT.equals(action))
            next();
        return START_NOT_STICKY;
    }

    /**
     * These getters let clients build command intents from the service's own action names.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public State getState()
    {
        return state;
    }

    /** True while a track plays or is being prepared to play. */
    public boolean isPlaying()
    {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    /** True while a live stream or a remote uri (not an asset, not a cached file) plays. */
    public boolean isStreaming()
    {
        return isPlaying() && streaming;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        // The new playlist immediately reflects the current player state, the same way setState
        // keeps it in step afterwards.
        this.playlist = playlist;
        if (playlist != null)
            playlist.playerState = state;
    }

    /** false drops a wait for a playlist to load; true keeps one set up by a PLAY intent. */
    public void setPendingAutoPlay(boolean pending)
    {
        pendingAutoPlay = pending;
        if (!pending)
        {
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            pendingTitle = null;
        }
    }

    public boolean hasCurrentTrack()
    {
        return currentItem != null;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** The current track's title, or the no_track text. */
    public String getNowPlayingText()
    {
        if (currentItem == null)
            return getString(R.string.no_track);
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Milliseconds into the current track, or -1 when no track is prepared. */
    public int getCurrentPosition()
    {
        if (player != null && (state == State.Playing || state == State.Paused))
            return player.getCurrentPosition();
        return -1;
    }

    /** Length of the current track in milliseconds, or -1 when unknown. */
    public int getDuration()
    {
        if (player != null && (state == State.Playing || state == State.Paused))
        {
            int duration = player.getDuration();
            // A duration of 0 or less, which a live stream can report, is returned as unknown
            // (-1).
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    /** Moves within the current track; before it is prepared, sets where it will start. */
    public void seekTo(int ms)
    {
        // Seeking is applied only to a prepared player, which Playing or Paused means here, and
        // only then is the position broadcast. While Preparing the value is stored and applied in
        // onPrepared; while Stopped the call is ignored.
        if (player != null && (state == State.Playing || state == State.Paused))
        {
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
        else if (state == State.Preparing)
            startPosition = ms;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // Falls back to SEQUENTIAL when there is no playlist or no mode is set.
        if (playlist != null && playlist.shuffleMode != null)
            return playlist.shuffleMode;
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // The playlist's own mode takes precedence over the field kept in the service.
        if (playlist != null && playlist.repeatMode != null)
            return playlist.repeatMode;
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Stored in both places, so the mode survives while no playlist is held and is carried
        // over when setRepeatMode is called again.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    // commands

    /**
     * Plays TRACK_INDEX of the held playlist. A PLAY naming another playlist (PLAYLIST_ID) sends
     * its PLAYLIST_LOAD_INTENT and waits for the loaded playlist. PLAY for the paused current track
     * resumes it.
     */
    private void handlePlay(Intent intent)
    {
        // -1 when the intent has no index; it is resolved below or in takeAwaitedPlaylist.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // This branch is taken only when a playlist id is given and it differs from the held
        // playlist's id, or no playlist is held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null)
            {
                sendError(getString(R.string.error_no_playlist));
                return;
            }
            // true leaves the fields in place, so they are overwritten next; a newer PLAY
            // therefore replaces any earlier wait.
            setPendingAutoPlay(true);
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            try
            {
                // The result comes back later through onPlaylistLoaded or onPlaylistExpanded;
                // until then nothing plays.
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // The wait is cleared, so a playlist that arrives later does not start playing.
                setPendingAutoPlay(false);
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }

        // A PLAY for the held playlist cancels any earlier wait, so a playlist that loads late
        // cannot override this choice.
        setPendingAutoPlay(false);
        if (playlist == null)
        {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // With no index given, the playlist's current index is used, for example 3 gives 3; with
        // no current index (-1) the first track, 0, is played.
        if (index < 0)
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;

        // Resuming requires all four conditions: paused, a live player, the same index and the
        // same track by uri and type. Otherwise the track is opened again from the start.
        if (state == State.Paused && player != null && playlist.isCurrentIndex(index)
                && AudioItem.isSame(currentItem, playlist.getItem(index)))
        {
            resume();
            return;
        }
        playIndex(index);
    }

    /** Takes the playlist a PLAY intent waits for and plays the waiting track. */
    private void takeAwaitedPlaylist(Playlist loaded)
    {
        // Also false after a later PLAY for the held playlist cleared the wait.
        if (!pendingAutoPlay || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id))
            return;

        // Copied before setPendingAutoPlay(false) clears the fields.
        int index = pendingTrackIndex;
        String title = pendingTitle;
        setPendingAutoPlay(false);
        setPlaylist(loaded);

        // the saved file may order the tracks differently: the title decides
        AudioItem item = loaded.getItem(index);
        // For example, a waited index 2 titled "Rain" that sits at 5 in the loaded file plays
        // index 5. When no title matches, the index stays as it was and playIndex stops if that
        // index is invalid.
        if (title != null && (item == null || !title.equals(item.title)))
        {
            for (int i = 0; i < loaded.size(); i++)
            {
                AudioItem other = loaded.getItem(i);
                if (other != null && title.equals(other.title))
                {
                    index = i;
                    break;
                }
            }
        }
        playIndex(index);
    }

    private void playIndex(int index)
    {
        // An invalid index stops playback and the whole service rather than keeping the old track.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void pause()
    {
        // Pause while Preparing is deferred to onPrepared; pause while Paused or Stopped does
        // nothing.
        if (state == State.Playing && player != null)
        {
            player.pause();
            setState(State.Paused);
            updateNotification();
        }
        else if (state == State.Preparing)
            pauseWhenPrepared = true;
    }

    private void resume()
    {
        // Callers must have checked that the player exists and is paused, as handlePlay does.
        player.start();
        setState(State.Playing);
        updateNotification();
    }

    private void previous()
    {
        if (playlist == null)
            return;
        // When playlist.previous() returns false and a track is loaded, the current index is
        // replayed from the start; with no track, nothing happens.
        if (playlist.previous())
            startTrack();
        else if (currentItem != null)
            playIndex(playlist.getCurrentIndex());
    }

    private void next()
    {
        if (playlist == null)
            return;
        // MANUAL tells the playlist that the user skipped, as opposed to the AUTOMATIC advance in
        // onCompletion; when it returns false, playback stops.
        if (playlist.next(Playlist.AdvanceType.MANUAL))
            startTrack();
        else
            stop();
    }

    /** Ends playback: releases the player, drops the current track and the notification. */
    private void stop()
    {
        releasePlayer();
        pauseWhenPrepared = false;
        // The text is broadcast only if a track was shown, so repeated stops do not resend empty
        // text.
        boolean hadTrack = currentItem != null;
        currentItem = null;
        streaming = false;
        setState(State.Stopped);
        if (hadTrack)
            sendNowPlayingText();
        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }
        if (notificationManager != null)
            notificationManager.cancel(NOTIFICATION_ID);
        // Ends the service, so the next command starts a new instance through onCreate.
        stopSelf();
    }

    // playback

    /** Opens the playlist's current track and prepares it; playback starts once prepared. */
    private void startTrack()
    {
        // The old player is released first, so there is never more than one player.
        releasePlayer();
        pauseWhenPrepared = false;
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null)
        {
            stop();
            return;
        }
        // Set before opening the source, so failTrack and onError can name this track.
        currentItem = item;
        streaming = false;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            // May set streaming to true when the track is neither an asset nor a cached file.
            openSource(player, item);
        }
        catch (Exception e)
        {
            // a missing asset, an unreadable file or a source the player cannot take
            failTrack(item);
            return;
        }

        // Broadcast order is state, then title, then track change; prepareAsync returns at once
        // and onPrepared or onError follow later.
        setState(State.Preparing);
        sendNowPlayingText();
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        player.prepareAsync();
    }

    /**
     * An asset plays from the app's assets (under the playlist's folder when one is set), a
     * downloaded item from its cached file, anything else from its uri.
     */
    private void openSource(MediaPlayer mediaPlayer, AudioItem item) throws Exception
    {
        if (item.isAsset())
        {
            // For example, uri "rain.mp3" with folder "birds" opens the asset "birds/rain.mp3";
            // with no folder, "rain.mp3" is opened.
            String name = item.uri;
            String folder = playlist.folder;
            if (folder != null && !"".equals(folder))
                name = folder + '/' + name;
            AssetFileDescriptor afd = getAssets().openFd(name);
            try
            {
                // The AssetFileDescriptor overload exists only from Android N on; older versions
                // pass the descriptor with its offset and length, since the asset sits inside the
                // package file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    mediaPlayer.setDataSource(afd);
                else
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally
            {
                // Closed in finally whether or not setDataSource threw.
                afd.close();
            }
            return;
        }

        // A cached copy is used only if the cache lists the uri and its file still exists on disk;
        // otherwise the uri is streamed.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && item.uri != null && cache.isCached(item.uri))
        {
            String path = cache.getPath(item.uri);
            if (path != null && new File(path).exists())
            {
                mediaPlayer.setDataSource(path);
                return;
            }
        }

        streaming = true;
        mediaPlayer.setDataSource(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Callbacks from a replaced player are ignored.
        if (mediaPlayer != player)
            return;
        // Applied once, then reset, so the next track starts from 0.
        if (startPosition > 0)
        {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        // The prepared player is left unstarted and the state set to Paused, so a later PLAY of
        // this track goes through resume().
        if (pauseWhenPrepared)
        {
            pauseWhenPrepared = false;
            setState(State.Paused);
            updateNotification();
            return;
        }
        mediaPlayer.start();
        setState(State.Playing);
        updateNotification();
    }

    /** A finished track advances by the playlist's rules; with none left, playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // Callbacks from a replaced player are ignored.
        if (mediaPlayer != player)
            return;
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC))
            startTrack();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        if (mediaPlayer != player)
            return true;
        failTrack(currentItem);
        return true;
    }

    /** Reports that a track cannot be played and stops. */
    private void failTrack(AudioItem item)
    {
        // Uses the title, falls back to the uri when the title is empty, and uses "" when there is
        // no item.
        String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Stopping first means the error broadcast arrives after the Stopped state broadcast.
        stop();
        sendError(getString(R.string.error_unable_to_play, name));
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            // Listeners are cleared before release, so nothing from the old player reaches this
            // service.
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.release();
            player = null;
        }
    }

    // reporting

    private void setState(State newState)
    {
        // Broadcasts on every call, even when the state has not changed.
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    /** Sends the current title; empty text when there is no track, which the screen shows as no_track. */
    private void sendNowPlayingText()
    {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // An empty string, rather than getNowPlayingText(), is sent when no track is loaded.
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem != null ? getNowPlayingText() : "");
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message)
    {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        // Every broadcast carries this category, so a receiver's filter must list it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Playing runs in the foreground with the notification; paused keeps the notification only. */
    private void updateNotification()
    {
        // Playing calls startForeground each time, which also refreshes the notification. Paused
        // leaves the foreground but keeps the notification visible and replaces it. Preparing and
        // Stopped change nothing here.
        if (state == State.Playing)
        {
            startForeground(NOTIFICATION_ID, buildNotification());
            foreground = true;
        }
        else if (state == State.Paused)
        {
            if (foreground)
            {
                stopForeground(false);
                foreground = false;
            }
            if (notificationManager != null)
                notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /** Its tap opens the playlist's screen, marked as coming from the notification. */
    private Notification buildNotification()
    {
        Intent open;
        // The tap target is the playlist's screen class when one is named, otherwise the app's
        // launch intent, and an empty intent when neither exists.
        if (playlist != null && playlist.className != null && playlist.className.length() > 0)
            open = new Intent().setClassName(this, playlist.className);
        else
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open == null)
            open = new Intent();
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // UPDATE_CURRENT with the fixed request code 0 makes the newest extras replace earlier
        // ones; FLAG_IMMUTABLE is added only from Android M on.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, flags);

        // The notification shows the track as its title and the playlist title as its text; it is
        // ongoing only while playing, so a paused notification can be swiped away.
        String text = playlist != null && playlist.title != null ? playlist.title : "";
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setContentText(text)
                .setSmallIcon(state == State.Playing ? R.drawable.ic_play : R.drawable.ic_pause)
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(state == State.Playing)
                .setShowWhen(false)
                .build();
    }
}
