/*
 * Exercises the playback service through the same paths the sound list uses: row taps, mini player
 * buttons, the seek bar, context menu groups, the options menu stop, and play intents sent to the
 * service. Each test starts from launch(), whose fresh start leaves the first row playing. Every
 * helper acts on the screen and then pumps the host, so the service's state, position and the mini
 * player text can be read right after. Looper time, moved forward by run(ms), drives playback
 * progress and completions. The rows are Robin, Sparrow and Owl in that order, and the completion
 * tests rely on Robin ending within 1100 ms and the others within 2000 ms.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player service as the sound list drives it: tap, mini player controls, modes, errors, notification. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Set afresh before every test; screen is reassigned when a test opens the screen again, while
     * service keeps the instance first looked up.
     */
    private AppHost host;
    private Audio531265 screen;
    private AudioService service;

    /**
     * A null intent stands for an open from the launcher, whose fresh start begins playing row 0,
     * the starting point several tests assume.
     */
    @Before
    public void launch()
    {
        host = new AppHost();
        screen = host.launch(null).get();
        service = host.service(AudioService.class);
    }

    private void tapRow(int position)
    {
        // findViewHolderForAdapterPosition finds only rows that are laid out, which holds for the
        // three rows shown here.
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.pump();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /** Lets the player run for this long, as a device's clock would. */
    private void run(long ms)
    {
        // Moves the main looper clock forward by ms and runs what falls due in that span, so
        // playback position grows and any completion inside it takes place.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        host.pump();
    }

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private String playing()
    {
        // Null when the service holds no track, so a stopped, emptied player can be checked with
        // assertNull rather than by reading a missing item.
        return service.hasCurrentTrack() ? service.getCurrentItem().title : null;
    }

    @Test
    public void launchPlaysFirstRowAndTappedRowPlaysInMiniPlayer()
    {
        assertEquals("the screen's fresh start plays the first row", "Robin", playing());
        assertEquals(AudioService.State.Playing, service.getState());

        tapRow(1);
        assertEquals("Sparrow", playing());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Sparrow", text(R.id.track_title));
        // Sparrow's total shows as 0:02 in m:ss, and a freshly started track shows 0:00.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));

        // After 1000 ms of looper time the position is at least 1000 and the display moves to
        // 0:01.
        run(1000);
        assertTrue(service.getCurrentPosition() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        // opened again from the launcher while Sparrow plays: it plays on
        screen = host.launch(null).get();
        // The relaunch must neither restart nor switch the track: position stays at or past 1000
        // ms, so the fresh-start autoplay does not apply to a screen opened while something plays.
        assertEquals("Sparrow", playing());
        assertTrue(service.getCurrentPosition() >= 1000);
    }

    @Test
    public void miniPlayerControlsActOnService()
    {
        tapRow(1);
        run(500);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        // Read right after the pause, so a further second of looper time can be checked to leave
        // it unchanged.
        int pausedAt = service.getCurrentPosition();
        run(1000);
        assertEquals("paused time stands still", pausedAt, service.getCurrentPosition());

        click(R.id.play);
        assertEquals("play resumes the paused track", "Sparrow", playing());
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue("not from the start", service.getCurrentPosition() >= pausedAt);

        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 1500 ms then shows as
        // 0:01, so the display drops the part-second instead of rounding up.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.pump();
        assertTrue(service.getCurrentPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));

        // From Sparrow, next gives Owl, two prevs step back through Sparrow to Robin, and a third
        // prev on row 0 replays Robin instead of wrapping or stopping.
        click(R.id.next);
        assertEquals("Owl", playing());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Robin", playing());
        click(R.id.prev);
        assertEquals("prev on the first row replays it", "Robin", playing());
        assertEquals(AudioService.State.Playing, service.getState());

        // Stop comes from the options menu; afterwards the service holds no track, reports
        // position -1, and the title falls back to the no_track string.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertFalse(service.hasCurrentTrack());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void contextGroupsPlayPauseAndStopActOnTheCurrentRowOnly()
    {
        // As the asserts here expect, group 14 starts the given row, 16 pauses, 15 resumes and 17
        // stops; 16 aimed at row 2 while row 1 plays leaves playback running.
        context(14, 1);
        assertEquals("Sparrow", playing());
        context(16, 2);
        assertEquals("another row's pause is ignored", AudioService.State.Playing, service.getState());
        context(16, 1);
        assertEquals(AudioService.State.Paused, service.getState());
        context(15, 1);
        assertEquals(AudioService.State.Playing, service.getState());
        context(17, 1);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    private void context(int group, int position)
    {
        // The item id carries the row position and its group id the action; onContextItemSelected
        // must report the item handled, or the assert fails.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        host.pump();
    }

    @Test
    public void completedTrackAdvancesByRepeatAndShuffleAndStopsAtEnd()
    {
        // Robin ends within 1100 ms and, with repeat off, the next row in list order starts.
        run(1100);
        assertEquals("repeat off plays on in order", "Sparrow", playing());
        // Owl is the last row, so its completion with repeat off stops the service and clears its
        // track.
        tapRow(2);
        run(2000);
        assertEquals("the last row ends the list", AudioService.State.Stopped, service.getState());
        assertNull(playing());

        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS; one click from OFF gives ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(1);
        // With ONE_TRACK, Sparrow's completion starts Sparrow again, while a manual next below
        // still moves on to Owl.
        run(2000);
        assertEquals("Sparrow", playing());
        assertEquals(AudioService.State.Playing, service.getState());
        click(R.id.next);
        assertEquals("repeat one lets next move on", "Owl", playing());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Under ALL_TRACKS, Owl completes and playback wraps to Robin, the first row.
        run(2000);
        assertEquals("repeat all wraps", "Robin", playing());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // a known shuffled order, so what follows Robin differs from the list's order
        service.getPlaylist().shuffleOrder = Arrays.asList(0, 2, 1);
        // With shuffle order 0, 2, 1, Robin at index 0 is followed by index 2, Owl, not by Sparrow
        // as in list order.
        tapRow(0);
        run(1100);
        assertEquals("Owl", playing());
    }

    @Test
    public void unplayableSourceReportsErrorInTitle()
    {
        // Pointing row 1 at a file that is not there makes the tap fail to start playback; the
        // service stops and the title shows the error string filled with the track's title.
        service.getPlaylist().getItem(1).uri = "missing.wav";
        tapRow(1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(screen.getString(R.string.error_unable_to_play, "Sparrow"), text(R.id.track_title));

        // a decoder failure during playback
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(assetFd("owl.wav")))
                .scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The error is due 500 ms into Owl, so the 600 ms run passes it; the service then stops
        // and shows the same error title as for the missing file.
        tapRow(2);
        run(600);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(screen.getString(R.string.error_unable_to_play, "Owl"), text(R.id.track_title));
    }

    private AssetFileDescriptor assetFd(String name)
    {
        // Turns the checked IOException into an AssertionError, so a missing asset fails the test
        // at its use without a throws clause on the test.
        try
        {
            return host.app.getAssets().openFd(name);
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void notificationOpensScreenWithoutAutoStart()
    {
        // The foreground notification's content intent must name the screen's class and carry
        // fromNotification set to true.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio531265.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        // Stopping the player must also take the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Opening the screen from the notification intent must not trigger the fresh-start
        // autoplay, so the state stays Stopped.
        host.launch(open);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void playForAnotherPlaylistLoadsItAndPlaysWaitingTrack()
    {
        // The load intent travels inside a PendingIntent in the play intent's extras; the service
        // is expected to fire it, checked below as the next started service.
        Intent load = Audio531265_PlaylistManager.createLoadIntent(host.app, "Audio531265_playlist.json");
        String prefix = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.";
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(prefix + "TRACK_INDEX", 2)
                .putExtra(prefix + "TITLE", "Owl")
                .putExtra(prefix + "PLAYLIST_ID", "saved")
                .putExtra(prefix + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7, load, 0));
        // Called directly rather than through startService, so the command runs in the test's own
        // thread before the next line.
        service.onStartCommand(play, 0, 1);
        assertEquals("the load intent was sent", load.getAction(), shadowOf(host.app).peekNextStartedService().getAction());

        // A list with id other does not match the awaited id saved, so Robin, already playing,
        // keeps playing.
        Playlist other = new Playlist.PlaylistExpander("other", "other")
                .setTracks(new String[]{"robin.wav"}, new String[]{"Robin"}, null, new String[]{"ASSET"}).build();
        AudioService.onPlaylistLoaded(other);
        // Idling the main looper after each delivery lets the service act on the list before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertEquals("another playlist does not end the wait", "Robin", playing());

        // the saved file holds the tracks in another order: the waiting title decides
        Playlist saved = new Playlist.PlaylistExpander("saved", "saved")
                .setTracks(new String[]{"owl.wav", "robin.wav", "sparrow.wav"}, new String[]{"Owl", "Robin", "Sparrow"},
                        null, new String[]{"ASSET", "ASSET", "ASSET"}).build();
        // In this list Owl sits at index 0 although the intent asked for index 2, which would be
        // Sparrow; the service picks Owl by the waiting title.
        AudioService.onPlaylistLoaded(saved);
        ShadowLooper.idleMainLooper();
        // Identity check: the service keeps the very object that was delivered.
        assertTrue(service.getPlaylist() == saved);
        assertEquals("Owl", playing());
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
