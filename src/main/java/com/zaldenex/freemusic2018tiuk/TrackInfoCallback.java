package com.zaldenex.freemusic2018tiuk;

/**
 * Receives the tags AssetInfoTask and StreamInfoTask read, on the main thread: null when the file
 * could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata trackMetadata);
}
