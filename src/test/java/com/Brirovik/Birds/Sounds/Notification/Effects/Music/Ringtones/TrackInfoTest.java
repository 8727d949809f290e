/*
 * Tests the track details action, chosen from the context menu with group 6 and the row as item
 * id. A progress dialog shows first and is replaced by a details dialog, for asset rows, live
 * streams whose server status page is read, silent or unreachable servers, cancellation and
 * activity recreation. RemoteTrackInfoTask's parser and URL builder are called directly, and both
 * task types are run through run(), which collects what a task reports to its listener. details()
 * finds the details dialog as the showing dialog holding a title_text view; waitForDetails waits
 * for it, then lets layout frames run.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.stubs.StreamServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * JUnit makes a new instance for each test method, so no two tests share a host.
     */
    private final AppHost host = new AppHost();

    @Test
    public void assetRowShowsItsTitleAndDescription()
    {
        Audio531265 a = host.launch(null).get();
        trackInfo(a, 0);
        // The progress dialog shows at once, before any details arrive.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog d = waitForDetails();
        assertEquals("Robin", text(d, R.id.title_text));
        assertEquals("A rising and falling song", text(d, R.id.description_text));
        // An asset row has no server data, so the server section and artist heading stay hidden.
        assertEquals(View.GONE, d.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.artist_heading).getVisibility());
        // The details replace the progress dialog, which is dismissed.
        assertFalse(progress.isShowing());
    }

    @Test
    public void liveStreamRowShowsSongAndListenersFromTheServer() throws Exception
    {
        // Two connections held open while details load account for the 2 listeners expected below;
        // 128 and 50 reappear as bitrate and max listeners.
        try (StreamServerStandIn server = StreamServerStandIn.start(128, 50, "Dawn chorus, live");
             InputStream one = listen(server); InputStream two = listen(server))
        {
            Audio531265 a = launchWithSavedLiveStream(server.streamUri()).get();
            trackInfo(a, 1);
            Dialog d = waitForDetails();
            String nl = System.lineSeparator();
            // The row's title and the server's song are joined with a blank line between.
            assertEquals("Sparrow" + nl + nl + "Dawn chorus, live", text(d, R.id.title_text));
            assertEquals("Stream is online" + nl + "Listeners: 2 (1 unique)" + nl + "Peak listeners: 2" + nl +
                    "Max listeners: 50" + nl + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
            assertEquals(View.VISIBLE, d.findViewById(R.id.shoutcast_heading).getVisibility());
            assertEquals("Quick high chirps", text(d, R.id.description_text));
        }
    }

    @Test
    public void cancellingTheProgressStopsTheTask() throws Exception
    {
        Audio531265 a = host.launch(null).get();
        TrackInfoTask<?> task;
        // A listening socket that accepts but never answers, so the task hangs waiting for the
        // page.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            liveRow(a, 2, "http://127.0.0.1:" + silent.getLocalPort() + "/stream");
            trackInfo(a, 2);
            task = a.infoTask;
            // accept returns once the task has connected, so the cancel below lands while the task
            // is still waiting.
            try (Socket asked = silent.accept())
            {
                // the task waits for the page now
                ShadowDialog.getLatestDialog().cancel();
                host.pump();
                // Cancelling the progress dialog cancels the task, and the activity drops its
                // reference to it.
                assertTrue(task.isCancelled());
                assertNull(a.infoTask);
            }
        }
        // Closing the socket ends the task's wait; only once it has finished can the test show
        // that no details dialog appeared.
        host.waitFor("the task to end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        host.pump();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(details());
    }

    @Test
    public void unreachableStreamShowsTheItemsOwnData() throws Exception
    {
        int port;
        // Port 0 picks a free port; closing the socket leaves that port with no listener, so the
        // task's connection is refused.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = gone.getLocalPort();
        }
        Audio531265 a = host.launch(null).get();
        liveRow(a, 2, "http://127.0.0.1:" + port + "/stream");
        trackInfo(a, 2);
        Dialog d = waitForDetails();
        // With no server data, the row's own title and description are shown.
        assertEquals("Owl", text(d, R.id.title_text));
        assertEquals("Two low hoots", text(d, R.id.description_text));
        assertEquals(View.GONE, d.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void detailsAndScrollSurviveRecreation()
    {
        ActivityController<Audio531265> controller = host.launch(null);
        Audio531265 a = controller.get();
        // 60 copies of "Song.\n" make 60 lines, tall enough for the scroll view to move 120
        // pixels.
        row(a, 0).description = new String(new char[60]).replace("\0", "Song.\n");
        trackInfo(a, 0);
        Dialog before = waitForDetails();
        ScrollView scroll = (ScrollView)before.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 120);
        // Confirms the content really scrolls; a shorter text would clamp the position below 120.
        assertEquals(120, scroll.getScrollY());
        controller.recreate();
        host.pump();
        Dialog d = waitForDetails();
        // Recreation builds a new dialog, and the scroll position is restored into it.
        assertNotSame(before, d);
        assertEquals("Robin", text(d, R.id.title_text));
        assertTrue(text(d, R.id.description_text).startsWith("Song.\nSong.\n"));
        assertEquals(View.GONE, d.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(120, d.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void progressSurvivesRecreationWhileTheExpandableListLoads() throws Exception
    {
        // This stream is never contacted, since only row 0, an asset, is asked for.
        ActivityController<Audio531265> controller = launchWithSavedLiveStream("http://127.0.0.1/stream");
        trackInfo(controller.get(), 0);
        // Recreating while the progress dialog still shows must still end with the details in the
        // new activity.
        controller.recreate();
        Dialog d = waitForDetails();
        assertEquals("Robin", text(d, R.id.title_text));
    }

    @Test
    public void statusPageIsParsedAndFailuresGiveNone() throws Exception
    {
        // The body holds seven comma-separated fields: current listeners, status, peak, max,
        // unique, bitrate, then the song, which may itself hold commas and has entities decoded.
        TrackInfo info = RemoteTrackInfoTask.parseStatus(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,7,100,2,64,Hoots, live &amp; loud</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Hoots, live & loud", info.getSongTitle());
        // A body without the fields, a non-numeric field, or too few fields all give the one
        // shared none() value.
        assertSame(TrackInfo.none(), RemoteTrackInfoTask.parseStatus("<html><body>Server is full</body></html>"));
        assertSame(TrackInfo.none(), RemoteTrackInfoTask.parseStatus("<html><body>1,1,x,5,1,128,Song</body></html>"));
        assertSame(TrackInfo.none(), RemoteTrackInfoTask.parseStatus("<html><body>1,1,2,5,1</body></html>"));
        // The status page URL keeps scheme, host and port and replaces the path with /7.html; a
        // string without a scheme gives null.
        assertEquals("http://radio.example:8000/7.html", RemoteTrackInfoTask.statusPageUrl("http://radio.example:8000/;stream.mp3"));
        assertNull(RemoteTrackInfoTask.statusPageUrl("radio.example/stream"));

        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange ->
        {
            // Only the status page fails, with 500; other paths answer 200, and neither sends a
            // body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 500 : 200, -1);
            exchange.close();
        });
        failing.start();
        try
        {
            String uri = "http://127.0.0.1:" + failing.getAddress().getPort() + "/stream";
            // An HTTP error and an unparsable address both report none().
            assertSame(TrackInfo.none(), run(RemoteTrackInfoTask::new, uri));
            assertSame(TrackInfo.none(), run(RemoteTrackInfoTask::new, "not a uri"));
        }
        finally
        {
            failing.stop(0);
        }
    }

    @Test
    public void tagsGiveSongTitleAndKbpsElseNone()
    {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        // A bitrate of 96000 bits per second is reported as 96 kbps.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.wav", MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        TrackInfo info = run(StreamTrackInfoTask::new, "/sdcard/song.wav");
        assertEquals("Morning", info.getSongTitle());
        assertEquals(96, info.bitrate);
        // A path with no tags reports none().
        assertSame(TrackInfo.none(), run(StreamTrackInfoTask::new, "/sdcard/plain.wav"));
    }

    /** Runs a task as the activity does and returns what it reported to its listener. */
    private TrackInfo run(Function<TrackInfoListener, TrackInfoTask<String>> task, String uri)
    {
        // Holds the report across threads; the wait ends as soon as any report is set.
        AtomicReference<TrackInfo> result = new AtomicReference<>();
        task.apply(result::set).execute(uri);
        host.waitFor("the task's report", () -> result.get() != null);
        return result.get();
    }

    private static void trackInfo(Audio531265 a, int row)
    {
        // The item id carries the row, and group 6 selects the details action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        a.onContextItemSelected(item);
    }

    private static AudioItem row(Audio531265 a, int row)
    {
        return (AudioItem)((TrackListAdapter)((RecyclerView)a.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** The expandable screen, whose saved playlist holds a live stream at this uri as row 1. */
    private ActivityController<Audio531265> launchWithSavedLiveStream(String uri) throws Exception
    {
        // The parallel arrays describe row 0, the robin.wav asset, and row 1, the live stream at
        // the given URI.
        Playlist saved = new Playlist.PlaylistExpander("Audio531265/playlist_0", null)
                .setTracks(new String[]{"robin.wav", uri}, new String[]{"Robin", "Sparrow"},
                        new String[]{"A rising and falling song", "Quick high chirps"},
                        new String[]{"ASSET", "LIVE_STREAM"}).build();
        new Playlist.PlaylistStorage(saved).save(host.app, "Audio531265_playlist.json");
        // The flag goes into the app's manifest metadata before launch, so the screen finds it
        // from its first start.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .applicationInfo.metaData.putBoolean("playlist_expandable", true);
        ActivityController<Audio531265> controller = host.launch(null);
        Audio531265 a = controller.get();
        // The saved playlist loads asynchronously, and the list has an adapter only once it has
        // loaded.
        host.waitFor("the saved playlist", () -> ((RecyclerView)a.findViewById(R.id.recycler)).getAdapter() != null);
        assertTrue(row(a, 1).type.isLiveStream());
        return controller;
    }

    /** Turns a row into a live stream, as a playlist holding one would give it. */
    private static void liveRow(Audio531265 a, int row, String uri)
    {
        AudioItem item = row(a, row);
        item.type = AudioItem.Type.LIVE_STREAM;
        item.uri = uri;
    }

    private static InputStream listen(StreamServerStandIn server) throws Exception
    {
        InputStream in = new URL(server.streamUri()).openStream();
        // Reading one byte makes sure the server has taken the connection before the test goes on.
        assertTrue(in.read() >= 0);
        return in;
    }

    private Dialog waitForDetails()
    {
        host.waitFor("the details dialog", () -> details() != null);
        // let the frames run that lay the dialog out
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return details();
    }

    private static Dialog details()
    {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.title_text) != null)
                return d;
        return null;
    }

    private static String text(Dialog d, int id)
    {
        TextView view = (TextView)d.findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }
}
