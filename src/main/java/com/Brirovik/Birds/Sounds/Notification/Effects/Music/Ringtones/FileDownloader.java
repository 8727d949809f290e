/*
 * Runs HTTP downloads as a started Service: each non-cancel intent becomes a Download queued on a
 * single-thread executor, so requests run one after another in arrival order. Cancel intents store
 * a per-uri cancel time in a concurrent map, and the worker polls it through isCancelled before,
 * during and after reading. A Download writes to a ".part" file, renames it onto the target only
 * after a complete, uncancelled read, and reports each stage by local broadcast. The main thread
 * counts unfinished requests in pending and stops the service with the newest start id once that
 * count reaches zero.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP, one request at a time on a worker thread. A request (FROM_URI,
 * TO_PATH, ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES, OVERWRITE, TIMESTAMP, AUTOPLAY,
 * AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME) broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED (with the AUTOPLAY extras), ERROR (ERROR_MESSAGE) or CANCELLED.
 * Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. The file is written beside
 * TO_PATH with ".part" added and takes its name once complete. CANCEL with FROM_URI is handled on
 * the main thread as it arrives: it cancels that uri's requests made until then, the running one
 * included, which stops at its next read.
 */
public class FileDownloader extends Service
{
    /**
     * Every action, broadcast and extra name is built on this prefix, so senders and receivers
     * must use the same string.
     */
    private static final String PREFIX = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * Connect and read timeouts of 15 s and 30 s; a timeout is an IOException, so it ends as
     * ERROR, or CANCELLED if a cancel came meanwhile.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Minimum gap between PROGRESS broadcasts; because reported starts at 0, the first chunk read
     * is always reported.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** The newest cancel time of each uri: requests stamped no later than it are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * The worker posts its pending bookkeeping here, so pending and lastStartId are only touched
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService worker;
    /**
     * Set on the main thread in onDestroy and read by the worker, so a running download stops at
     * its next isCancelled check.
     */
    private volatile boolean destroyed;
    /** Requests not finished yet and the newest start id; both used on the main thread only. */
    private int pending;
    /**
     * stopSelf(lastStartId) stops the service only when no newer start command has arrived since.
     */
    private int lastStartId;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // One worker thread, so at most one download runs at a time and requests run in queue
        // order.
        worker = Executors.newSingleThreadExecutor();
    }

    /** Stops the running download; requests that never ran are reported CANCELLED. */
    @Override
    public void onDestroy()
    {
        // Set before shutdownNow so the running download sees itself cancelled; shutdownNow
        // returns the queued tasks, all Downloads since only Download instances are executed, and
        // each is reported CANCELLED.
        destroyed = true;
        for (Runnable request : worker.shutdownNow())
        {
            ((Download)request).broadcast("CANCELLED", null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Recorded for cancel commands too, so the final stopSelf matches the latest start.
        lastStartId = startId;
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null)
            {
                // The cancel time is the later of now and the intent's TIMESTAMP. Example: a
                // cancel at 1000 carrying TIMESTAMP 1500 stores 1500, cancelling a request stamped
                // 1200 but not one stamped 1600.
                long time = Math.max(System.currentTimeMillis(), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
                cancelTimes.put(uri, time);
            }
        }
        else if (intent != null)
        {
            // Counted here and decremented on the main thread after the Download finishes,
            // whatever its outcome.
            pending++;
            worker.execute(new Download(intent, System.currentTimeMillis()));
        }
        // A cancel or null intent with nothing pending stops the service at once.
        if (pending == 0)
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    final class Download implements Runnable
    {
        private final Intent request;
        private final String from;
        private final String toPath;
        private final long timestamp;

        Download(Intent request, long received)
        {
            this.request = request;
            this.from = request.getStringExtra(EXTRA_FROM_URI);
            this.toPath = request.getStringExtra(EXTRA_TO_PATH);
            // A request without TIMESTAMP is stamped with its arrival time, so any later cancel
            // for its uri, being at least that time, cancels it.
            this.timestamp = request.getLongExtra(EXTRA_TIMESTAMP, received);
        }

        @Override
        public void run()
        {
            try
            {
                download();
            }
            finally
            {
                // Posted from finally so pending drops even if download() throws; the clamp keeps
                // the count from going below zero.
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (--pending <= 0)
                        {
                            pending = 0;
                            stopSelf(lastStartId);
                        }
                    }
                });
            }
        }

        boolean isCancelled()
        {
            if (destroyed)
                return true;
            // Equal times count as cancelled: a cancel stamped exactly at the request's timestamp
            // cancels it.
            Long cancelled = from != null ? cancelTimes.get(from) : null;
            return cancelled != null && cancelled >= timestamp;
        }

        private void download()
        {
            // A missing source or target is an ERROR before any network access.
            if (from == null || from.length() == 0 || toPath == null || toPath.length() == 0)
            {
                broadcast("ERROR", "nothing to download");
                return;
            }
            if (isCancelled())
            {
                broadcast("CANCELLED", null);
                return;
            }
            File target = new File(toPath);
            // Without OVERWRITE an existing target is an error; with it the old file is only
            // deleted once the new one is complete.
            if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false))
            {
                broadcast("ERROR", toPath + " already exists");
                return;
            }
            broadcast("DOWNLOADING", null);

            File part = new File(toPath + ".part");
            URLConnection connection = null;
            try
            {
                connection = new URL(from).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null && accept.length() > 0)
                    connection.setRequestProperty("Accept", accept);
                if (connection instanceof HttpURLConnection)
                {
                    HttpURLConnection http = (HttpURLConnection)connection;
                    // getResponseCode sends the request; any status outside 200-299 becomes an
                    // ERROR such as "HTTP 404 Not Found: " plus the uri.
                    int status = http.getResponseCode();
                    if (status < 200 || status >= 300)
                    {
                        broadcast("ERROR", "HTTP " + status + " " + http.getResponseMessage() + ": " + from);
                        return;
                    }
                }
                String type = connection.getContentType();
                // The type is checked before any body is read; an absent type is accepted.
                if (type != null && isUnacceptable(type))
                {
                    broadcast("ERROR", "Unacceptable content type " + type + ": " + from);
                    return;
                }
                // -1 when the server gives no length; it is passed on as TOTAL_BYTES in progress
                // reports.
                long total = connection.getContentLength();

                // Made absolute so a relative TO_PATH still has a parent folder to create.
                File directory = part.getAbsoluteFile().getParentFile();
                if (directory != null)
                    directory.mkdirs();
                long done = 0;
                long reported = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try
                {
                    byte[] buffer = new byte[16384];
                    int count;
                    // The cancel check runs before each read, so a cancel takes effect after at
                    // most one 16 KB read.
                    while (!isCancelled() && (count = in.read(buffer)) >= 0)
                    {
                        out.write(buffer, 0, count);
                        done += count;
                        long now = System.currentTimeMillis();
                        if (now - reported >= PROGRESS_INTERVAL_MS)
                        {
                            reported = now;
                            broadcastProgress(done, total);
                        }
                    }
                }
                finally
                {
                    // Streams are closed before the part file is renamed or deleted.
                    out.close();
                    in.close();
                }
                // Checked again because the loop may have ended on a cancel rather than end of
                // stream; the partial file is then discarded.
                if (isCancelled())
                {
                    part.delete();
                    broadcast("CANCELLED", null);
                    return;
                }
                // With an unknown total the final report uses done as total: 52000 bytes read with
                // length -1 reports 52000 of 52000.
                broadcastProgress(done, total > 0 ? total : done);
                // The old target is removed only now, so with OVERWRITE it survives every failure
                // that happens before this point.
                if (target.exists())
                    target.delete();
                if (!part.renameTo(target))
                {
                    part.delete();
                    broadcast("ERROR", "Unable to write " + toPath);
                    return;
                }
                broadcast("DOWNLOADED", null);
            }
            catch (IOException e)
            {
                // Every I/O failure discards the partial file; after a cancel it is reported as
                // CANCELLED instead of ERROR.
                part.delete();
                if (isCancelled())
                    broadcast("CANCELLED", null);
                else
                    broadcast("ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
            }
            finally
            {
                // Runs on every exit after the connection exists, including the early returns for
                // bad status or content type.
                if (connection instanceof HttpURLConnection)
                    ((HttpURLConnection)connection).disconnect();
            }
        }

        /** Compares the type without its parameters, e.g. "text/html; charset=utf-8" as text/html. */
        private boolean isUnacceptable(String contentType)
        {
            // Without a list every type is accepted. Both sides are trimmed and lower-cased, so "
            // Text/HTML " in the list matches "text/html;charset=utf-8".
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable == null)
                return false;
            String type = contentType;
            int semicolon = type.indexOf(';');
            if (semicolon >= 0)
                type = type.substring(0, semicolon);
            type = type.trim().toLowerCase(Locale.ROOT);
            for (String mimeType : unacceptable)
            {
                if (mimeType != null && type.equals(mimeType.trim().toLowerCase(Locale.ROOT)))
                    return true;
            }
            return false;
        }

        private void broadcastProgress(long done, long total)
        {
            Intent intent = newBroadcast("PROGRESS");
            intent.putExtra(EXTRA_PROGRESS_BYTES, done);
            intent.putExtra(EXTRA_TOTAL_BYTES, total);
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        /**
         * The error message is added only when given; DOWNLOADED also carries the request's
         * AUTOPLAY flag, false by default, and its autoplay PendingIntent if present.
         */
        void broadcast(String name, String errorMessage)
        {
            Intent intent = newBroadcast(name);
            if (errorMessage != null)
                intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            if ("DOWNLOADED".equals(name))
            {
                intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
                PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        private Intent newBroadcast(String name)
        {
            // Each broadcast carries uri, path, cache filename and the request's timestamp, so a
            // receiver can match it to its request, including one stamped at arrival.
            Intent intent = new Intent(BROADCAST_PREFIX + name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, from);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            intent.putExtra(EXTRA_TIMESTAMP, timestamp);
            return intent;
        }
    }
}
