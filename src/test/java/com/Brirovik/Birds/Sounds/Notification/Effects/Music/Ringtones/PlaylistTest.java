/*
 * Checks Playlist on its own: how the screen fills a fixed list from resource arrays, how next and
 * previous move the current index under each repeat mode, how a shuffled order is walked, and how
 * PlaylistStorage and the parcel round trip keep every field. Lists are built with
 * PlaylistExpander, whose setTracks takes parallel arrays of files, titles, descriptions and
 * types, where the last three may be null. list() names files 0.wav upward so that only the count
 * and repeat mode vary. Storage failures are checked for the two exception kinds told apart:
 * FileNotFoundException for a missing file and another IOException for a bad one.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;

import com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Playlist.AdvanceType;
import com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /** The shipped list is not expandable: the screen builds it in place from the resource arrays. */
    @Test
    public void screenBuildsFixedListFromResourceArrays()
    {
        AppHost host = new AppHost();
        Audio531265 screen = host.launch(null).get();
        Resources res = host.app.getResources();
        String[] files = res.getStringArray(R.array.Audio531265_track_files);
        RecyclerView list = screen.findViewById(R.id.recycler);
        TrackListAdapter adapter = (TrackListAdapter)list.getAdapter();
        assertEquals(files.length, adapter.getItemCount());
        for (int i = 0; i < files.length; i++)
        {
            AudioItem item = (AudioItem)adapter.getItem(i);
            assertEquals(files[i], item.uri);
            assertEquals(res.getStringArray(R.array.Audio531265_track_titles)[i], item.title);
            assertEquals(res.getStringArray(R.array.Audio531265_track_descriptions)[i], item.description);
            assertEquals(res.getStringArray(R.array.Audio531265_track_types)[i], item.type.name());
            // Every shipped row is an asset, so none of them counts as downloadable.
            assertTrue(item.isAsset() && !item.isDownloadable());
        }
        // With a fixed list nothing is loaded or saved, so the stored status stays UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio531265_PlaylistManager.readStatus(host.app));
    }

    private static Playlist list(int n, RepeatMode repeat)
    {
        // Files are 0.wav to (n-1).wav with the other arrays null; a new list has no current track
        // yet, so its first next lands on index 0.
        String[] files = new String[n];
        for (int i = 0; i < n; i++)
            files[i] = i + ".wav";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.repeatMode = repeat;
        return expander.setTracks(files, null, null, null).build();
    }

    @Test
    public void advanceRulesAtTheEndsPerRepeatMode()
    {
        Playlist off = list(3, RepeatMode.OFF);
        // OFF: next from the fresh list gives 0, then 1, then 2; at the last index both automatic
        // and manual next return false and leave 2, and previous at 0 returns false and leaves 0.
        assertTrue(off.next(AdvanceType.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.next(AdvanceType.AUTOMATIC));
        assertTrue(off.next(AdvanceType.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.next(AdvanceType.AUTOMATIC));
        assertFalse(off.next(AdvanceType.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        // ALL_TRACKS wraps both ways: automatic next from 2 gives 0, and previous from 0 gives 2.
        Playlist all = list(3, RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(AdvanceType.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        // ONE_TRACK: automatic next keeps index 1, manual next moves to 2, and manual next at the
        // end fails as under OFF.
        Playlist one = list(3, RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(AdvanceType.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(AdvanceType.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(AdvanceType.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        // An empty list cannot advance, even with wrap-around.
        assertFalse(list(0, RepeatMode.ALL_TRACKS).next(AdvanceType.MANUAL));
    }

    @Test
    public void shuffledListFollowsShuffleOrderThroughEveryIndex()
    {
        Playlist playlist = list(6, RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() puts the current index, 4, first in shuffleOrder and holds each of the 6
        // indexes once.
        playlist.shuffle();
        assertEquals(6, new HashSet<>(playlist.shuffleOrder).size());
        assertEquals(4, (int)playlist.shuffleOrder.get(0));
        Set<Integer> visited = new HashSet<>();
        // Next walks shuffleOrder positions 1 to 5, visiting the other five indexes once each
        // without returning to 4.
        for (int i = 1; i < 6; i++)
        {
            assertTrue(playlist.next(AdvanceType.MANUAL));
            assertEquals(playlist.shuffleOrder.get(i), Integer.valueOf(playlist.getCurrentIndex()));
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(5, visited.size());
        assertFalse(visited.contains(4));
        // Past the end of the order it wraps back to position 0, index 4, and previous from there
        // steps to the last entry, position 5.
        assertTrue(playlist.next(AdvanceType.MANUAL));
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(playlist.shuffleOrder.get(5), Integer.valueOf(playlist.getCurrentIndex()));
    }

    /** What save writes, load gives back; a missing file and a bad one fail as the manager expects. */
    @Test
    public void storageRoundTripAndParcelKeepEveryField() throws Exception
    {
        AppHost host = new AppHost();
        // Each playlist setting gets a value here, so the joined string below checks all six after
        // loading.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list_7", "Seven");
        expander.className = Audio531265.class.getName();
        expander.title = "Birds";
        expander.folder = "sounds";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = RepeatMode.ONE_TRACK;
        expander.updateMode = Playlist.UpdateMode.MANUAL;
        // The tracks cover all three types and null entries in both titles and descriptions.
        Playlist saved = expander.setTracks(new String[]{"a.wav", "http://127.0.0.1:1/b.mp3", "http://127.0.0.1:1/live"},
                new String[]{"A", "B", null}, new String[]{"dA", null, "dC"},
                new String[]{"ASSET", "REMOTE", "LIVE_STREAM"}).build();
        AudioItem b = saved.getItem(1);
        // Quotes, a slash and a non-ASCII letter check that the saved text escapes and encodes
        // them and reads them back unchanged.
        b.artist = "Artist \"quoted\"";
        b.album = "Album/ü";
        b.genre = "Genre";
        saved.setCurrentIndex(2);

        new Playlist.PlaylistStorage(saved).save(host.app, "p.json");
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(host.app, "p.json");
        // Loading records the file's timestamp, which must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - storage.timestamp) < 60000);
        Playlist loaded = new Playlist(storage, host.app);
        assertEquals(AppHost.fields(saved.items), AppHost.fields(loaded.items));
        // Types survive the file: the third item is a live stream and the second, a remote one, is
        // downloadable.
        assertTrue(loaded.getItem(2).type.isLiveStream() && loaded.getItem(1).isDownloadable());
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.isSame(saved));
        assertEquals("Seven|Birds|sounds|SHUFFLE|ONE_TRACK|MANUAL", loaded.name + "|" + loaded.title + "|"
                + loaded.folder + "|" + loaded.shuffleMode + "|" + loaded.repeatMode + "|" + loaded.updateMode);

        // Item b, with its extra fields, is written into one Parcel, rewound and read back, and
        // must come back equal field by field.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(b, 0);
        parcel.setDataPosition(0);
        assertEquals(AppHost.fields(Arrays.asList(b)),
                AppHost.fields(Arrays.asList((AudioItem)parcel.readParcelable(AudioItem.class.getClassLoader()))));
        parcel.recycle();

        try
        {
            new Playlist.PlaylistStorage().load(host.app, "missing.json");
            fail("missing file loaded");
        }
        catch (FileNotFoundException expected)
        {
        }
        // A JSON array cut off after its opening bracket, so the read fails partway.
        try (FileOutputStream out = host.app.openFileOutput("bad.json", 0))
        {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistStorage bad = new Playlist.PlaylistStorage();
        try
        {
            bad.load(host.app, "bad.json");
            fail("bad file loaded");
        }
        catch (FileNotFoundException e)
        {
            fail("bad file reported missing");
        }
        catch (IOException expected)
        {
            // After the failed read the storage's state is FAILED.
            assertEquals(Playlist.PlaylistStorage.StorageState.FAILED, bad.state);
        }
    }
}
