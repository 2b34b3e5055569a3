/*
 * Exercises the Audio439153 screen the way the Audio439152 tests do, but opens it by hand. Setup
 * builds the home activity, clicks the list entry whose text matches the screen's title, and
 * builds the screen from the intent the home screen started. Row context menus are reached through
 * choose, which long-presses a laid-out row and clicks the matching entry in the AlertDialog list
 * that appears. Tests then check the shared AudioService from Host, along with views, dialogs,
 * toasts and started intents or services.
 */
package com.zaldenex.freemusic2018tiuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio439153 screen, opened from the home screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio439153Test {
    private Audio439153 screen;
    private RecyclerView list;

    @Before
    public void openFromHome() throws Exception {
        Host.setUp(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Assumes the home screen's content view holds its ListView as the first child.
        ListView screens = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // Clicks every entry whose text equals the screen's title. The intent that the click
        // starts is the one read back below.
        for (int i = 0; i < screens.getCount(); i++) {
            if (screens.getItemAtPosition(i).toString().equals(home.getString(R.string.Audio439153_activity_title))) {
                screens.performItemClick(screens, i, i);
            }
        }
        Intent opened = shadowOf(home).getNextStartedActivity();
        // Building from the home screen's intent gives the screen the same extras a real launch
        // would pass. setup runs create, start and resume.
        screen = Robolectric.buildActivity(Audio439153.class, opened).setup().get();
        Host.run();
        list = screen.findViewById(R.id.recycler);
    }

    private AudioService player() {
        return Host.service(AudioService.class);
    }

    private void tap(View view) throws Exception {
        view.performClick();
        Host.run();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void choose(int row, int entry) throws Exception {
        // findViewByPosition returns null for a row that is not laid out, so only visible rows can
        // be chosen.
        list.getLayoutManager().findViewByPosition(row).performLongClick();
        // The long press must have shown an AlertDialog with a list. Otherwise the cast or the
        // list lookup fails.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(screen.getString(entry))) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        Host.run();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheExpandedPlaylist() {
        // This screen's list has six rows, and its first row is the track that is second in the
        // Audio439152 list.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Middle Tone", ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void rowPlays() throws Exception {
        tap(list.getLayoutManager().findViewByPosition(0));
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        // The title view shows exactly the service's now-playing text.
        assertEquals(player().getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseNextPreviousAndSeek() throws Exception {
        tap(list.getLayoutManager().findViewByPosition(0));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.run();
        assertEquals(500, player().getCurrentPosition());
        tap(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
        tap(screen.findViewById(R.id.next));
        // Next and previous are checked by playlist index here, going from 0 to 1 and back to 0.
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        tap(screen.findViewById(R.id.prev));
        assertEquals(0, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeat() throws Exception {
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // Menu clicks without Host.run still change the mode by the time clickMenuItem returns.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void stop() throws Exception {
        tap(list.getLayoutManager().findViewByPosition(0));
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // Row 0 is an asset, so its dialog shows the artist, album and year tags.
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals(Host.ARTIST, dialogText(R.id.artist_text));
        assertEquals(Host.ALBUM, dialogText(R.id.album_text));
        assertEquals(Host.YEAR, dialogText(R.id.year_text));
    }

    @Test
    public void trackInfoShowsTheLiveStreamStatus() throws Exception {
        // Row 2 is the live stream. Its title combines the station name and the stream title, and
        // the status starts with the online text.
        choose(2, R.string.audio_context_menu_track_info);
        assertTrue(dialogText(R.id.title_text).endsWith("Stand-in Radio - Tones, Endless"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void waitingDialogClosesForAnUnreadableAssetAndAMissingItem() throws Exception {
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).uri = "missing.wav";
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals("Middle Tone", dialogText(R.id.title_text));
        // (the screen removes its waiting dialog; Robolectric's removeDialog only forgets it)
        assertNull(shadowOf(screen).getDialogById(Audio439153.DIALOG_WAITING_FOR_TRACK_INFO));

        // Showing the waiting dialog with no info request pending makes the screen remove it again
        // and show the unable-to-get-info toast.
        screen.showDialog(Audio439153.DIALOG_WAITING_FOR_TRACK_INFO);
        Host.run();
        assertNull(shadowOf(screen).getDialogById(Audio439153.DIALOG_WAITING_FOR_TRACK_INFO));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionSteps() throws Exception {
        // Only the ringtone entry is wrapped in the permission steps. The notification and alarm
        // entries rely on having passed them once.
        Host.allowThroughPermissionSteps(screen, () -> {
            choose(0, R.string.audio_context_menu_ringtone);
            return null;
        });
        choose(0, R.string.audio_context_menu_notification_sound);
        choose(0, R.string.audio_context_menu_alarm_sound);
        // All three sound types are read back through RingtoneManager against the application
        // context.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type));
        }
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        choose(0, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Middle Tone"), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Playing row 1 and then sharing from the menu appends that track's URL after the
        // now-playing text.
        tap(list.getLayoutManager().findViewByPosition(1));
        shadowOf(screen).clickMenuItem(R.id.share);
        String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(screen.getString(R.string.listening_to, player().getNowPlayingText()) + " http://localhost:8089/audio/tone2.wav", text);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Before Host.run, refresh has already queued a service intent whose action ends in
        // PlaylistManager.action.EXPAND. After the run, the list again holds six rows.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        Host.run();
        assertEquals(6, list.getAdapter().getItemCount());
    }
}
