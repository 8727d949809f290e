/*
 * Drives Audio531265_PlaylistManager by starting it with intents built as the screen builds them,
 * and records each local broadcast it sends so every step can be checked by name and status. run()
 * starts one command, waits until the expected number of new broadcasts has arrived, and compares
 * them in order. Playlists pass into and out of the manager through its static current playlist,
 * which setUp clears, while the file name, resource ids and maximum age travel as intent extras.
 * The tests cover load, expand, save, staleness, cancel, and the screen launching with an
 * expandable list.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Audio531265_PlaylistManager driven by intents as the screen sends them, and the screen's expandable path. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Command actions are PREFIX + "action." + NAME and reports PREFIX + "broadcast." + NAME;
     * extras use the separate EXTRA prefix.
     */
    private static final String PREFIX = Audio531265_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
    private static final String FILE = "Audio531265_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000, a max age any file saved during the test
     * meets.
     */
    private static final long ONE_DAY = 86400000L;

    private AppHost host;
    /** Broadcasts heard, as "NAME" or "NAME STATUS". */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception
    {
        // Cleared first so no playlist from an earlier test is seen by getCurrentPlaylist.
        Audio531265_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Only these five report names are recorded; adding the DEFAULT category lets broadcasts
        // that carry it still match, while those with no category match anyway.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the broadcast prefix so entries read like PLAYLIST_SAVED or
                // PLAYLIST_NOT_LOADED STALE.
                heard.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent command(String action)
    {
        // Every command names the same file, so load, save and expand within one test all work on
        // one file in app storage.
        return new Intent(PREFIX + "action." + action, null, host.app, Audio531265_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent load(long maxAge)
    {
        // LOAD accepts the file only if it is younger than this age, else it reports STALE, as the
        // end of loadExpandSaveLoadAndStale checks.
        return command("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** As Audio531265.expandPlaylist: an empty source list through the static, the array ids in the intent. */
    private Intent expand()
    {
        // The id set here is the one the waiting player asks for, so the expanded list reaches it;
        // SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.id = "Audio531265/playlist_0";
        expander.className = Audio531265.class.getName();
        Audio531265_PlaylistManager.setCurrentPlaylist(expander.build());
        return command("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio531265_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio531265_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio531265_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio531265_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void run(Intent intent, String... expected)
    {
        // Counting from the size before the start keeps reports from earlier steps from being
        // matched again; any reports beyond expected.length are not checked.
        int from = heard.size();
        host.app.startService(intent);
        host.waitFor(intent.getAction(), () -> heard.size() >= from + expected.length);
        // The subList is copied so the compare does not read the live list while receivers may
        // still add to it.
        assertEquals(Arrays.asList(expected), new ArrayList<>(heard.subList(from, from + expected.length)));
    }

    private PlaylistStatus status()
    {
        return Audio531265_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void loadExpandSaveLoadAndStale() throws Exception
    {
        // the player waits for the list to play Owl, as after context group 11's download; no file yet
        AudioService player = host.service(AudioService.class);
        String extra = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.";
        // The player gets a pending LOAD with a one-day max age and the id of the list expanded
        // below; with no file yet the manager reports NOT_FOUND.
        player.onStartCommand(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 2).putExtra(extra + "PLAYLIST_ID", "Audio531265/playlist_0")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7, load(ONE_DAY), 0)), 0, 1);
        host.waitFor("the player's load", () -> heard.size() == 1);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", heard.get(0));

        run(expand(), "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio531265_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Owl", expanded.getItem(2).title);
        // The player, waiting on that id for index 2, takes the expanded list and plays Owl.
        assertEquals("the player takes the expanded list", "Owl", player.getCurrentItem().title);

        // as Audio531265.savePlaylistFile: the list through the static, then SAVE
        expanded.setCurrentIndex(1);
        Audio531265_PlaylistManager.setCurrentPlaylist(expanded);
        run(command("SAVE"), "PLAYLIST_SAVED");

        // Cleared so the getCurrentPlaylist below shows the list LOAD read from the file rather
        // than the one kept in memory.
        Audio531265_PlaylistManager.setCurrentPlaylist(null);
        run(load(ONE_DAY), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio531265_PlaylistManager.getCurrentPlaylist();
        // A new object, yet equal to the saved one by isSame, field by field in its items, and in
        // current index.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSame(expanded));
        assertEquals(AppHost.fields(expanded.items), AppHost.fields(loaded.items));
        assertEquals(1, loaded.getCurrentIndex());

        // Sleeping 20 ms makes the file older than the 5 ms max age, so LOAD reports STALE instead
        // of LOADED.
        Thread.sleep(20);
        run(load(5), "PLAYLIST_NOT_LOADED STALE");
    }

    @Test
    public void cancelMakesQueuedWorkReportCancelled()
    {
        // CANCEL is pumped before the next commands, so the LOAD and EXPAND that follow report
        // cancellation instead of doing their work.
        host.app.startService(command("CANCEL"));
        host.pump();
        run(load(ONE_DAY), "ERROR CANCELLED_LOADING");
        // (the manager's EXPAND then falls through to a second report, ERROR_EXPANDING)
        run(expand(), "ERROR CANCELLED_EXPANDING");
        // The cancelled EXPAND asked to save after expanding, yet no file was written.
        assertFalse(host.app.getFileStreamPath(FILE).exists());

        // an expander cancelled from another thread adds no more tracks
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.cancel();
        // addTracks after cancel() adds nothing, so build() gives an empty list.
        assertEquals(0, expander.addTracks(new String[]{"a.wav"}, null, null, null).build().size());
        assertTrue(expander.isCancelled());
    }

    private void assertRows(Audio531265 screen)
    {
        // Compares the adapter's rows with the title array by count and order, the same array
        // expand() sends.
        RecyclerView list = screen.findViewById(R.id.recycler);
        TrackListAdapter adapter = (TrackListAdapter)list.getAdapter();
        String[] titles = host.app.getResources().getStringArray(R.array.Audio531265_track_titles);
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((AudioItem)adapter.getItem(i)).title);
    }

    /** Expandable list: the first start expands and saves the file, the next start loads it. */
    @Test
    public void expandableScreenExpandsThenLoadsTheSavedFile()
    {
        // The meta-data flag is set on the installed package info before launch, so the screen
        // reads the list as expandable; isExpandable confirms it.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .applicationInfo.metaData.putBoolean("playlist_expandable", true);
        assertTrue(Playlist.isExpandable(host.app));

        ActivityController<Audio531265> first = host.launch(null);
        host.waitFor("expanded and saved list", () -> heard.contains("PLAYLIST_SAVED"));
        // First start: no file yet (NOT_FOUND), so the screen expands the list and then saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertRows(first.get());
        first.pause().stop().destroy();
        // Destroying the screen saves once more; a count of two tells that save apart from the
        // first.
        host.waitFor("save on stop", () -> Collections.frequency(heard, "PLAYLIST_SAVED") == 2);

        // Second start: the file now exists, so it is loaded, and a save follows.
        heard.clear();
        ActivityController<Audio531265> second = host.launch(null);
        host.waitFor("loaded list", () -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertRows(second.get());
        second.pause().stop().destroy();
    }
}
