/*
 * Tests AudioService through its start intents. Setup gives it a two-track asset playlist, with
 * "Low" at index 0 and "High" at index 1, owned by Audio439152. A local receiver records each
 * STATE_CHANGED state name in order and keeps the latest NOW_PLAYING_TEXT_CHANGED text. endTrack
 * moves the main looper clock on by 1000 ms, which matches the 1000 ms duration the service
 * reports, so a playing track reaches its end. The download tests first clear the service's
 * playlist and pass the manager's load intent, so the service must get the list from
 * Audio439152_PlaylistManager.
 */
package com.zaldenex.freemusic2018tiuk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.zaldenex.freemusic2018tiuk.";
    /**
     * The file the playlist manager saves the list to and later loads it from.
     */
    private static final String FILE = "Audio439152_playlist.json";

    private final List<String> states = new ArrayList<>();
    private String nowPlaying;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        Host.setUp(false);
        service = Host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are told apart by whether they carry the STATE extra. Any other
                // matching broadcast overwrites nowPlaying.
                if (intent.hasExtra(PREFIX + "extra.STATE")) {
                    states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
                } else {
                    nowPlaying = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                }
            }
        }, filter);
        // The four arrays run in parallel by index and give the files, titles, descriptions and
        // track types.
        playlist = new Playlist.PlaylistBuilder("list", "List").addTracks(
                new String[] {"tone1.wav", "tone2.wav"}, new String[] {"Low", "High"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        // The owner decides which screen the playback notification opens, as the first test
        // checks.
        playlist.ownerClassName = Audio439152.class.getName();
        service.setPlaylist(playlist);
    }

    /**
     * Tests pass -1 for actions that do not use a track index.
     */
    private void send(String action, int index) throws Exception {
        service.startService(new Intent(action, null, service, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", index));
        Host.run();
    }

    /** Sends PLAY for track 1 as a finished download does, with the manager to ask for the list. */
    private void playAsADownloadDoes(String playlistId) throws Exception {
        // With no playlist in the service, PLAY can only find its list through the load intent for
        // FILE sent with it.
        service.setPlaylist(null);
        PendingIntent load = PendingIntent.getService(service, 0,
                Audio439152_PlaylistManager.createLoadIntent(service, FILE), 0);
        service.startService(new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", playlistId)
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", load));
        Host.run();
    }

    private void endTrack() {
        // 1000 ms equals the duration that playsAnAssetTrack expects, so one call ends a playing
        // track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsAnAssetTrack() throws Exception {
        // Starting a track emits Preparing and then Playing, and the now-playing text becomes the
        // title of index 1.
        send(service.getPlayAction(), 1);

        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("High", nowPlaying);
        assertEquals(1000, service.getDuration());
        // The notification opens the screen that owns the list.
        assertEquals(Audio439152.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pausesResumesAndMovesToNextAndPrevious() throws Exception {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

        states.clear();
        // Resuming from pause emits only Playing, with no Preparing state.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Playing"), states);

        send(service.getNextAction(), -1);
        assertEquals("High", nowPlaying);
        send(service.getPreviousAction(), -1);
        assertEquals("Low", nowPlaying);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void pauseWhileATrackStartsCallsTheStartOff() throws Exception {
        // Started without Host.run, so the track is still preparing when pause arrives. The start
        // is then dropped, and Stopped follows Preparing.
        service.startService(new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 0));
        send(service.getPauseAction(), -1);

        assertEquals(List.of("Preparing", "Stopped"), states);
    }

    @Test
    public void advancesAtATracksEndByTheRepeatMode() throws Exception {
        // With ONE_TRACK the service stays on index 1. With ALL_TRACKS it wraps from the last
        // track to "Low". With OFF it moves on to "High" and then stops at the end of the last
        // track.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        endTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        endTrack();
        assertEquals("Low", nowPlaying);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        endTrack();
        assertEquals("High", nowPlaying);
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void downloadAndPlayAsksTheManagerForItsList() throws Exception {
        // The screen is gone; its manager holds the list in its file, and the service none.
        Audio439152_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager saves its current list to FILE, so the service can load it later by id.
        service.startService(new Intent(Audio439152_PlaylistManager.ACTION_SAVE, null, service,
                Audio439152_PlaylistManager.class).putExtra(Audio439152_PlaylistManager.EXTRA_FILENAME, FILE));
        playAsADownloadDoes("list");

        assertEquals("list", service.getPlaylist().id);
        assertEquals("High", nowPlaying);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void downloadAndPlayWaitingForAListPlaysItOnceExpanded() throws Exception {
        // The manager has no file yet; its list is expanded, and not saved, while the service waits.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(service);
        builder.key = "Audio439152";
        Audio439152_PlaylistManager.setCurrentPlaylist(builder.build());
        playAsADownloadDoes("Audio439152");
        service.startService(new Intent(Audio439152_PlaylistManager.ACTION_EXPAND, null, service,
                Audio439152_PlaylistManager.class)
                .putExtra(Audio439152_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio439152_track_files)
                .putExtra(Audio439152_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio439152_track_titles)
                .putExtra(Audio439152_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.Audio439152_track_descriptions)
                .putExtra(Audio439152_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio439152_track_types));
        Host.run();

        // The service ends up with the manager's expanded list, the same size, and is playing.
        assertEquals(Audio439152_PlaylistManager.getCurrentPlaylist().size(), service.getPlaylist().size());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }
}
