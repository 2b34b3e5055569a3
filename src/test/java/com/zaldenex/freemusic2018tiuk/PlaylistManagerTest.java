/*
 * Drives the playlist manager service through a load, an expand, a save and a second load, each
 * started by an intent and carried out by Host.run, and checks the local broadcasts it sends and
 * the current playlist it leaves. A receiver records each broadcast in the order it arrives. The
 * expanded playlist is kept so its item count and URIs can be compared with what the second load
 * brings back.
 */
package com.zaldenex.freemusic2018tiuk;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio439152_playlist.json";

    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Host.run idles the main looper and runs every started service until none is left, so the
     * manager's work and its broadcasts are done before this returns.
     */
    private void handle(Context context, Intent intent) throws Exception {
        context.startService(intent.setClass(context, Audio439152_PlaylistManager.class));
        Host.run();
    }

    @Test
    public void loadsExpandsSavesAndLoadsAgain() throws Exception {
        // Passing false leaves the storage and settings permissions ungranted.
        Host.setUp(false);
        Context app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {Audio439152_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio439152_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio439152_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audio439152_PlaylistManager.BROADCAST_PLAYLIST_SAVED}) {
            filter.addAction(action);
        }
        // An incoming broadcast that carries the default category matches only if the filter lists
        // that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern removes everything up to the last dot, so an action ending in
                // ".PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);

        handle(app, Audio439152_PlaylistManager.createLoadIntent(app, FILE));
        // Nothing has been saved under this name yet, so the first load is expected to report not
        // loaded.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts);

        // Expansion works on the current playlist, so one is set first; the key becomes the
        // playlist's id, which is checked after reloading.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio439152";
        Audio439152_PlaylistManager.setCurrentPlaylist(builder.build());
        // The extras carry resource ids of four parallel arrays: files, titles, descriptions and
        // track types.
        handle(app, new Intent(Audio439152_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio439152_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio439152_track_files)
                .putExtra(Audio439152_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio439152_track_titles)
                .putExtra(Audio439152_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.Audio439152_track_descriptions)
                .putExtra(Audio439152_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio439152_track_types));
        Playlist expanded = Audio439152_PlaylistManager.getCurrentPlaylist();
        handle(app, new Intent(Audio439152_PlaylistManager.ACTION_SAVE)
                .putExtra(Audio439152_PlaylistManager.EXTRA_FILENAME, FILE));
        handle(app, Audio439152_PlaylistManager.createLoadIntent(app, FILE));

        // The second load succeeds because the save before it wrote the file.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"),
                broadcasts);
        Playlist loaded = Audio439152_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio439152", loaded.id);
        assertEquals(builder.ownerClassName, loaded.ownerClassName);
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++) {
            assertEquals(expanded.getUri(i), loaded.getUri(i));
        }
    }
}
