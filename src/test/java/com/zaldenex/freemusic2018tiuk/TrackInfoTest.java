package com.zaldenex.freemusic2018tiuk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds callback arguments in call order; onError adds the url and then the code, so one error
     * followed by one result makes three entries.
     */
    private final List<Object> reports = new ArrayList<>();

    private final FetchMetadataTask.ItemCallback callback = new FetchMetadataTask.ItemCallback() {
        @Override
        public void onResult(StreamStatus metadata) {
            reports.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            reports.add(url);
            reports.add(code);
        }
    };

    @Test
    public void readsTheStandInStatusPage() throws Exception {
        StandInServer.start(8089);
        new FetchMetadataTask(callback).execute("http://localhost:8089/stream").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reports.size());
        StreamStatus status = (StreamStatus) reports.get(0);
        assertEquals(1, status.online);
        assertEquals(32, status.maxListeners);
        assertEquals(64, status.bitrate);
        assertEquals("Stand-in Radio - Tones, Endless", status.getSongTitle());
    }

    @Test
    public void pageThatIsNoStatusRecordReportsErrorThenEmptyResult() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome, listener</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/live";
            new FetchMetadataTask(callback).execute(url).get();
            shadowOf(Looper.getMainLooper()).idle();
            // The page has no comma-separated status fields, so the test expects an error with
            // code -1 and then an empty status, in that order.
            assertEquals(Arrays.asList(url, -1, StreamStatus.empty()), reports);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void readsAnAssetsTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("tone1.wav");
        // what the device's decoder would report for this file
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The shadow returns tags only for an equal data source, so descriptor, offset and length
        // must match what the task passes.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        new AssetInfoTask(info -> reports.add(info)).execute(afd).get();
        shadowOf(Looper.getMainLooper()).idle();
        TrackMetadata info = (TrackMetadata) reports.get(0);
        assertEquals("Stand-in Band", info.artist);
        assertEquals("2018", info.year);
        // No album tag was registered, so none is expected.
        assertEquals(null, info.album);
    }

    @Test
    public void readsARemoteFilesTags() throws Exception {
        String url = "http://localhost:8089/audio/tone2.wav";
        // Keyed by the URL with an empty header map; a task passing other headers would find no
        // tags.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Tones");
        new StreamInfoTask(info -> reports.add(info)).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stand-in Tones", ((TrackMetadata) reports.get(0)).album);
    }
}
