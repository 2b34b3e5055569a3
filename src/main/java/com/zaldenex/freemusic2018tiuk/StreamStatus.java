package com.zaldenex.freemusic2018tiuk;

/**
 * A live stream's status, as the SHOUTcast status page /7.html gives it: current listeners, stream
 * status (1 online, 0 offline), peak, max and unique listeners, bitrate and the song title.
 */
public class StreamStatus {
    private static final StreamStatus EMPTY = new StreamStatus();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one shared instance the screens compare by reference: no status to show.
     */
    public static StreamStatus empty() {
        return EMPTY;
    }

    /**
     * Reads the seven fields of a status record in the page's order. Throws NumberFormatException
     * when a number field is not a number.
     */
    StreamStatus(String[] fields) {
        currentListeners = Integer.parseInt(fields[0].trim());
        online = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        songTitle = fields[6].trim();
    }

    private StreamStatus() {
    }

    public String getSongTitle() {
        return songTitle;
    }
}
