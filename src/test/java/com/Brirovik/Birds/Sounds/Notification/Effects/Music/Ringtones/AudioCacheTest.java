/*
 * Every test starts with the three cache names unregistered, a fresh AppHost and a loopback HTTP
 * server whose reply depends on how the path ends. The cache's local broadcasts are collected in
 * seen. Downloads run on worker threads, so tests poll those broadcasts, or item states, through
 * host.waitFor, which also pumps the started-service intents. The service is driven by start
 * intents, by direct calls, or by the screen's context-menu handler. The checks cover item states,
 * files in the CacheSettings directory, and the cache files that are saved and loaded.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The download cache: AudioCacheService driven by the app's intents, its map, and the screen's use of it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * The prefix shared by every action, broadcast and extra name used here.
     */
    private static final String P = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * The cache file the screen binds to.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * A cache file that the screen merges into SHARED and then removes.
     */
    private static final String OLD = "Audio531265_cache.dat";

    /**
     * Copy-on-write, so seen() loops over a snapshot while broadcasts are added.
     */
    private final List<Intent> seen = new CopyOnWriteArrayList<Intent>();
    /**
     * Runs the server's exchanges; shutdownNow in tearDown interrupts a slow.wav reply that is
     * still sleeping.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private byte[] wav;
    private AppHost host;

    @Before
    public void setUp() throws Exception
    {
        // Clears entries that earlier tests left in the service's static registry.
        for (String name : new String[]{SHARED, OLD, "test_cache.dat"})
            AudioCacheService.registerCache(name, null);

        host = new AppHost();
        try (InputStream in = host.app.getAssets().open("robin.wav"))
        {
            wav = readAll(in);
        }
        // Port 0 makes the system pick a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody())
            {
                // A length of -1 sends the 404 with no body.
                if (path.endsWith("missing.wav"))
                    exchange.sendResponseHeaders(404, -1);
                else if (path.endsWith("page.wav"))
                {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    // 13 is the byte length of the page written below.
                    exchange.sendResponseHeaders(200, 13);
                    out.write("<html></html>".getBytes("UTF-8"));
                }
                else if (path.endsWith("slow.wav"))
                {
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    // The reply announces 1 MiB but sends 200 × 512 = 102400 bytes over about 10
                    // s, so the download stays DOWNLOADING long enough to be cancelled; if the
                    // client closes the connection, the write throws and is caught below.
                    exchange.sendResponseHeaders(200, 1 << 20);
                    for (int i = 0; i < 200; i++)
                    {
                        out.write(new byte[512]);
                        out.flush();
                        Thread.sleep(50);
                    }
                }
                else
                {
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, wav.length);
                    out.write(wav);
                }
            }
            catch (Exception e)
            {
                // the client went away
            }
        });
        server.setExecutor(serverThreads);
        server.start();
        // base ends with a slash, so file names can be appended straight to it.
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ERROR", "DELETED", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        // An intent matches only if all its categories are in the filter, so this lets broadcasts
        // that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                seen.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // A delay of 0 stops at once, without waiting for exchanges still running.
        server.stop(0);
        serverThreads.shutdownNow();
    }

    @Test
    public void downloadIntentCachesTheFileAndDeleteRemovesIt() throws Exception
    {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "sounds/robin.wav";
        send("DOWNLOAD", uri);
        // The wait both delivers the DOWNLOAD intent and polls while the worker thread fetches the
        // file.
        host.waitFor("DOWNLOADED", () -> seen("DOWNLOADED", "FROM_URI", uri));
        File file = new File(cache.getItemPath(uri));
        // The file sits directly in the cache directory.
        assertEquals(CacheSettings.getDirectory(), file.getParentFile());
        assertArrayEquals(wav, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);

        send("DELETE", uri);
        host.waitFor("DELETED", () -> seen("DELETED", "FROM_URI", uri));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    /** A download of a file already cached starts none: the next download still ends the notification and saves. */
    @Test
    public void downloadOfACachedFileThenANewOneEndsTheNotificationAndSaves()
    {
        host.launch(null);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String robin = base + "robin.wav", owl = base + "owl.wav";
        cache.download(robin);
        host.waitFor("first download saved", () -> seen("SAVED", "FILENAME", SHARED));
        // Cleared so the next wait cannot be satisfied by the first download's SAVED.
        seen.clear();
        // The test expects true for a uri that is already cached.
        assertTrue(cache.download(robin));
        cache.download(owl);
        host.waitFor("second download saved", () -> seen("DOWNLOADED", "FROM_URI", owl) && seen("SAVED", "FILENAME", SHARED));
        // Null once the service has left the foreground and removed its notification.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void htmlOrMissingFileGivesErrorAndLeavesNoFile()
    {
        AudioCacheService cache = host.service(AudioCacheService.class);
        send("DOWNLOAD", base + "page.wav");
        send("DOWNLOAD", base + "missing.wav");
        // Waits on item states rather than broadcasts, since the two requests may finish in either
        // order.
        host.waitFor("errors", () -> cache.getItem(base + "page.wav").status == CacheItem.Status.ERROR
                && cache.getItem(base + "missing.wav").status == CacheItem.Status.ERROR);
        // The error message is matched by substring: the content type for the HTML page, the
        // status code for the missing file.
        assertTrue(seen("ERROR", "ERROR_MESSAGE", "text/html"));
        assertTrue(seen("ERROR", "ERROR_MESSAGE", "404"));
        assertFalse(cache.isCached(base + "page.wav"));
        // A failed download leaves no partial file behind.
        assertEquals(0, CacheSettings.getDirectory().list().length);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception
    {
        host.service(AudioCacheService.class);
        String uri = base + "owl.wav";
        File file = new File(CacheSettings.getDirectory(), "owl.wav");
        // FileDownloader is started directly, with the cache file name as an extra, so its result
        // is recorded in test_cache.dat rather than in SHARED.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", file.getPath()).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "test_cache.dat"));
        File saved = host.app.getFileStreamPath("test_cache.dat");
        // The file appearing marks the end of the update.
        host.waitFor("update", saved::exists);
        AudioCacheMap map = AudioCacheLoader.read(saved);
        assertTrue(map.isCached(uri));
        assertEquals(file.getPath(), map.getPath(uri));
        assertArrayEquals(wav, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void savedCacheLoadsTheSameMapInANewService()
    {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // One entry of each kind: flagged with a file name, queued with progress 1200, and failed.
        cache.setItemFlag(base + "a.wav", true);
        cache.cache.setFileName(base + "a.wav", "a.wav");
        cache.setItemProgressAndStatus(base + "b.wav", 1200, CacheItem.Status.QUEUED);
        cache.setItemStatus(base + "c.wav", CacheItem.Status.ERROR);
        cache.getItem(base + "a.wav");
        // describe lists entries in the map's order, so the comparison also checks that saving and
        // loading keep that order.
        String before = describe(cache.cache);

        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "test_cache.dat"));
        host.waitFor("SAVED", () -> seen("SAVED", "FILENAME", "test_cache.dat"));

        // a new process: nothing registered, a new service
        AudioCacheService.registerCache("test_cache.dat", null);
        AppHost next = new AppHost();
        next.service(AudioCacheService.class);
        next.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, next.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "test_cache.dat"));
        next.waitFor("loaded", () -> AudioCacheService.getCache("test_cache.dat") != null);
        assertEquals(before, describe(AudioCacheService.getCache("test_cache.dat")));
    }

    @Test
    public void mapDropsLeastRecentlyUsedEntryWithItsFileAndMergesKeepingCachedFiles() throws Exception
    {
        List<String> reported = new ArrayList<String>();
        // Capacity 2; the listener is given the uri, path and deleted flag of each dropped entry.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> reported.add(uri + " " + path + " " + deleted));
        File directory = CacheSettings.getDirectory();
        directory.mkdirs();
        for (String name : new String[]{"a.wav", "b.wav"})
        {
            String uri = base + name;
            map.setFileName(uri, map.createFileName(uri));
            Files.write(new File(map.getPath(uri)).toPath(), wav);
            map.setCached(uri, true);
        }
        // a.wav is already taken, so another uri ending in a.wav gets a-1.wav.
        assertEquals("a-1.wav", map.createFileName(base + "other/a.wav"));
        // Using a makes b the least recently used, so adding c as a third entry drops b and
        // deletes its file.
        map.getStatus(base + "a.wav");
        map.setStatus(base + "c.wav", CacheItem.Status.QUEUED);
        File b = new File(directory, "b.wav");
        // Exactly one drop is reported: b, with its file deleted.
        assertEquals(Arrays.asList(base + "b.wav " + b.getPath() + " true"), reported);
        assertFalse(b.exists());
        assertFalse(map.hasItem(base + "b.wav"));
        assertTrue(map.isCached(base + "a.wav"));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus(base + "a.wav", CacheItem.Status.ERROR);
        other.setCached(base + "c.wav", true);
        other.setStatus(base + "d.wav", CacheItem.Status.DOWNLOADING);
        AudioCacheMap merged = new AudioCacheMap(10, null);
        // Merging in both maps; for a, the cached copy from map wins over the ERROR in other and
        // leaves status NONE, while c's cached flag and d's DOWNLOADING carry over.
        merged.merge(map);
        merged.merge(other);
        assertTrue(merged.isCached(base + "a.wav"));
        assertEquals(CacheItem.Status.NONE, merged.getStatus(base + "a.wav"));
        assertTrue(merged.isCached(base + "c.wav"));
        assertEquals(CacheItem.Status.DOWNLOADING, merged.getStatus(base + "d.wav"));
    }

    @Test
    public void screenBindsTheCacheAndMergesItsOldCacheFile() throws Exception
    {
        String uri = base + "old.wav";
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setFileName(uri, "old.wav");
        old.setCached(uri, true);
        // Written with AudioCacheSaver into the file the screen is expected to merge.
        AudioCacheSaver.write(old, host.app.getFileStreamPath(OLD));

        host.launch(null);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Waits for the merge and for the old file's removal together.
        host.waitFor("merge", () -> cache.isCached(uri) && !host.app.getFileStreamPath(OLD).exists());
        assertEquals(SHARED, cache.currentFilename);
        assertSame(cache.cache, AudioCacheService.getCache(SHARED));
        assertEquals(null, AudioCacheService.getCache(OLD));
        assertTrue(AudioCacheService.isNotFound(host.app, OLD));
        // The stored file name resolves against the cache directory.
        assertEquals(new File(CacheSettings.getDirectory(), "old.wav").getPath(), cache.getItemPath(uri));
    }

    @Test
    public void contextGroupsDownloadResetDeleteAndCancel()
    {
        // a download whose file went missing, as the sync on binding finds it
        String asset = host.app.getResources().getStringArray(R.array.Audio531265_track_files)[0];
        // A map with a DOWNLOADED entry whose file gone.wav does not exist, registered before
        // launch so that binding finds it.
        AudioCacheMap shared = new AudioCacheMap(1024, null);
        shared.setFileName(asset, "gone.wav");
        shared.setStatus(asset, CacheItem.Status.DOWNLOADED);
        AudioCacheService.registerCache(SHARED, shared);

        Audio531265 screen = host.launch(null).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The sync sets the entry back to NONE.
        host.waitFor("sync", () -> cache.getItem(asset).status == CacheItem.Status.NONE);
        // Rows 1 and 2 are turned into server files: robin.wav is sent in full, slow.wav as a slow
        // stream.
        AudioItem robin = remoteRow(screen, 1, "robin.wav");
        AudioItem slow = remoteRow(screen, 2, "slow.wav");

        // Group 12 downloads, 18 resets progress, 19 deletes and 13 cancels, as the waits and
        // assertions after each call check.
        context(screen, 12, 1);
        host.waitFor("download", () -> cache.isCached(robin.uri));
        File file = new File(cache.getItemPath(robin.uri));
        assertTrue(file.exists());

        // Nonzero progress, so the reset shows.
        cache.setItemProgress(robin.uri, 5000);
        context(screen, 18, 1);
        assertEquals(0, cache.getItem(robin.uri).progress);

        context(screen, 19, 1);
        host.waitFor("delete", () -> !file.exists() && !cache.isCached(robin.uri));

        // slow.wav keeps the download in DOWNLOADING long enough for the cancel.
        context(screen, 12, 2);
        host.waitFor("downloading", () -> cache.getItem(slow.uri).status == CacheItem.Status.DOWNLOADING);
        context(screen, 13, 2);
        host.waitFor("cancel", () -> cache.getItem(slow.uri).status == CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached(slow.uri));
        // A cancelled download leaves no file.
        assertEquals(0, CacheSettings.getDirectory().list().length);
    }

    @Test
    public void contextGroupElevenDownloadsThenPlays()
    {
        Audio531265 screen = host.launch(null).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioItem robin = remoteRow(screen, 1, "robin.wav");
        // The path is worked out in advance with createFileName so the player shadow can be given
        // media info for the file it will open.
        String path = new File(cache.getCacheDirectory(), cache.cache.createFileName(robin.uri)).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));

        context(screen, 11, 1);
        AudioService player = host.service(AudioService.class);
        // Waits for the player to be playing the robin item.
        host.waitFor("autoplay", () -> player.isPlaying() && AudioItem.isSame(robin, player.getCurrentItem()));
        assertTrue(cache.isCached(robin.uri));
        assertEquals(path, cache.getItemPath(robin.uri));
        assertTrue(new File(path).exists());
    }

    /** Makes a row of the screen's playlist a remote file on the test server. */
    private AudioItem remoteRow(Audio531265 screen, int position, String name)
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        AudioItem item = (AudioItem)((TrackListAdapter)list.getAdapter()).getItem(position);
        item.uri = base + name;
        item.type = AudioItem.Type.REMOTE;
        return item;
    }

    private void context(Audio531265 screen, int group, int position)
    {
        // The menu item's id carries the row position and its group the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // True means the screen handled the item.
        assertTrue(screen.onContextItemSelected(item));
        // Delivers the start intents that the action sent.
        host.pump();
    }

    private void send(String action, String uri)
    {
        // Carries only the FROM_URI extra.
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
    }

    private boolean seen(String broadcast, String extra, String part)
    {
        // A broadcast counts when its action matches and the named extra contains part.
        for (Intent intent : seen)
        {
            String value = intent.getStringExtra(P + "extra." + extra);
            if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast) && value != null && value.contains(part))
                return true;
        }
        return false;
    }

    private static String describe(AudioCacheMap map)
    {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, CacheItem> entry : map.entries())
        {
            CacheItem item = entry.getValue();
            // One line per entry, with the fields the save and load round trip must keep.
            text.append(entry.getKey()).append(' ').append(item.status).append(' ').append(item.fileName).append(' ')
                    .append(item.cached).append(' ').append(item.isFile).append(' ').append(item.progress).append('\n');
        }
        return text.toString();
    }

    private static byte[] readAll(InputStream in) throws Exception
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops at the end of the stream, where read returns -1.
        for (int count; (count = in.read(buffer)) > 0; )
            out.write(buffer, 0, count);
        return out.toByteArray();
    }
}
