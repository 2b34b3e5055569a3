/*
 * Stand-in for the web server and the SHOUTcast internet radio server that host the app's remote
 * tracks, playlists and live stream; the real ones can't be had here. On localhost it serves:
 *   /audio/tone1.wav, /audio/tone2.wav  short generated tones (remote files)
 *   /playlist.m3u                       an M3U playlist of two files and the stream
 *   /stream                             an endless live audio stream (a WAV that never ends)
 *   /7.html                             the stream's SHOUTcast status: current listeners,
 *                                       stream status, peak, max, unique listeners, bitrate,
 *                                       song title, counted from its own listeners
 * Run it with `java stubs/server/standin/StandInServer.java [port]` (port 8089 by default), or
 * from tests with StandInServer.start(8089).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    static final int RATE = 8000;
    static final int MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Stand-in Radio - Tones, Endless";

    private static HttpServer server;
    private static ExecutorService executor;
    private static int listeners;
    private static int peakListeners;
    private static final Set<String> uniqueListeners = Collections.synchronizedSet(new HashSet<String>());

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts the server on localhost. When the port is taken by another stand-in (another test
     * run), that one is used instead, as it serves the same content.
     */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            return;
        }
        // The stream never ends, so each exchange gets its own thread.
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/audio/tone1.wav", e -> send(e, "audio/wav", wav(440, RATE, false)));
        server.createContext("/audio/tone2.wav", e -> send(e, "audio/wav", wav(660, RATE, false)));
        server.createContext("/playlist.m3u", e -> send(e, "audio/x-mpegurl", ("#EXTM3U\n"
                + "#EXTINF:1,Stand-in Tone One\naudio/tone1.wav\n"
                + "#EXTINF:1,Stand-in Tone Two\nhttp://localhost:" + port + "/audio/tone2.wav\n"
                + "#EXTINF:-1,Stand-in Radio\n/stream\n").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/stream", StandInServer::stream);
        server.createContext("/7.html", e -> send(e, "text/html", status().getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    static synchronized String status() {
        return "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + (RATE * 8 / 1000) + "," + SONG_TITLE + "</body></html>";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends a tone in real time until the listener goes away. */
    private static void stream(HttpExchange exchange) throws IOException {
        synchronized (StandInServer.class) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] second = wav(550, RATE, true);
            // A WAV header that announces the longest data, then one second of samples a second.
            out.write(second, 0, 44);
            while (!Thread.currentThread().isInterrupted()) {
                out.write(second, 44, RATE);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left or the server stopped
        } finally {
            synchronized (StandInServer.class) {
                listeners--;
            }
        }
    }

    /** An 8 kHz 8-bit mono WAV of the given samples; an endless one announces the longest size. */
    static byte[] wav(int frequency, int samples, boolean endless) {
        int size = endless ? Integer.MAX_VALUE - 36 : samples;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / RATE)));
        }
        return wav.array();
    }
}
