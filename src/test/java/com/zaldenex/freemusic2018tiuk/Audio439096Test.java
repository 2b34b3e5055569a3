/*
 * Robolectric tests that open the Audio439096 screen from home through Host and use it as a user
 * would: tapping rows and player buttons and picking options and row context menu entries. Each
 * helper runs Host.run() after the action, and the test asserts after that. The tests check
 * AudioService's state, the screen's views, toasts, the track info dialog, the default sounds and
 * the share intents. Every test starts from the same seven-row list that setUp prepares.
 */
package com.zaldenex.freemusic2018tiuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio439096 screen's jobs, opened from the home screen as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class Audio439096Test {
    /**
     * The share test expects the text for the playing remote row to end with this url.
     */
    private static final String REMOTE_TONE = "http://localhost:8089/audio/tone2.wav";

    private Audio439096 screen;
    private RecyclerView rows;

    @Before
    public void openFromHome() throws Exception {
        Host.setUp(true);
        // The genre is registered for the data source named "asset". The track info test expects
        // "Test Tones" back as the genre of the asset row.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Test Tones");
        screen = Host.openFromHome(Audio439096.class).get();
        rows = screen.findViewById(R.id.recycler);
    }

    private AudioService audio() {
        return Host.service(AudioService.class);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so a test can
     * only use rows that are on screen. The class runs with a 1280dp-high screen.
     */
    private View row(int position) {
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(View view) throws Exception {
        view.performClick();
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

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads from the latest dialog Robolectric recorded, which here is the track info dialog that
     * was just opened.
     */
    private View info(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String infoText(int id) {
        return ((TextView) info(id)).getText().toString();
    }

    /**
     * Seven rows: the playlist's tracks plus the items its expansion added, with row 5 as checked
     * here.
     */
    @Test
    public void listShowsTheTracksWithThePlaylistExpanded() {
        assertEquals(7, rows.getAdapter().getItemCount());
        assertEquals("Classic Low Tone", text(row(0), R.id.row_title));
        assertEquals("Stand-in Tone Two", text(row(5), R.id.row_title));
    }

    @Test
    public void aRowPlays() throws Exception {
        tap(row(1));

        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals("Classic Middle Tone", text(screen.findViewById(R.id.music_controls), R.id.track_title));
    }

    /**
     * From row 0, next moves to row 1's track and prev moves back.
     */
    @Test
    public void pauseNextPreviousAndSeek() throws Exception {
        tap(row(0));
        tap(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());

        tap(screen.findViewById(R.id.next));
        assertEquals("Classic Middle Tone", audio().getNowPlayingText());
        tap(screen.findViewById(R.id.prev));
        assertEquals("Classic Low Tone", audio().getNowPlayingText());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 500 is then
        // expected as the player position in milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.run();
        assertEquals(500, audio().getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
        // The first tap turns shuffle on and shows a toast. The repeat tap moves repeat to
        // ONE_TRACK. The menu items then set both modes directly, whatever they were before.
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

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
        // Once playback stops, the play button is visible again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAsCommentAndAnAssetsGenreAndUrl() throws Exception {
        // The stream first: Robolectric prepares a managed dialog only when it creates it, and
        // the asset's info (Audio439096TrackTagsCallback) has the dialog built anew.
        contextMenu(3, R.string.audio_context_menu_track_info);
        // For the live stream row, the status goes into the comment field, starting with the
        // online text, and the genre heading is hidden.
        String status = infoText(R.id.comment_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("http://localhost:8089/stream", infoText(R.id.url_text));
        assertEquals(View.GONE, info(R.id.genre_heading).getVisibility());
        // Dismissed so that the next getLatestDialog call finds the asset's dialog and not this
        // one.
        ShadowDialog.getLatestDialog().dismiss();

        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Classic Low Tone", infoText(R.id.title_text));
        assertEquals(Host.ARTIST, infoText(R.id.artist_text));
        assertEquals("Test Tones", infoText(R.id.genre_text));
        // For an asset, the url field shows only the file name, not a full url.
        assertEquals("tone1.wav", infoText(R.id.url_text));
        assertEquals(View.GONE, info(R.id.comment_heading).getVisibility());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionSteps() throws Exception {
        // Only the first request runs inside allowThroughPermissionSteps. The notification and
        // alarm requests below run outside it.
        Host.allowThroughPermissionSteps(screen, () -> {
            contextMenu(0, R.string.audio_context_menu_ringtone);
            return null;
        });
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);

        // Each of the three sound types must now have a default uri set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        contextMenu(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Sharing from a row's context menu sends ACTION_SEND with the listening_to text for that
        // row's title.
        assertEquals(screen.getString(R.string.listening_to, "Classic Middle Tone"), shared.getStringExtra(Intent.EXTRA_TEXT));

        tap(row(2));
        menu(R.id.share);
        // Sharing what is playing after tapping remote row 2 adds a space and the remote url after
        // the text.
        assertEquals(screen.getString(R.string.listening_to, "Remote Classic Tone") + " " + REMOTE_TONE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Object before = ((PlaylistAdapter) rows.getAdapter()).getItem(6);
        menu(R.id.refresh);

        Object after = ((PlaylistAdapter) rows.getAdapter()).getItem(6);
        // Compared by identity: refreshing must put a new item at row 6, not keep the old object.
        assertTrue(after != before);
        assertEquals("Stand-in Radio", ((AudioItem) after).title);
    }
}
