/*
 * Reads the title, artist, album, year and genre tags of a remote audio file with
 * MediaMetadataRetriever, then passes the tags, or null if they could not be read, to the
 * callback. Other classes can call the static readTags and release helpers with their own
 * retriever.
 */
package com.zaldenex.freemusic2018tiuk;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its url.
 */
public class StreamInfoTask extends InfoLoadTask<String, TrackMetadata> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This setDataSource overload with a header map is the one for remote urls. The map is
            // empty, so no extra headers go with the request.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs on success and on failure, so the retriever is released either way.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        callback.onTrackInfo(trackMetadata);
    }

    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata trackMetadata = new TrackMetadata();
        // extractMetadata returns null for a tag the file lacks, so any of these fields can be
        // null.
        trackMetadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        trackMetadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackMetadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackMetadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        trackMetadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return trackMetadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The IOException from release is only logged, because the tags have already been
            // read.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
