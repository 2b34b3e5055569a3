/*
 * Robolectric tests that open the Audio439150 screen from home through Host, one test for each
 * job: list, playback, auto play, controls, modes, stop, track info, sounds, sharing and refresh.
 * The text helpers read from the screen's or the latest dialog's decor view. Every action is
 * followed by Host.run() before its assertions.
 */
package com.zaldenex.freemusic2018tiuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job of the Audio439150 screen, opened from the home screen as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class Audio439150Test {
    private Audio439150 screen;
    private RecyclerView rows;

    @Before
    public void openFromHome() throws Exception {
        Host.setUp(true);
        screen = Host.openFromHome(Audio439150.class).get();
        rows = screen.findViewById(R.id.recycler);
    }

    private static AudioService audio() {
        return Host.service(AudioService.class);
    }

    private void click(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        Host.run();
    }

    private void menu(int itemId) throws Exception {
        shadowOf(screen).clickMenuItem(itemId);
        Host.run();
    }

    private void playRow(int position) throws Exception {
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.run();
    }

    private void rowMenu(int position, int entry) throws Exception {
        Host.pickFromContextMenu(rows.findViewHolderForAdapterPosition(position).itemView, screen.getString(entry));
        Host.run();
    }

    /**
     * Reads a TextView's text from whatever view tree is passed, whether the screen's or a
     * dialog's.
     */
    private static String text(View shown, int id) {
        return ((TextView) shown.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    @Test
    public void listShowsTheTracksAndTheExpandedPlaylist() {
        assertEquals("Tone Mix", screen.getTitle().toString());
        assertEquals(7, rows.getAdapter().getItemCount());
        assertEquals("Mix Low Tone", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.row_title));
        assertEquals("Stand-in Radio", text(rows.findViewHolderForAdapterPosition(6).itemView, R.id.row_title));
    }

    @Test
    public void aRowPlays() throws Exception {
        playRow(1);

        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals("Mix Middle Tone", audio().getCurrentItem().title);
        // The same title must appear in both the service's current item and the on-screen player.
        assertEquals("Mix Middle Tone", text(R.id.track_title));
    }

    @Test
    public void anAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenTurns() throws Exception {
        // A second instance is built with the AutoPlayTrack extra set to 1, and on setup it plays
        // row 1's track.
        ActivityController<Audio439150> opened = Robolectric.buildActivity(Audio439150.class,
                new Intent(screen, Audio439150.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = opened.get();
        Host.run();
        assertEquals("Mix Middle Tone", audio().getCurrentItem().title);
        menu(R.id.stop);
        // Recreating keeps the intent and its extra. Playback is still stopped afterwards, so the
        // auto play does not run again after recreation.
        opened.recreate();
        Host.run();

        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());
    }

    @Test
    public void pauseNextPreviousAndSeek() throws Exception {
        playRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());

        click(R.id.next);
        assertEquals("Mix Middle Tone", audio().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Mix Low Tone", audio().getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called as a user drag would call it. The service position is expected to
        // become 500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.run();
        assertEquals(500, audio().getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
        click(R.id.indicator_shuffle);
        // Unlike the other screens' tests, this one reads the shuffle mode from the service
        // itself, not from its playlist.
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    }

    @Test
    public void stop() throws Exception {
        playRow(0);
        menu(R.id.stop);

        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());
        // Stopping resets the shown time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        rowMenu(0, R.string.audio_context_menu_track_info);

        assertEquals(Host.ARTIST, dialogText(R.id.artist_text));
        assertEquals(Host.ALBUM, dialogText(R.id.album_text));
        assertEquals(Host.YEAR, dialogText(R.id.year_text));
        // An asset track has no stream status, so the shoutcast field is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStatusOfTheLiveStream() throws Exception {
        rowMenu(3, R.string.audio_context_menu_track_info);

        String status = dialogText(R.id.shoutcast_text);
        // The live stream row's status starts with the localized online text.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionSteps() throws Exception {
        // The ringtone request for row 0 goes through the permission steps. The notification and
        // alarm sounds are then set from row 1, outside them.
        Host.allowThroughPermissionSteps(screen, () -> {
            rowMenu(0, R.string.audio_context_menu_ringtone);
            return null;
        });
        rowMenu(1, R.string.audio_context_menu_notification_sound);
        rowMenu(1, R.string.audio_context_menu_alarm_sound);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        rowMenu(2, R.string.audio_context_menu_share);
        // Sharing remote row 2 from its context menu appends the remote url after the "Listening
        // to" text.
        assertEquals("Listening to Mix Remote Tone http://localhost:8089/audio/tone1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        playRow(1);
        menu(R.id.share);
        // Sharing the playing asset row gives only the title, with no url.
        assertEquals("Listening to Mix Middle Tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While refresh is running, the menu item shows an action view, and that view is removed
        // when the work completes.
        assertNotNull(refresh.getActionView());
        Host.run();

        assertNull(refresh.getActionView());
        // After refreshing, the playlist manager's stored status is SAVED and the list has seven
        // rows again.
        assertEquals(PlaylistStatus.SAVED, Audio439150_PlaylistManager.getStatus(screen));
        assertEquals(7, rows.getAdapter().getItemCount());
    }
}
