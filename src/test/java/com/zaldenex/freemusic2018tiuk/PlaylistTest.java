package com.zaldenex.freemusic2018tiuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of count asset tracks, using each name as file, title and description
     * alike; for example, 3 gives tone0.wav, tone1.wav and tone2.wav.
     */
    private static Playlist assets(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "tone" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("list", "List").addTracks(files, files, files, types).build();
    }

    @Test
    public void buildsFromResourceArraysLeavingPlaylistEntriesToTheManager() {
        // isExpandable is true for these arrays, yet the playlist built from them below still has
        // four items.
        assertTrue(Playlist.isExpandable(context, R.array.Audio439152_track_types, R.array.Audio439152_track_files));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "key";
        Playlist playlist = builder.addTracks(context, R.array.Audio439152_track_files, R.array.Audio439152_track_titles,
                R.array.Audio439152_track_descriptions, R.array.Audio439152_track_types).build();

        assertEquals("key", playlist.id);
        assertEquals(4, playlist.size());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.getCurrentItem().isAsset());
        // Index 2 is remote, while the live stream at index 3 is not counted as remote.
        assertTrue(playlist.getItem(2).isRemote());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertFalse(playlist.getItem(3).isRemote());
        // Past the last index, getItem returns null rather than throwing.
        assertNull(playlist.getItem(4));
    }

    @Test
    public void savesAndLoadsJsonKeepingTheContentTimestamp() throws Exception {
        Playlist playlist = assets(3);
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // 25 hours is 25 * 3600 * 1000 = 90,000,000 ms, one hour past the 24-hour mark.
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        playlist.timestamp = dayAndHourAgo;
        new Playlist.PlaylistLoader(playlist).write(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // readPlaylist is given no file name, so it relies on this earlier readHeader call.
        loader.readHeader(context, "list.json");
        assertEquals(dayAndHourAgo, loader.timestamp);
        Playlist loaded = loader.readPlaylist(context);
        assertEquals("list", loaded.id);
        assertEquals(3, loaded.size());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("tone2.wav", loaded.getUri(2));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // A re-save keeps the stale timestamp, so the managers' 24-hour check still fires.
        new Playlist.PlaylistLoader(loaded).write(context, "list.json");
        loader = new Playlist.PlaylistLoader();
        loader.readHeader(context, "list.json");
        assertEquals(dayAndHourAgo, loader.timestamp);

        try {
            // A file that was never written makes readHeader throw FileNotFoundException; any
            // other outcome fails the test.
            new Playlist.PlaylistLoader().readHeader(context, "missing.json");
            throw new AssertionError("a missing file must throw");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expandsRemotePlaylistsLeavingOutOneThatCantBeFetched() throws Exception {
        StandInServer.start(8089);
        Playlist playlist = new Playlist.PlaylistBuilder("list", "List").addTracks(
                new String[] { "tone1.wav", "http://localhost:8089/missing.m3u", "http://localhost:8089/playlist.m3u" },
                new String[] { "Tone", "Missing", "Remote" }, new String[] { "", "", "" },
                new String[] { "asset", "playlist", "playlist" }).build();

        // Three entries become four: the asset stays first, the unfetchable playlist is dropped,
        // and the fetched playlist contributes three items at indices 1 to 3.
        assertEquals(4, playlist.size());
        assertEquals("http://localhost:8089/audio/tone1.wav", playlist.getUri(1));
        assertEquals("Stand-in Tone One", playlist.getItem(1).title);
        assertTrue(playlist.getItem(2).isRemote());
        assertEquals("http://localhost:8089/stream", playlist.getUri(3));
        assertTrue(playlist.getItem(3).type.isLiveStream());
    }

    @Test
    public void shuffleKeepsItemOrderAndVisitsEachTrackOnce() {
        Playlist playlist = assets(5);
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        // The current index is 2 when shuffling, and it is the first index recorded below.
        playlist.shuffle();

        Set<Integer> visited = new HashSet<Integer>();
        visited.add(playlist.getCurrentIndex());
        // advance returns false once the shuffled order is used up; a repeated index would make
        // the add return false and fail.
        while (playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(5, visited.size());
        // Shuffling changes only the play order, because the items keep their positions, so
        // getUri(i) still follows the build order.
        for (int i = 0; i < 5; i++) {
            assertEquals("tone" + i + ".wav", playlist.getUri(i));
        }
    }

    @Test
    public void repeatModeRulesAtTheEndOfTheList() {
        Playlist playlist = assets(3);
        playlist.setCurrentIndex(2);

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off at the last index, advance refuses and the index stays at 2.
        assertFalse(playlist.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.TrackAdvance.AUTOMATIC));
        // With one-track repeat, the same track plays again, so advance succeeds but the index
        // stays at 2.
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.TrackAdvance.AUTOMATIC));
        // With all-track repeat, the list wraps from the last index back to 0.
        assertEquals(0, playlist.getCurrentIndex());

        // A manual advance moves on whatever the repeat mode.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.TrackAdvance.MANUAL));
        // From index 0, the manual step goes to 1 even with one-track repeat set.
        assertEquals(1, playlist.getCurrentIndex());
    }
}
