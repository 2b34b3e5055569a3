package com.zaldenex.freemusic2018tiuk;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks. A row's position, the item's index and the track index sent to
 * AudioService are one number, so shuffling never moves items: it makes a separate play order.
 */
public class Playlist {

    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * AUTOMATIC is the move at the end of a track, which follows the repeat mode; MANUAL is the
     * user's next, which always moves on.
     */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String comment;
    /** The assets folder that asset items are named in; null or "" for the assets root. */
    public String folder;
    public String ownerClassName;
    public PlaylistSource source;
    public PlaylistShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the list's content was made; kept through saving and loading. */
    long timestamp;

    private List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** The item indices in play order while shuffled; null until shuffle() first runs. */
    private List<Integer> order;

    private Playlist() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order that starts at the current track, so one pass plays every
     * track once.
     */
    public void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order. Returns false, staying on the last track, when an
     * automatic advance with repeat OFF reaches the end.
     */
    public boolean advance(final TrackAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        final boolean automatic = (advance == TrackAdvance.AUTOMATIC);
        if (automatic && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playIndex(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition() - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = playIndex(position);
        return true;
    }

    private int playPosition() {
        if (shuffleMode != PlaylistShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (order == null || order.size() != items.size()) {
            shuffle();
        }
        return order.indexOf(currentIndex);
    }

    private int playIndex(final int position) {
        return (shuffleMode == PlaylistShuffleMode.SHUFFLE) ? order.get(position) : position;
    }

    public boolean isSamePlaylist(final Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Each playlist makes its own play order, so only the same object shares this one.
     */
    public boolean hasSameOrder(final Playlist other) {
        return other == this;
    }

    public boolean isEqualTo(final Object other) {
        return other == this;
    }

    /**
     * The callers' hook before comparing playlists. A playlist keeps no state outside itself, so
     * there is nothing to check.
     */
    public static void verifyState() {
    }

    /**
     * True when the arrays hold a remote playlist entry, which must be expanded off the UI thread
     * (by the screen's PlaylistManager).
     */
    public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static class PlaylistBuilder {
        /** Becomes the playlist's id. */
        public String key;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String comment;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean parsing;
        private volatile boolean building;

        public PlaylistBuilder(final Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(final String id, final String title) {
            this.key = id;
            this.title = title;
        }

        /**
         * Adds the tracks of four string-array resources, on the UI thread: remote playlist
         * entries are left for the PlaylistManager to expand.
         */
        public PlaylistBuilder addTracks(final Context context, final int filesRes, final int titlesRes,
                final int descriptionsRes, final int typesRes) {
            final Resources resources = context.getResources();
            addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes), false);
            return this;
        }

        /**
         * Adds the tracks on a worker thread, fetching each remote playlist entry and adding its
         * entries instead. An entry that can't be fetched is left out.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles,
                final String[] descriptions, final String[] types) {
            addTracks(files, titles, descriptions, types, true);
            return this;
        }

        private void addTracks(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types, final boolean expand) {
            parsing = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                if (type != AudioItem.TrackType.PLAYLIST) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                } else if (expand) {
                    addPlaylistEntries(files[i], titles[i], descriptions[i]);
                }
            }
            parsing = false;
        }

        /**
         * Reads an M3U playlist: "#EXTINF:-1,Title" before an entry marks a live stream, any
         * other length a file. Entries are resolved against the playlist's address.
         */
        private void addPlaylistEntries(final String url, final String title, final String description) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = title;
                boolean live = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        live = line.startsWith("#EXTINF:-1");
                        final int comma = line.indexOf(',');
                        entryTitle = (comma >= 0) ? line.substring(comma + 1) : title;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(entryTitle, description, new URL(new URL(url), line).toString(),
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                        entryTitle = title;
                        live = false;
                    }
                }
                reader.close();
            } catch (final IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** Called from the main thread while a worker thread builds. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isParsing() {
            return parsing;
        }

        public boolean isBuilding() {
            return building;
        }

        public Playlist build() {
            building = true;
            final Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.comment = comment;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            playlist.timestamp = System.currentTimeMillis();
            building = false;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in an app-private file, or reads one back in two steps: the header
     * (its timestamp) and then the playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread. */
        public volatile LoaderState state = LoaderState.IDLE;
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException.
         */
        public void readHeader(final Context context, final String name) throws IOException {
            state = LoaderState.READING;
            try {
                final InputStream in = context.openFileInput(name);
                final StringBuilder text = new StringBuilder();
                try {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null && state != LoaderState.CANCELLED) {
                        text.append(line).append('\n');
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            } catch (final JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (final IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Makes the playlist from what readHeader read; null when cancelled.
         */
        public Playlist readPlaylist(final Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            try {
                final Playlist playlist = new Playlist();
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.comment = json.optString("comment", null);
                playlist.ownerClassName = json.optString("ownerClassName", null);
                playlist.source = PlaylistSource.valueOf(json.getString("source"));
                playlist.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.timestamp = timestamp;
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject entry = items.getJSONObject(i);
                    final AudioItem item = new AudioItem(entry.optString("title", null),
                            entry.optString("description", null), entry.optString("uri", null),
                            AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    playlist.items.add(item);
                }
                playlist.currentIndex = json.getInt("currentIndex");
                if (state == LoaderState.READING) {
                    state = LoaderState.DONE;
                }
                return playlist;
            } catch (final JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes to a temporary file and renames it, so a failed write leaves the old file whole.
         */
        public void write(final Context context, final String name) throws IOException {
            state = LoaderState.WRITING;
            try {
                final JSONObject json = new JSONObject();
                json.put("timestamp", playlist.timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("comment", playlist.comment);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                final JSONArray items = new JSONArray();
                for (final AudioItem item : playlist.items) {
                    final JSONObject entry = new JSONObject();
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    entry.put("uri", item.uri);
                    entry.put("type", item.type.name());
                    items.put(entry);
                }
                json.put("items", items);

                final String tempName = name + ".tmp";
                final OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (!new File(context.getFilesDir(), tempName).renameTo(context.getFileStreamPath(name))) {
                    throw new IOException("Can't rename " + tempName + " to " + name);
                }
                state = LoaderState.DONE;
            } catch (final JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (final IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }
}
