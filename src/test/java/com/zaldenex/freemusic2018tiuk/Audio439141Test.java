/*
 * Robolectric tests that open the Audio439141 screen from home through Host and drive it with
 * rows, buttons, the options menu and row context menus. The tests check AudioService, the
 * on-screen texts, dialogs, the default sounds and share intents. The activity controller is kept
 * so that one test can turn the screen. In this list, row 0 is "Middle Tone" and row 1 is "Low
 * Tone".
 */
package com.zaldenex.freemusic2018tiuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Audio439141 screen's jobs, opened from the home screen as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class Audio439141Test {
    /**
     * Kept for Host.turn in the rotation test. The screen field is replaced by the activity that
     * turn returns.
     */
    private ActivityController<Audio439141> controller;
    private Audio439141 screen;
    private RecyclerView rows;

    @Before
    public void openFromHome() throws Exception {
        Host.setUp(true);
        controller = Host.openFromHome(Audio439141.class);
        screen = controller.get();
        rows = screen.findViewById(R.id.recycler);
    }

    private AudioService audio() {
        return Host.service(AudioService.class);
    }

    private View row(int position) {
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) throws Exception {
        row(position).performClick();
        Host.run();
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        Host.run();
    }

    private void contextMenu(int position, int entry) throws Exception {
        Host.pickFromContextMenu(row(position), screen.getString(entry));
        Host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheTracksWithThePlaylistExpanded() {
        assertEquals(7, rows.getAdapter().getItemCount());
        assertEquals("Middle Tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aRowPlays() throws Exception {
        tapRow(1);

        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        // The player's title view shows the tapped row's track.
        assertEquals("Low Tone", text(R.id.track_title));
    }

    @Test
    public void pauseNextPreviousAndSeek() throws Exception {
        tapRow(0);
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());

        // Next from row 0 reaches row 1, "Low Tone", and prev returns to "Middle Tone".
        tap(R.id.next);
        assertEquals("Low Tone", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Middle Tone", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.run();
        assertEquals(500, audio().getCurrentPosition());
        assertEquals(500, seekBar.getProgress());
        // 500 ms is 0 whole seconds, so the m:ss time shows 0:00 even though the seek bar shows
        // 500.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    }

    @Test
    public void stop() throws Exception {
        tapRow(0);
        menu(R.id.stop);

        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());
        // After stopping, the current time is back at 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheStreamsStatus() throws Exception {
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        // The asset row's dialog shows the artist and year tags that setUp provides.
        assertEquals(Host.ARTIST, ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(Host.YEAR, ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        info.dismiss();
        // Robolectric prepares a managed dialog only when it creates it, a device each time it shows
        screen.removeDialog(2);

        // Row 3 is the live stream. Its status goes into the shoutcast field and starts with the
        // online text.
        contextMenu(3, R.string.audio_context_menu_track_info);
        String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void assetsTrackInfoGoesOnWhenTheScreenTurnsBeforeItsListIsLoaded() throws Exception {
        // Host.run is not called before the turn, so the track info request is still pending when
        // the screen is recreated.
        Host.pickFromContextMenu(row(0), screen.getString(R.string.audio_context_menu_track_info));
        screen = Host.turn(controller, 3);
        Host.run();

        // After the turn, the dialog still shows the artist, so the request completed on the new
        // screen.
        assertEquals(Host.ARTIST, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionSteps() throws Exception {
        // Only the ringtone request runs inside allowThroughPermissionSteps. The other two use the
        // same row afterwards.
        Host.allowThroughPermissionSteps(screen, () -> {
            contextMenu(1, R.string.audio_context_menu_ringtone);
            return null;
        });
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        contextMenu(0, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Middle Tone"), shared.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(2);
        menu(R.id.share);
        // Sharing while remote row 2 plays adds the remote file's url after the listening_to text.
        assertEquals(screen.getString(R.string.listening_to, "Remote Middle Tone") + " http://localhost:8089/audio/tone2.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Object before = ((PlaylistAdapter) rows.getAdapter()).getItem(6);
        menu(R.id.refresh);

        Object after = ((PlaylistAdapter) rows.getAdapter()).getItem(6);
        // An identity check: refresh must replace row 6 with a new item object.
        assertTrue(after != before);
        assertEquals("Stand-in Radio", ((AudioItem) after).title);
    }
}
