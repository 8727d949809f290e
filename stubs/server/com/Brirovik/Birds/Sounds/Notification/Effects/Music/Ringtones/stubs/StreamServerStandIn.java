package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for an internet radio (classic streaming) server, which can't be had here. Test-only:
 * not built into the app. It serves on 127.0.0.1 only:
 * - any path but /7.html: an endless audio stream (a WAV header, then a soft 440 Hz tone as 16-bit
 *   mono PCM whose sample rate gives the configured bitrate), sent in real time to each client for
 *   as long as it stays connected;
 * - /7.html: the classic status page, computed from its own state:
 *   {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE</body></html>}, where
 *   CURRENT is its open stream connections, STATUS 1 (a source is on), PEAK the most CURRENT has
 *   been, MAX and BITRATE (kbps) and SONG TITLE its arguments, UNIQUE the distinct client
 *   addresses among the open connections. Clients beyond MAX get 503.
 * Tests start it with {@link #start}, which takes a free port, and close it when done. A person
 * starts it with (from the project folder; Ctrl-C stops it):
 *   java stubs/server/com/Brirovik/Birds/Sounds/Notification/Effects/Music/Ringtones/stubs/StreamServerStandIn.java [port|0] [kbps] [max] [song title]
 * It prints the stream uri to put in a playlist as a LIVE_STREAM item.
 */
public final class StreamServerStandIn implements AutoCloseable
{
    private static final int CHUNKS_PER_SECOND = 10;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable ->
    {
        Thread thread = new Thread(runnable, "stream-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final int bitrate;
    private final int maxListeners;
    private final String songTitle;
    private final int sampleRate;
    /** Open stream connections and the address of each client. */
    private final Map<HttpExchange, String> listeners = new IdentityHashMap<>();
    private int peakListeners;
    private volatile boolean closed;

    private StreamServerStandIn(int port, int bitrate, int maxListeners, String songTitle) throws IOException
    {
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        this.songTitle = songTitle != null ? songTitle : "";
        this.sampleRate = Math.max(1000, bitrate * 1000 / 16);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a stand-in on 127.0.0.1 on a free port. */
    public static StreamServerStandIn start(int bitrate, int maxListeners, String songTitle) throws IOException
    {
        return new StreamServerStandIn(0, bitrate, maxListeners, songTitle);
    }

    /** The uri of its stream, as a playlist holds it. */
    public String streamUri()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Its open stream connections now. */
    public synchronized int listeners()
    {
        return listeners.size();
    }

    /** The status line of its /7.html page, from its state now. */
    public synchronized String statusLine()
    {
        Set<String> unique = new HashSet<>(listeners.values());
        return listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + unique.size() + "," +
                bitrate + "," + songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void close()
    {
        closed = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            if ("/7.html".equals(exchange.getRequestURI().getPath()))
            {
                byte[] page = ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            }
            else
            {
                stream(exchange);
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange) throws IOException
    {
        synchronized (this)
        {
            if (listeners.size() >= maxListeners)
            {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.getResponseHeaders().set("icy-name", "stream stand-in");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            out.flush();
            int samples = sampleRate / CHUNKS_PER_SECOND;
            byte[] chunk = new byte[samples * 2];
            long sample = 0;
            while (!closed)
            {
                for (int i = 0; i < samples; i++, sample++)
                {
                    int value = (int)(3000 * Math.sin(2 * Math.PI * 440 * sample / sampleRate));
                    chunk[2 * i] = (byte)value;
                    chunk[2 * i + 1] = (byte)(value >> 8);
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(1000 / CHUNKS_PER_SECOND);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the client went away, or the stand-in is closing
        }
        finally
        {
            synchronized (this)
            {
                listeners.remove(exchange);
            }
        }
    }

    /** A WAV header for 16-bit mono PCM with no known end (sizes at their maximum). */
    private byte[] wavHeader()
    {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short)1).putShort((short)1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short)2).putShort((short)16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int bitrate = args.length > 1 ? Integer.parseInt(args[1]) : 128;
        int max = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        String title = args.length > 3 ? String.join(" ", java.util.Arrays.copyOfRange(args, 3, args.length)) :
                "Dawn chorus";
        StreamServerStandIn standIn = new StreamServerStandIn(port, bitrate, max, title);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        String uri = standIn.streamUri();
        System.out.println("stream stand-in: stream " + uri);
        System.out.println("status page: " + uri.substring(0, uri.length() - "stream".length()) + "7.html");
        System.out.println("Ctrl-C stops it");
    }
}
