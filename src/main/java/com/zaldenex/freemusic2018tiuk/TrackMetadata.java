package com.zaldenex.freemusic2018tiuk;

/**
 * The tags of an audio file, as MediaMetadataRetriever reports them. A tag the file lacks is null.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
