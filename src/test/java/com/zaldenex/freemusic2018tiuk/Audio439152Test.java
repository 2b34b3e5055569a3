/*
 * Exercises the Audio439152 screen under Robolectric, with a tall h1280dp configuration, and opens
 * it fresh through the home screen before every test. Each test acts as a user would: it taps rows
 * and buttons, picks options-menu items and row context-menu entries, or drags the seek bar. It
 * then checks the result on the AudioService or AudioCacheService instance that Host hands out,
 * and on views, dialogs, toasts or the intents the screen started. The tap, menu and contextMenu
 * helpers call Host.run after acting, so each assertion sees the settled outcome. A few tests skip
 * that call on purpose, to look at a state that is still pending.
 */
package com.zaldenex.freemusic2018tiuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Audio439152 screen's jobs, opened from the home screen as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class Audio439152Test {
    /**
     * Points to the remote track shown in row 2. The download tests cache it, and the share test
     * expects it after the track title in the shared text.
     */
    private static final String REMOTE_TONE = "http://localhost:8089/audio/tone1.wav";

    /**
     * Kept so that one test can turn the screen through Host.turn, which hands back the activity
     * that replaces it.
     */
    private ActivityController<Audio439152> controller;
    private Audio439152 screen;
    private RecyclerView rows;

    /**
     * Runs before each test. Host.setUp comes first, and the screen and its list are then read
     * from the controller that Host.openFromHome returns.
     */
    @Before
    public void openFromHome() throws Exception {
        Host.setUp(true);
        controller = Host.openFromHome(Audio439152.class);
        screen = controller.get();
        rows = screen.findViewById(R.id.recycler);
    }

    private AudioService audio() {
        return Host.service(AudioService.class);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so this
     * throws NullPointerException for such a row instead of failing an assertion.
     */
    private View row(int position) {
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void tap(View view) throws Exception {
        view.performClick();
        Host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        Host.run();
    }

    /**
     * The entry is chosen by its displayed text, which is resolved from the string resource
     * against the screen.
     */
    private void contextMenu(int position, int entry) throws Exception {
        Host.pickFromContextMenu(row(position), screen.getString(entry));
        Host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads from the most recently shown dialog, so a test that opens two dialogs dismisses the
     * first one before reading the second.
     */
    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheTracksWithThePlaylistExpanded() {
        // Seven rows means the playlist has been expanded by the time setup returns.
        assertEquals(7, rows.getAdapter().getItemCount());
        assertEquals("Low Tone", rowText(0, R.id.row_title));
        assertEquals("Stand-in Tone Two", rowText(5, R.id.row_title));
    }

    @Test
    public void upGoesToTheHomeScreen() {
        // No Host.run here: the Up item starts the home screen and finishes this one straight from
        // the menu click.
        shadowOf(screen).clickMenuItem(android.R.id.home);

        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRowPlays() throws Exception {
        // One tap does three things: it starts playback in the service, marks the row's status,
        // and swaps the play button for pause.
        tap(row(1));

        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals("Middle Tone", text(R.id.track_title));
        assertEquals(screen.getString(R.string.row_playing), rowText(1, R.id.row_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseNextPreviousAndSeek() throws Exception {
        tap(row(0));
        tap(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());
        assertEquals(screen.getString(R.string.row_paused), rowText(0, R.id.row_status));

        tap(screen.findViewById(R.id.next));
        assertEquals("Middle Tone", text(R.id.track_title));
        tap(screen.findViewById(R.id.prev));
        assertEquals("Low Tone", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would. Progress 500
        // becomes a playback position of 500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.run();
        assertEquals(500, audio().getCurrentPosition());
        // The reset entry on the playing row moves the position back below the 500 set just
        // before.
        contextMenu(0, R.string.audio_context_menu_reset);
        assertTrue(audio().getCurrentPosition() < 500);
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        // The options menu overrides the modes that the indicator buttons set a moment earlier.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    }

    @Test
    public void stop() throws Exception {
        tap(row(0));
        menu(R.id.stop);

        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Once playback stops, the row's status text is cleared to an empty string.
        assertEquals("", rowText(0, R.id.row_status));
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndAnAssetsTags() throws Exception {
        // The stream first: Robolectric prepares a managed dialog only when it creates it, and
        // the asset's info (Audio439152TrackTagsCallback) has the dialog built anew.
        contextMenu(3, R.string.audio_context_menu_track_info);
        // Row 3 is the stream, so its title ends with the stream's own title.
        assertTrue(dialogText(R.id.title_text).endsWith("Tones, Endless"));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        // The status ends with the bitrate string formatted with 64.
        assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, 64)));
        ShadowDialog.getLatestDialog().dismiss();

        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Low Tone", dialogText(R.id.title_text));
        assertEquals(Host.ARTIST, dialogText(R.id.artist_text));
        assertEquals(Host.ALBUM, dialogText(R.id.album_text));
    }

    @Test
    public void assetsTrackInfoGoesOnWhenTheScreenTurnsBeforeItsListIsLoaded() throws Exception {
        // No Host.run after the pick, so the info lookup is still pending when the screen turns.
        // The new activity then shows the result.
        Host.pickFromContextMenu(row(0), screen.getString(R.string.audio_context_menu_track_info));
        screen = Host.turn(controller, 3);
        Host.run();

        assertEquals(Host.ARTIST, dialogText(R.id.artist_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionSteps() throws Exception {
        // Only the first entry goes through the permission steps. The notification and alarm
        // entries that follow are picked without that wrapper.
        Host.allowThroughPermissionSteps(screen, () -> {
            contextMenu(0, R.string.audio_context_menu_ringtone);
            return null;
        });
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        // Sharing a row that is not playing sends ACTION_SEND with the row's title in the
        // "listening to" text.
        contextMenu(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Middle Tone"), shared.getStringExtra(Intent.EXTRA_TEXT));

        tap(row(2));
        // Sharing from the menu while row 2 plays adds a space and the track's URL after the text.
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Remote Tone") + " " + REMOTE_TONE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainWithProgressShown() throws Exception {
        // The item is kept by identity, so the comparison below shows that the refresh put in a
        // new object.
        Object before = ((PlaylistAdapter) rows.getAdapter()).getItem(6);
        // Host.run is held back so the refresh item's progress action view can be checked while
        // the expansion is still pending. After the run, that view is gone.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
        Host.run();

        Object after = ((PlaylistAdapter) rows.getAdapter()).getItem(6);
        assertTrue(after != before);
        assertEquals("Stand-in Radio", ((AudioItem) after).title);
        assertNull(MenuItemCompat.getActionView(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
    }

    @Test
    public void downloadsShowsCachedDeletesAndCancels() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // A download picked from the context menu stores both the cached flag and a file on disk.
        contextMenu(2, R.string.audio_context_menu_download);
        assertTrue(cache.isCached(REMOTE_TONE));
        File file = new File(cache.getCachedPath(REMOTE_TONE));
        assertTrue(file.exists());
        // The row shows it at once: the adapter redraws on the cache service's status broadcast.
        assertEquals(screen.getString(R.string.row_cached), rowText(2, R.id.row_status));

        // Delete clears the cached flag and also removes the file.
        contextMenu(2, R.string.audio_context_menu_delete);
        assertFalse(cache.isCached(REMOTE_TONE));
        assertFalse(file.exists());

        // Download-and-play starts playback of the remote track and leaves it cached.
        contextMenu(2, R.string.audio_context_menu_download_and_play);
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals("Remote Tone", text(R.id.track_title));
        assertTrue(cache.isCached(REMOTE_TONE));

        // A download cancelled while it waits in the queue is not kept.
        String tone2 = "http://localhost:8089/audio/tone2.wav";
        // Picked without Host.run, so the download is still QUEUED when its state is read.
        // Cancelling it then leaves it uncached and CANCELLED.
        Host.pickFromContextMenu(row(5), screen.getString(R.string.audio_context_menu_download));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(tone2).state);
        contextMenu(5, R.string.audio_context_menu_cancel_download);
        assertFalse(cache.isCached(tone2));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(tone2).state);
    }
}
