package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a live stream's server for its status page /7.html (the classic streaming-server status:
 * "current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title" comma separated inside the body) and parses it. Any failure (bad uri, no answer,
 * HTTP error, a body that is not such a line) gives TrackInfo.none().
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String>
{
    static final int TIMEOUT_MS = 10000;
    /** A status page is one short line; more than this is not one. */
    private static final int MAX_PAGE_BYTES = 16384;

    public RemoteTrackInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        String uri = params != null && params.length > 0 ? params[0] : null;
        String page = statusPageUrl(uri);
        if (page == null)
            return TrackInfo.none();

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(page).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // such servers send the stream itself, not the page, to clients that are no browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return TrackInfo.none();
            InputStream in = connection.getInputStream();
            try
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while (!isCancelled() && (n = in.read(buffer)) != -1)
                {
                    body.write(buffer, 0, n);
                    if (body.size() > MAX_PAGE_BYTES)
                        return TrackInfo.none();
                }
                return parseStatus(body.toString("ISO-8859-1"));
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException | RuntimeException e)
        {
            return TrackInfo.none();
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** "scheme://host:port/7.html" of the server a stream uri points at; null if it has no host. */
    static String statusPageUrl(String streamUri)
    {
        if (streamUri == null)
            return null;
        try
        {
            URI uri = new URI(streamUri.trim());
            String scheme = uri.getScheme();
            if (uri.getHost() == null || scheme == null ||
                    !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
                return null;
            return new URI(scheme.toLowerCase(Locale.US), null, uri.getHost(), uri.getPort(), "/7.html",
                    null, null).toString();
        }
        catch (URISyntaxException e)
        {
            return null;
        }
    }

    /**
     * Parses a status page. The line is the body's text (the whole page when it has no body tag);
     * the song title is everything after the sixth comma, so it may hold commas itself.
     */
    static TrackInfo parseStatus(String page)
    {
        if (page == null)
            return TrackInfo.none();
        String text = page;
        String lower = page.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        if (body >= 0)
        {
            int start = lower.indexOf('>', body);
            int end = lower.indexOf("</body", start + 1);
            if (start < 0)
                return TrackInfo.none();
            text = page.substring(start + 1, end >= 0 ? end : page.length());
        }
        text = text.replaceAll("<[^>]*>", "").trim();

        String[] fields = text.split(",", 7);
        if (fields.length < 7)
            return TrackInfo.none();
        TrackInfo info = new TrackInfo();
        try
        {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e)
        {
            return TrackInfo.none();
        }
        info.setSongTitle(unescape(fields[6]));
        return info;
    }

    /** The page's song title is HTML text: undo the entities such servers write. */
    private static String unescape(String text)
    {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
