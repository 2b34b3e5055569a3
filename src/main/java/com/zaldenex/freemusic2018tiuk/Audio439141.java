/*
 * Runs a playlist screen: it builds or loads a list of audio tracks, shows it in a RecyclerView,
 * and passes play, pause, seek, shuffle and repeat choices to a bound AudioService. Loading and
 * expanding the list happen in a separate playlist manager service, which reports back through
 * local broadcasts. The audio service also reports state, position, now-playing text and errors
 * through local broadcasts, and these drive the control bar. Services are bound and receivers
 * registered in onStart and released in onStop, so audioService and audioCacheService can be null
 * and are checked before use. A background cache sync task matches cache entries against files on
 * disk and the current playback, and the row context menu sets tracks as ringtones behind a
 * permission chain, shows track info, shares, and manages downloads.
 */
package com.zaldenex.freemusic2018tiuk;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance takes every input on this screen: taps on the control bar through onClick, and row
 * taps and row context menus from the PlaylistAdapter through the two listener interfaces.
 */
public class Audio439141 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this screen shares one navigation helper; isParentReachable
     * asks it about the "material" parent.
     */
    private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();
    /**
     * Both receivers are created and registered in onStart and set back to null in onStop, and the
     * null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when Playlist.isExpandable says the track resources need expanding. The list then comes
     * from the playlist manager service instead of being built directly from the resource arrays.
     * It is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreateOptionsMenu only when needRefresh is true. Otherwise it is null, and the
     * refresh animation can only be recorded as a request, not shown.
     */
    private MenuItem refreshItem;
    /**
     * The screen's own list. It can be replaced by the service's list object when both are the
     * same playlist, or by the manager's current list when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or list refresh plays track 0, unless autoPlayTrack
     * names a track.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the app name resource has not been resolved yet; onCreate resolves it once through
     * AppNameHelper.
     */
    int appNameRes = -1;
    /**
     * The chosen sound action and track index, kept while the user passes through the
     * write-settings screen and the permission dialog. -1 means no request is waiting, and every
     * branch that ends a request puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when the service connects and cleared in onDestroy. Every caller checks for null,
     * because the service is only bound between onStart and onStop.
     */
    private AudioService audioService;
    /**
     * A single Toast is reused, so quick taps on the shuffle or repeat icons replace the text
     * instead of queuing one toast per tap.
     */
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cached title view. playTrack and onStop set it to null, and updateControls treats a null
     * titleView as a reason to rewrite the title from the service's now-playing text.
     */
    private TextView titleView;
    private int toolbarColor;
    /**
     * Starting tints only; applyThemeColors replaces both from the toolbar theme or the swatch
     * icon color before the icons are tinted with them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * audioBinding becomes true when bindService is called and audioBound becomes true once the
     * connection arrives. onStart checks both so that a bind already in progress is not repeated.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * needRefresh decides whether the options menu keeps its refresh item. refreshing records that
     * an animation was asked for before the menu item existed, and it is saved across recreation.
     */
    private boolean refreshing;
    private boolean needRefresh;
    /**
     * Feature switches for the row context menu. Each one adds its entry in
     * onCreateItemContextMenu and is checked again when the entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick; it says whether the next tick shows or hides the elapsed time.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitleText, saved across recreation. Several handlers compare it
     * with the no_track string to decide whether the title should be overwritten or blanked.
     */
    private String statusText;
    /**
     * Created with the activity, so runnables posted from the track-info callbacks run on the
     * activity's thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Content and scroll offset of the track info dialog (id 2). showTrackInfo fills these,
     * onPrepareDialog copies them into the views, and the instance state keeps them so the dialog
     * can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose info is being looked up and the task doing it. A saved pendingItem tells a
     * recreated screen that a lookup was still running.
     */
    AudioItem pendingItem;
    InfoLoadTask pendingTask;
    /**
     * Read by isNewStatusUrl and kept in the instance state. Being volatile, a write on any thread
     * is visible to the thread that reads it.
     */
    volatile String lastBadStatusUrl;
    /**
     * Inflated by onCreateDialog for id 2. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    private static boolean ready = true;
    /**
     * Track index to play once both the list and the service are ready; -1 means none. The value
     * is kept in the instance state so it survives recreation.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and put back to false by the next
     * onPause.
     */
    private boolean configChanging;
    /**
     * Bound cache service and its connection flag. cacheBound takes the result of bindService, so
     * a bind that fails is not unbound later.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi audioCacheApi;
    private boolean cacheBound;
    /**
     * At most one sync task is kept; startCacheSync cancels the previous one before it starts a
     * new one.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;

    // Toggles the elapsed time on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current blinkVisible and then flips it, so the elapsed time
        // alternates between shown and hidden on successive ticks.
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so a tick before the
            // first time update does nothing.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text for one track: the title, then any album, artist and year in parentheses,
     * then the URI if the item says it is shareable, all placed into the listening_to string.
     * Example: title "Song", album "Live", no artist, year "1999" gives "Song (Live, 1999)". When
     * the title is empty, only the URI is used and the other fields are ignored. A null track
     * leaves the description empty.
     */
    private String describeTrack(AudioItem track) {
        String description = "";

        if (track != null) {
            String title = track.title;
            String album = track.album;
            String artist = track.artist;
            String year = track.year;

            if (title != null && title.length() > 0) {
                description = title;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of the three fields is
                // non-empty; fields are joined with ", " in the order album, artist, year.
                if ((haveAlbum || haveArtist || haveYear)) {
                    description += " (";

                    if (haveAlbum) {
                        description += album;

                        if (haveArtist)
                            description += ", " + artist;

                        if (haveYear)
                            description += ", " + year;
                    } else if (haveArtist) {
                        description += artist;

                        if (haveYear)
                            description += ", " + year;
                    } else if (haveYear) {
                        description += year;
                    }

                    description += ")";
                }

                // The URI is added only for items whose hasShareableUrl is true, separated by one
                // space from the text before it.
                if (track.hasShareableUrl()) {
                    String url = track.uri;

                    if (description.length() > 0)
                        description += " ";

                    description += url;
                }
            } else {
                String url = track.uri;

                if (url != null && url.length() > 0)
                    description = url;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Runs the storage-permission step for setting a track as a ringtone, notification or alarm
     * sound. The second argument carries the playlist index of the chosen track,
     * and setAsSound receives it as that index. The action value is also the permission request
     * code, which is how onRequestPermissionsResult knows what to do once access is granted.
     */
    private void requestStoragePermission(int action, int trackIndex) {
        // Both values are stored before any dialog appears, because the rationale dialog and
        // onRequestPermissionsResult read them later instead of the arguments.
        pendingPermissionType = action;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio439141.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale path is taken when the platform asks for an explanation first. The
            // request is only sent if the user then presses OK, and any other answer drops the
            // pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio439141.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored action is passed as the request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio439141.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio439141.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Permission is already held, so the sound is set at once and the pending pair is
            // cleared, since no result callback will come.
            switch (action) {
                case PERMISSION_SET_AS_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;

                case PERMISSION_SET_AS_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case PERMISSION_SET_AS_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);

                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the largest age it may have. onCreate passes FRESH_MILLISECS, which is 24 × 60 × 60 × 1000 =
     * 86,400,000 ms, or 0 while track info is showing or being fetched. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent msg = new Intent("com.zaldenex.freemusic2018tiuk.Audio439141.PlaylistManager.action.LOAD",
                                null, this, Audio439141_PlaylistManager.class);
        msg.putExtra(EXTRA_FILENAME, "Audio439141_playlist.json");
        msg.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(msg);
    }

    /**
     * Fills the info fields and opens the info dialog. The pending fields are cleared first, so a
     * recreation after this point does not start the lookup again. The dialog work is posted to
     * the handler so that it runs on the activity's thread whichever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog (id 3) before the info dialog (id 2) is shown.
                    removeDialog(3);

                    String metadataDescription;

                    // The test against StreamStatus.empty() is by reference. Metadata that passes
                    // it adds the song title to the heading and fills the status lines.
                    if (metadata != null && metadata != StreamStatus.empty()) {
                        String nl = System.getProperty("line.separator");
                        int songTitleLength = metadata.getSongTitle().length();

                        // Example: item title "Radio One" and song title "Tune" give "Radio One",
                        // a blank line, then "Tune". An empty song title leaves just the item
                        // title.
                        trackInfoTitle = (songTitleLength > 0) ? (item.title + nl + nl + metadata.getSongTitle()) : item.title;

                        // Any non-zero online value counts as online.
                        String status = metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        metadataDescription = status + nl
                                + getString(R.string.metadata_current_listeners,
                                            metadata.currentListeners, metadata.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners,
                                            metadata.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners,
                                            metadata.maxListeners) + nl
                                + getString(R.string.metadata_bitrate,
                                            metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadataDescription = "";
                    }

                    // The stream status lines go into the shoutcast section. Artist, album and
                    // year are cleared, so onPrepareDialog hides those sections for this kind of
                    // info.
                    trackInfoShoutcast = metadataDescription;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills
                    // the views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * The track-info callbacks and fallbacks reach the screen through these four.
     */
    static void showTrackInfo(Audio439141 screen, AudioItem item, StreamStatus metadata) {
        screen.showTrackInfo(item, metadata);
    }

    // The lookup is over, so a configuration change won't start it again.
    static void clearPendingTrackInfo(Audio439141 screen) {
        screen.pendingTask = null;
        screen.pendingItem = null;
    }

    // New info starts at the top of the dialog.
    static void resetTrackInfoScroll(Audio439141 screen) {
        screen.trackInfoScrollY = 0;
    }

    // Drops the info dialog shown before, so the next one is built with fresh views.
    static void removeTrackInfoDialog(Audio439141 screen) {
        screen.removeDialog(2);
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive tint. SHUFFLE keeps the current
     * drawable and uses the active tint. Any other mode resets the drawable, tints it inactive and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode mode) {
        int color;
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list. The service list is
     * reshuffled only when there is no screen list or hasSameOrder reports a different order, so a
     * list already shuffled through playlist is not shuffled again. The mode is then stored as its
     * enum name, which getShuffleMode later reads back with valueOf.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = (audioService != null)
                ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if ((mode == Playlist.PlaylistShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        // Only icon taps pass toast text; menu choices pass null and stay silent.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF and ALL_TRACKS show the plain repeat drawable and ONE_TRACK shows the repeat-one
     * drawable. OFF gets the inactive tint and the other two the active tint, applied after the
     * switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color;
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the screen's list, the icon and the stored preference, so
     * the next getRepeatMode call returns the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the state says playing and the service's list is this
     * screen's list; otherwise the play button shows. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url never counts as new. Any other url counts as new unless it equals lastBadStatusUrl.
     */
    private boolean isNewStatusUrl(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Steps are checked in this order: storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and not a ringtone on a device without phone service. Only when all
     * pass is SetRingtoneService started with the item, the playlist folder and the ringtone type.
     * Each failed step shows its own long toast.
     */
    private void setAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                // An out-of-range index leaves item null, which leads to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeLabel(ringtoneType);

                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent msg = new Intent(this, SetRingtoneService.class);

                        msg.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.AUDIO_ITEM", (Parcelable) item);
                        msg.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msg.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(msg);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeLabel(ringtoneType);

            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage,
                                            typeName),
                            Toast.LENGTH_LONG).show();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes through the binder's serviceRef, and the later steps check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            // The controls are updated before the list is reconciled, so a service that is already
            // playing this list shows its state straight away.
            updateControls();

            // Resuming into a paused track of this list restarts the blinking of the elapsed time.
            if ((audioService != null) && isPlaylistPlaying() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds the same playlist, the screen adopts the
                    // service's object, so both share one current index and shuffle order, and the
                    // adapter is moved to that object too.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // startPosition 0 and setResumePlayback(false) make the next play start from the
                        // beginning rather than a resumed position.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter itemAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (itemAdapter != null)
                            itemAdapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // An explicit autoPlayTrack takes precedence over a pending play of track 0, and
                // both requests are cleared once acted on.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn from the stored modes, which may differ from the modes on the
            // list the service held.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// switchTo and mergeAndDelete run before startCacheSync, so the sync reads cache
			// entries only after those two calls have finished.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio439141_cache.dat");
            startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            // Only the flag and audioCacheApi are cleared here; the sync task and menu handlers
            // check audioCacheService itself.
            cacheBound = false;
			audioCacheApi = null;
		}
	};

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling in this screen
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldenex.freemusic2018tiuk.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.zaldenex.freemusic2018tiuk.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's list, so playback
            // from another list does not move these controls.
            if (!isPlaylistPlaying())
                return;

			if ("com.zaldenex.freemusic2018tiuk.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.STATE");

                // The STATE extra must be the name of a PlaybackState constant, because valueOf
                // turns it back into the enum.
                switch (AudioService.PlaybackState.valueOf(name)) {
                    // Preparing shows the pause button, stops the blinking and resets the seek bar
                    // and elapsed time to 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                }

				// Each state change redraws the rows, so the playing indicator in the list follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.zaldenex.freemusic2018tiuk.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
                    // A missing SEEK_POSITION extra gives 0. The same value sets the bar and,
                    // formatted by TimeFormatter, the elapsed time text.
                    int progress = intent.getIntExtra("com.zaldenex.freemusic2018tiuk.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
			} else if ("com.zaldenex.freemusic2018tiuk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track string. While the service is
                // stopped and the title is not already no_track, the title is blanked instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) &&
                         (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null) &&
                         !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitleText(nowPlayingText);
            } else if ("com.zaldenex.freemusic2018tiuk.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zaldenex.freemusic2018tiuk.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.ERROR_MESSAGE");

				// A null message leaves the title as it was.
				if (errorMessage != null)
					setTrackTitleText(errorMessage);
			}
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is worked out before the list is replaced, so it compares the service's list
            // with the old screen list. A service with no list counts as holding this one.
            boolean isServiceList = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

            // The stored repeat and shuffle modes override whatever the loaded list carried. After
            // the list is attached and shown, it is saved back and the controls are updated.
            if ("com.zaldenex.freemusic2018tiuk.Audio439141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist currentList = Audio439141_PlaylistManager.getCurrentPlaylist();

                if (currentList != null) {
                    playlist = currentList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (isServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if ((audioService != null) && isPlaylistPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.zaldenex.freemusic2018tiuk.Audio439141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zaldenex.freemusic2018tiuk.Audio439141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist currentList = Audio439141_PlaylistManager.getCurrentPlaylist();

                if (currentList != null) {
                    playlist = currentList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.zaldenex.freemusic2018tiuk.Audio439141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zaldenex.freemusic2018tiuk.Audio439141.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only an expansion error
                // stops the refresh animation; load and save errors are ignored here.
                String status = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus =
                        (status != null) ? PlaylistStatus.valueOf(status) : null;

                if (playlistStatus != null) {
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
	}

    // Hands the loaded list to the audio service, keeping the service's current track selected
    private void attachPlaylistToService(Playlist list) {
        if ((audioService != null) && (list != null)) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                // Playlist.verifyState() runs before any comparison, so the identity and
                // same-list checks below see its result.
                Playlist.verifyState();

                // isEqualTo is checked against the playlist field, which both callers set to list
                // just before the call. When the service already holds that object, no index
                // matching is needed.
                if (!serviceList.isEqualTo(playlist)) {
                    // A service list from a different playlist is left alone, and the method
                    // returns without handing the new list over.
                    if (!serviceList.isSamePlaylist(list))
                        return;

                    // The service list's index is kept while it still points at the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URI. Example: the item at index 3 of the old list is
                    // found at index 5 of the new list, so the new list's current index becomes 5.
                    int index = serviceList.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = list.indexOf(currentItem);

                            if (index == -1)
                                index = list.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (list.isValidIndex(index))
                        list.setCurrentIndex(index);
                }

                // The new list takes over the service's playback state, so it shows the same
                // playing or paused state.
                list.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no list or held the same playlist; the service then
            // plays from the new list starting at position 0.
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of parent screens come from a string-array resource and are used by the base
        // class for up navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the shared navigation helper finds the "material"
        // parent reachable.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A toolbar colour of -1 means the swatch has none, so the control bar keeps its background.
     * The icon colour goes to applyThemeColors, where -1 likewise means the theme colour is
     * resolved.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlLayout != null)
                controlLayout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(iconColor);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is fetched first, since onStart registers every receiver
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio439141_activity_title);
		// The control bar is a ViewStub replaced by the music_controls layout. It is inflated
		// before the button lookups below, which would otherwise find nothing.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        boolean trackInfoLookupPending = false;

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout.
            controls.setInflatedId(View.NO_ID);

            if (controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        // The RecyclerView gets a fixed size and a vertical LinearLayoutManager; refreshList later
        // sets the adapter on it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppNameHelper.getAppNameResId(this);

        // On recreation, the track-info fields, status text and refresh flags come back from the
        // bundle, and the saved title is shown again at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            lastBadStatusUrl = savedInstanceState.getString(STATE_KEY_LAST_BAD_STATUS_URL);
            pendingItem = savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
            // A saved pendingItem means a lookup was running, which later makes the load accept a
            // saved list of any age.
            trackInfoLookupPending = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_KEY_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_KEY_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_KEY_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_KEY_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_KEY_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_KEY_STATUS);

            if (statusText != null)
                setTrackTitleText(statusText);

            refreshing = savedInstanceState.getBoolean(STATE_KEY_REFRESHING);
            needRefresh = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_EXPANDABLE);
        }

        Intent startIntent = getIntent();

        if (startIntent != null) {
            // An AutoPlayTrack extra of -1, or a missing extra, means no track is auto-played.
            // A recreated screen takes the saved value, so a track already played isn't played again.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_AUTO_PLAY_TRACK, -1)
                    : startIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from the saved file with the
        // one-day age limit, or 0 while track info is involved. A plain list is built at once from
        // the four resource arrays under a fixed key and shown.
        if (!Audio439141_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio439141_track_types,
                            R.array.Audio439141_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad((!showingTrackInfo && !trackInfoLookupPending) ? FRESH_MILLISECS : 0);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = "Audio439141/playlist_855315_650169_439141";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio439141_track_files,
                        R.array.Audio439141_track_titles,
                        R.array.Audio439141_track_descriptions,
                        R.array.Audio439141_track_types);
                // The built list takes the stored shuffle and repeat modes and this class's name
                // as its owner.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // When the manager is busy, expandability is computed only on a first start, since a
            // recreated screen restored it from the bundle. The running load or expansion will
            // report through the receiver.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio439141_track_types,
                                R.array.Audio439141_track_files);
                needRefresh = playlistExpandable;
            }

            // While expanding, startRefreshAnimation records the request if the menu item doesn't
            // exist yet, and onCreateOptionsMenu then shows it.
            if (Audio439141_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyThemeColors resolve the icon colour from the toolbar theme;
        // onToolbarSwatchReady may apply it again with a swatch colour.
        applyThemeColors(-1);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio439141_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown in the action bar with the share
        // icon; otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list can be expanded. If a refresh was asked for
        // before this menu existed, the animation is started now that the item is available.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshing)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries are set from the stored modes each time the menu opens, so
        // they match changes made through the icons.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                MenuItem selectedMenuItem = shuffleSubMenu.findItem((getShuffleMode() ==
                                                        Playlist.PlaylistShuffleMode.SEQUENTIAL)
                                                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (selectedMenuItem != null)
                    selectedMenuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int viewId = R.id.repeat_mode_off;

                // The entry defaults to repeat-off and is then chosen to match the stored repeat
                // mode.
                switch (repeatMode) {
                    case OFF:
                        viewId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        viewId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        viewId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selectedMenuItem = repeatSubMenu.findItem(viewId);

                if (selectedMenuItem != null)
                    selectedMenuItem.setChecked(true);
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Share text is chosen in order: the service's now-playing text and any shareable URI
            // when the service is prepared; otherwise describeTrack of the screen list's current
            // track; and when both give nothing, the app name in the listening_to string.
            case R.id.share: {
                    String shareText = "";

                    if ((audioService != null) && audioService.isPrepared()) {
                        String trackTitle = audioService.getNowPlayingText();

                        // The no_track text is treated as empty, so "nothing playing" is not
                        // shared.
                        if ((trackTitle != null) && (trackTitle.length() > 0) &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        if ((currentItem != null) && currentItem.hasShareableUrl()) {
                            if (shareText.length() > 0)
                                shareText = shareText + " ";

                            shareText = shareText + currentItem.uri;
                        }
                    } else if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();

                        if (currentIndex != -1) {
                            AudioItem currentTrack = playlist.getCurrentItem();

                            shareText = describeTrack(currentTrack);
                        }
                    }

                    if (shareText.length() == 0)
                        shareText = getString(R.string.listening_to,
                                AppNameHelper.getAppName(this, appNameRes));

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(sendIntent);
                }

                result = true;
                break;

            // The shuffle entries leave result false, so after the mode changes the item is also
            // passed to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries act only when a list exists; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;

            // Stop is sent as an intent to the service's stop action, not as a direct call, so the
            // service handles it like its other commands.
            case R.id.stop:
                if (audioService != null) {
                    Intent msg = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(msg);
                }

                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                result = true;
                break;

            // Refresh saves the scroll position and state first, then expands the list again from
            // the resources, which also starts the refresh animation.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
        }

        // Unhandled items go to the base class, whose answer is returned.
        if (!result) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    @Override
    protected void onUserLeaveHint() {
	}

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending item is stored only while a lookup is running, so onCreate can tell that a
        // lookup was interrupted.
        if (pendingItem != null)
            state.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingItem);

        state.putString(STATE_KEY_LAST_BAD_STATUS_URL, lastBadStatusUrl);
        // autoPlayTrack is saved so a recreated screen doesn't use the start intent's value again
        // after it was cleared.
        state.putInt(EXTRA_AUTO_PLAY_TRACK, autoPlayTrack);

        state.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                state.putInt(STATE_KEY_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        state.putString(STATE_KEY_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_KEY_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_KEY_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_KEY_INFO_YEAR, trackInfoYear);
        state.putString(STATE_KEY_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_KEY_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(STATE_KEY_REFRESHING, refreshing);
        state.putBoolean(STATE_KEY_NEED_REFRESH, needRefresh);
        state.putBoolean(STATE_KEY_EXPANDABLE, playlistExpandable);
        state.putString(STATE_KEY_STATUS, statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
        super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change; onPause clears the
        // mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved each time the screen leaves the
        // foreground, for refreshList and later starts to read.
        savePlaybackState();
        configChanging = false;
    }

    @Override
	protected void onRestart() {
		super.onRestart();

        // Only expandable lists are checked on restart. An EXPANDED status from the manager
        // triggers a new expansion, and a SAVED status reloads the file with the one-day age
        // limit.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus listManagerStatus = Audio439141_PlaylistManager.getStatus(this);

            if (listManagerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (listManagerStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(FRESH_MILLISECS);
            }
        }
	}

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start, so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent both binds and names the action. BIND_AUTO_CREATE creates the service
        // if needed, and the result arrives in audioConnection.
        if (!audioBound && !audioBinding) {
            audioBinding = true;

            Intent startAudioService = new Intent(
                    "com.zaldenex.freemusic2018tiuk.audio.action.START", null, this, AudioService.class);

            startAudioService.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYER_TYPE", 0);
            bindService(startAudioService, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is given bindService's result, so a failed bind leaves it false and onStop
        // won't unbind.
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.zaldenex.freemusic2018tiuk.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts from the audio service.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zaldenex.freemusic2018tiuk.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.zaldenex.freemusic2018tiuk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldenex.freemusic2018tiuk.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldenex.freemusic2018tiuk.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldenex.freemusic2018tiuk.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zaldenex.freemusic2018tiuk.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.zaldenex.freemusic2018tiuk.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // The playlist receiver listens for load, not-loaded, saved, expanded and error broadcasts
        // from this screen's playlist manager.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zaldenex.freemusic2018tiuk.Audio439141.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.zaldenex.freemusic2018tiuk.Audio439141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldenex.freemusic2018tiuk.Audio439141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldenex.freemusic2018tiuk.Audio439141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldenex.freemusic2018tiuk.Audio439141.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio439141.PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Controls are updated at once from whatever service state is known, before any broadcast
        // arrives.
        updateControls();
    }

	@Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved before the screen stops, unless a save or expansion is under way.
        if (playlistExpandable && !Audio439141_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled, since the cache service is unbound just below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is unbound too.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped, so the next updates look them up again;
        // the refresh animation flag is cleared too.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running track-info lookup is cancelled, so its callback does not reach a destroyed
        // screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        // The blink timer is stopped so it no longer toggles the time view after destruction.
        if (blinkTimer != null)
            blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The track info view is inflated once per dialog and kept in trackInfoView for
            // onPrepareDialog and onSaveInstanceState. Pressing OK or cancelling clears
            // showingTrackInfo, so the dialog is not restored after recreation.
            case 2: // Track info dialog
                LayoutInflater inflater =
                        LayoutInflater.from(Audio439141.this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio439141.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                Audio439141.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio439141.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            // An indeterminate progress dialog shown while track info is fetched. Cancelling it
            // stops the running task, clears the pending item and removes the dialog so it is
            // built afresh next time.
            case 3: // Getting track info dialog
                ProgressDialog progressDialog = new ProgressDialog(Audio439141.this);
                progressDialog.setMessage(
                  getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      if (pendingTask != null) {
                          pendingTask.cancel(true);
                          pendingTask = null;
                          pendingItem = null;
                          removeDialog(3);
                      }
                  }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track info dialog
                // The views are filled only while showingTrackInfo is true. Each section (artist,
                // album, year, stream status, description) shows its heading, divider and text
                // when the value is non-empty, and hides all three otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView theTextView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);

                    // An empty or missing title is shown as the track_has_no_title string.
                    String title = ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                            getString(R.string.track_has_no_title);

                    if (theTextView != null)
                        theTextView.setText(title);

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);

                    theTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (theTextView != null) {
                            theTextView.setText(trackInfoArtist);
                            theTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (theTextView != null)
                            theTextView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    theTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (theTextView != null) {
                            theTextView.setText(trackInfoAlbum);
                            theTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (theTextView != null)
                            theTextView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    theTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (theTextView != null) {
                            theTextView.setText(trackInfoYear);
                            theTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (theTextView != null)
                            theTextView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    theTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (theTextView != null) {
                            theTextView.setText(trackInfoShoutcast);
                            theTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (theTextView != null)
                            theTextView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    theTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (theTextView != null) {
                            theTextView.setText(trackInfoDescription);
                            theTextView.setVisibility(View.VISIBLE);

                            // The restore of the saved scroll offset is posted, so it runs after
                            // the new text has been laid out; scrolling at once could be cut short
                            // by the old content height.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                      scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (theTextView != null)
                            theTextView.setVisibility(View.GONE);
                    }
                }

                break;

            // Preparing the progress dialog is what starts the lookup for pendingItem. Live
            // streams fetch stream metadata, assets read tags from the bundled file, and other
            // items read tags from their URI.
            case 3: // Getting track info dialog
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // A live stream's metadata is fetched only when isNewStatusUrl accepts its
                        // url. Otherwise the info dialog opens at once with empty metadata.
                        if (isNewStatusUrl(pendingItem.uri)) {
                            final AudioItem item = pendingItem;

                            FetchMetadataTask.ItemCallback metadataCallback = new Audio439141StreamStatusCallback(this, item);

                            // pendingTask is set before execute(), so cancelling
                            // the progress dialog or onDestroy can stop the fetch.
                            FetchMetadataTask fetchTask = new FetchMetadataTask(metadataCallback);
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[]{ item.uri });
                        } else {
                            showTrackInfo(pendingItem, StreamStatus.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        TrackInfoCallback infoCallback = new Audio439141TrackTagsCallback(this, item);

                        // An asset is opened from the playlist folder when one is set. Example:
                        // folder "music" and URI "a.mp3" give "music/a.mp3"; an empty folder
                        // leaves "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                            pendingTask = assetInfoTask;

                            try {
                                String filename = item.uri;
                                String path = playlist != null ? playlist.folder : null;

                                if ((path != null) && !"".equals(path))
                                    filename = path + "/" + filename;

                                AssetFileDescriptor afd =
                                        getAssets().openFd(filename);

                                assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio439141TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Other items are read from their URI by a stream info task, kept in
                            // pendingTask so it can be cancelled.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With no pendingItem there is nothing to look up, so the progress dialog
                    // removes itself on the next loop pass and says track info is unavailable.
                    if (handler != null) {
                        handler.post(new Audio439141TrackInfoUnavailable(this));
                    }
                }

                break;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the RecyclerView's no-position value, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id, which onContextItemSelected reads
        // back as the track index. The group id picks the action: 6 track info, 1 ringtone, 2
        // notification sound, 3 alarm sound, 4 share.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            String title;

            if (item != null) {
                menu.setHeaderTitle(item.title);
                title = getString(R.string.audio_context_menu_track_info);
                menu.add(6, position, 0, title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with phone service, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasPhoneService()) {
                title = getString(R.string.audio_context_menu_ringtone);
                menu.add(1, position, 0, title);
            }

            if (notificationEnabled) {
                title = getString(R.string.audio_context_menu_notification_sound);
                menu.add(2, position, 0, title);
            }

            if (alarmEnabled) {
                title = getString(R.string.audio_context_menu_alarm_sound);
                menu.add(3, position, 0, title);
            }

            if (shareEnabled) {
                title = getString(R.string.audio_context_menu_share);
                menu.add(4, position, 0, title);
            }
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position, and -1 marks entries not added by this screen, which
        // go to the base class.
        int index = item.getItemId();
        boolean logEvent = false;
        Intent intent;

        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem itemAtIndex = playlist.getItem(index);

                    if (itemAtIndex != null) {
                        itemAtIndex.type.isLiveStream();
                        // Setting pendingItem before showDialog(3) is required, because
                        // onPrepareDialog for id 3 starts the lookup for that item.
                        pendingItem = itemAtIndex;
                        showDialog(3);
                    }
                }

                break;

            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // Setting a system sound first needs write-settings access and then storage
                    // permission. Without write-settings access, the user is sent to the settings
                    // screen, and onActivityResult continues to the storage step.
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_SET_AS_RINGTONE, index);
                    else
                        requestWriteSettings(PERMISSION_SET_AS_RINGTONE, index);
                }

                break;

            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_SET_AS_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettings(PERMISSION_SET_AS_NOTIFICATION_SOUND, index);
                }

                break;

            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_SET_AS_ALARM_SOUND, index);
                    else
                        requestWriteSettings(PERMISSION_SET_AS_ALARM_SOUND, index);
                }

                break;

            case 4:
                // share
                if (shareEnabled) {
                    // Errors are collected in errorId, so a toast and a share intent are never
                    // both produced.
                    int errorId = -1;
                    intent = null;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);

                        if (currentItem != null) {
                            String shareText = describeTrack(currentItem);

                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameRes));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }

                    if (errorId != -1)
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            // Groups 14 and 15 both play the chosen row.
            case CONTEXT_MENU_GROUP_PLAY:
            case 15:
                // Play
                playTrack(index);
                logEvent = true;
                break;

            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause
                if (audioService != null) {
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing; for any other row nothing is sent.
                    boolean isServicePlaylist = playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isServicePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_STOP:
                // Stop
                if (audioService != null) {
                    boolean isServicePlaylist = playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isServicePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_RESET:
                // Reset
                if ((audioService != null) && (playlist != null)) {
                    // The current track is rewound in the service and its stored cache progress
                    // cleared. Another row only has its cache progress cleared, which needs the
                    // cache service. The rows are redrawn only when something was reset.
                    boolean reset = false;
                    boolean isCurrentTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        reset = true;

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD:
                // Download
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);

                    // Only remote, non-live items are downloaded. The bound cache service is
                    // called directly; when unbound, a DOWNLOAD intent with autoplay off starts
                    // the service instead.
                    if ((currentItem != null) && currentItem.isRemote() &&
                            !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.uri);
                        } else {
                            intent = new Intent("com.zaldenex.freemusic2018tiuk.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI",
                                    currentItem.uri);
                            intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);

                    if ((currentItem != null) && currentItem.isRemote() &&
                            !currentItem.type.isLiveStream()) {
                        // Two separate request codes come from NotificationIds.nextId(): one for the
                        // play intent and one for the load intent. With flag 0, PendingIntents
                        // with the same request code and an equal intent would resolve to the same
                        // token, so distinct codes keep these two apart.
                        int playRequestCode = NotificationIds.nextId();

                        // The play intent carries the track index, player type, playlist id,
                        // manager prefix and title, plus a nested PendingIntent that reloads the
                        // playlist file, so the track can be played after the download finishes
                        // even if the screen has gone.
                        String title = currentItem.title;
                        Intent audioIntent = new Intent("com.zaldenex.freemusic2018tiuk.audio.action.PLAY",
                                null, this, AudioService.class);

                        audioIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        audioIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            audioIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYLIST_ID",
                                                 playlist.id);

                        audioIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYLIST_MANAGER_PREFIX",
                                             Audio439141_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                            audioIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TITLE", title);

                        int loadRequestCode = NotificationIds.nextId();
                        Intent loadIntent = Audio439141_PlaylistManager.createLoadIntent(
                                                    this, "Audio439141_playlist.json");

                        audioIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, loadRequestCode, loadIntent, 0));

                        PendingIntent autoPlayPendingIntent =
                                        PendingIntent.getService(this, playRequestCode, audioIntent, 0);

                        // The autoplay PendingIntent goes to the bound cache service or, when
                        // unbound, travels in a DOWNLOAD intent with autoplay on. If no
                        // PendingIntent was returned, an error toast is shown instead.
                        if (autoPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(currentItem.uri, false, true,
                                        autoPlayPendingIntent);
                            } else {
                                intent = new Intent("com.zaldenex.freemusic2018tiuk.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI",
                                        currentItem.uri);
                                intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY", true);
                                intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(intent);
                            }

                            logEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Cancelling a download needs the bound cache service; without it the entry does
            // nothing.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem currentItem = playlist.getItem(index);

                    if (currentItem != null)
                        audioCacheService.cancelDownload(currentItem.uri);
                }

                break;

            // A cached copy is deleted through the bound service, or through a DELETE intent when
            // the service is not bound.
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);

                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(currentItem.uri);
                        } else {
                            intent = new Intent("com.zaldenex.freemusic2018tiuk.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI",
                                    currentItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Play and download-and-play count as events; the other entries don't.
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The write-settings screen has returned. If access was granted and a request is still
            // waiting, the storage permission step follows; otherwise the waiting request is
            // dropped.
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request codes are the action constants sent by requestStoragePermission. A grant
        // sets the sound for the stored track index, and a denial does nothing.
        switch (requestCode) {
            case PERMISSION_SET_AS_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSION_SET_AS_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSION_SET_AS_ALARM_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not, so a stale request
        // cannot act later.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the screen's list to the service and plays its current index, or
                // index 0 when there is no list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent msg = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                        int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                        msg.putExtra(EXTRA_TRACK_INDEX, currentIndex);
                        msg.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYER_TYPE", 0);
                        startService(msg);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent msg = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        startService(msg);
                    }

                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent msg = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                        startService(msg);
                    }

                    break;

                // While the service plays this list, previous and next go to the service.
                // Otherwise only the screen list's current index moves and the rows are redrawn,
                // without starting playback.
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        Intent msg = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());

                        startService(msg);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent msg = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());

                        startService(msg);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.TrackAdvance.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    break;

                // The shuffle icon toggles between the two modes, with a toast saying which one is
                // now on.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                    break;

                case R.id.indicator_repeat:
                    // The repeat icon cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                    // each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }

                    break;
            }
        }
    }

    /**
     * Works out the active tint, either the toolbar theme's foreground colour when iconColor is -1
     * or iconColor itself, then the inactive tint as the theme's secondary colour for it. Play,
     * pause, previous, next and the time texts take the active tint; shuffle and repeat start
     * inactive until their update methods retint them.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // A theme attribute that resolves to 0 leaves activeColor unchanged.
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeContext(this, toolbarTheme));
        } else {
            activeColor = iconColor;
		}

        // Without a toolbar theme the inactive tint falls back to the active one.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarTheme),
                    activeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);

        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.pause);

        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(activeColor);

        image = (ImageView)findViewById(R.id.prev);

        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.next);

        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.indicator_shuffle);

        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.indicator_repeat);

        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * The screen list's index is set first. The item is then read from the adapter, so i must be a
     * position the adapter knows. The service is given the list with no start offset or resume,
     * and a PLAY intent with the index is sent.
     */
    private void playTrack(int i) {
        if (playlist != null)
            playlist.setCurrentIndex(i);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(i) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent msg = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            msg.putExtra(EXTRA_TRACK_INDEX, i);
            startService(msg);
            // Dropping titleView makes updateControls rewrite the title from the service's
            // now-playing text.
            titleView = null;
            // When the service isn't bound yet, the same PLAY intent is used to bind, and the
            // connection callback then updates the controls.
            if (!audioBound) {
                audioBinding = true;
                bindService(msg, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * True only when a service and a list both exist and the service's list is the same playlist
     * as the screen's.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

	private void updateControls() {
        // The seek bar is looked up on every call, so it is found again after onStop set it to
        // null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With this list playing, the bar is enabled and, once the service is prepared, its
            // maximum set to the track's duration.
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten from the service only when there is no cached view,
                    // no status, or the status is the no_track text, so an error message shown in
                    // the title is kept.
                    if ((titleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();

                        setTrackTitleText(nowPlayingText);
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String timeStr;

                    // A position or duration of -1 is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeStr = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }

                    setCurrentTimeText(timeStr);

                    int duration = audioService.getDuration();
                    timeStr = (duration != -1) ?
                            TimeFormatter.format(duration) : "0:00";

                    setTotalTimeText(timeStr);

                    // The progress updater is scheduled only while playing; it then reschedules
                    // itself each second.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MILLISECS);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is playing; the time text
                        // follows the thumb in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying())
                                    audioService.seekTo(progress);

                                String timeStr = TimeFormatter.format(progress);
                                setCurrentTimeText(timeStr);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
		}
	}

    /**
     * Stops the blink and leaves the elapsed time visible, so it doesn't stay hidden after a
     * half-finished blink.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even when no title view exists yet, so the saved state and later
        // comparisons see the latest text.
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Background pass that reconciles the cache service's entries for each track with the files on
     * disk and the service's playback. It returns a Boolean saying whether any entry changed, and
     * onPostExecute redraws the rows only then. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio439141 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean modified = false;

            // Without a list there is nothing to check, and the result is false.
            if (owner.playlist == null)
                return modified;

            if (owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueuedTracks = CacheSettings.isDownloadQueued();

                if (owner.audioService != null) {
                    // When the service plays another list, an empty item stands in for the current
                    // track, so no row of this list counts as current.
                    boolean playingList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentTrack = playingList ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    AudioItem listItem;
                    int count = owner.playlist.size();

                    // Cancellation is checked before each track, so a cancelled pass stops
                    // part-way through.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        listItem = owner.playlist.getItem(i);

                        if (listItem != null) {
                            String url = listItem.uri;
                            boolean isCurrentTrack = listItem.isSame(currentTrack);

                            if (owner.audioCacheService.containsEntry(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                boolean changed = false;

                                // An entry marked cached stays so only while caching is enabled
                                // and its file exists; otherwise the cached flag is cleared.
                                if (cacheItem.cached) {
                                    String filename = cacheItem.path;
                                    boolean fileValid = (cacheEnabled &&
                                            (owner.audioCacheService != null) &&
                                            (filename != null) && (filename.length() > 0) &&
                                            new File(owner.audioCacheService.getCachedPath(url)).exists());

                                    if (!fileValid) {
                                        owner.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.state;

                                    // An entry marked DOWNLOADED but not cached becomes cached
                                    // when its file is there, or goes back to NONE when it isn't.
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        String filename = cacheItem.path;
                                        boolean fileValid = (cacheEnabled &&
                                            (owner.audioCacheService != null) &&
                                            (filename != null) && (filename.length() > 0) &&
                                            new File(owner.audioCacheService.getCachedPath(url)).exists());

                                        if (fileValid)
                                            owner.audioCacheService.setCached(url, true);
                                        else
                                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                        changed = true;
                                    }
                                }

                                if (changed)
                                    modified = true;

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued remote, non-live tracks are downloaded again when the
                                // queued-download setting is on.
                                if (downloadQueuedTracks && (status == CacheItem.CacheState.QUEUED)) {
                                    if (listItem.isRemote()) {
                                        if (!listItem.type.isLiveStream())
                                            owner.audioCacheService.download(listItem.uri);
                                    }

                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) &&
                                        (!playingList || !isCurrentTrack))
                                {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. This runs even for
                            // tracks that had no entry.
                            if (playingList && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setStatus(url,
                                        owner.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);

                                    modified = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);

                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; playback states are left
                    // as they are.
                    AudioItem listItem;
                    int count = owner.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        listItem = owner.playlist.getItem(i);

                        if (listItem != null) {
                            String url = listItem.uri;

                            if (owner.audioCacheService.containsEntry(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    String filename = cacheItem.path;
                                    boolean fileValid = (cacheEnabled &&
                                            (owner.audioCacheService != null) &&
                                            (filename != null) && (filename.length() > 0) &&
                                            new File(owner.audioCacheService.getCachedPath(url)).exists());

                                    if (!fileValid) {
                                        owner.audioCacheService.setCached(url, false);
                                        modified = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.state;

                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        String filename = cacheItem.path;
                                        boolean fileValid = (cacheEnabled &&
                                                (owner.audioCacheService != null) &&
                                                (filename != null) && (filename.length() > 0) &&
                                                new File(owner.audioCacheService.getCachedPath(url)).exists());

                                        if (fileValid)
                                            owner.audioCacheService.setCached(url, true);
                                        else
                                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean modified = ((Boolean)result).booleanValue();

            // A cancelled pass redraws nothing, even if it changed entries before stopping.
            if (!isCancelled() && modified) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the seek bar and elapsed time from the service's position, then posts itself again
     * after PROGRESS_UPDATE_INTERVAL_MILLISECS while playing. The chain ends when playback stops,
     * and updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String timeStr;

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeStr = TimeFormatter.format(
                                        currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        timeStr = "0:00";
                    }

                    setCurrentTimeText(timeStr);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,
                                PROGRESS_UPDATE_INTERVAL_MILLISECS);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event": "Audio" in lower case with "_event" added.
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";

        return eventName;
    }

    /**
     * The manager's current list is set to a new list that carries only the key, source, modes and
     * owner, and the EXPAND intent passes the four resource array ids to fill it.
     * SAVE_AFTER_EXPANDING makes the manager save the result, which then arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent msg = new Intent("com.zaldenex.freemusic2018tiuk.Audio439141.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio439141_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = "Audio439141/playlist_855315_650169_439141";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio439141_PlaylistManager.setCurrentPlaylist(builder.build());
        msg.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio439141_track_files);
        msg.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio439141_track_titles);
        msg.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio439141_track_descriptions);
        msg.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio439141_track_types);
        msg.putExtra(EXTRA_FILENAME, "Audio439141_playlist.json");
        msg.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);

        startRefreshAnimation();
    }

    /**
     * The manager saves whatever list is its current one, so the screen's list is set there before
     * SAVE is sent.
     */
    private void savePlaylist() {
        Intent msg = new Intent("com.zaldenex.freemusic2018tiuk.Audio439141.PlaylistManager.action.SAVE",
                null, this, Audio439141_PlaylistManager.class);

        msg.putExtra(EXTRA_FILENAME, "Audio439141_playlist.json");
        Audio439141_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    /**
     * The first call creates the adapter; later calls give the existing adapter the current list.
     * Each call also restarts the cache sync.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        startCacheSync();

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio439141));
        } else {
            PlaylistAdapter itemAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (itemAdapter != null)
                itemAdapter.setPlaylist(playlist);
        }

		// The top row saved by savePlaybackState comes from the activity's own preferences, not
		// the shared file from getPrefs, and is 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int topIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(topIndex);
		}

        // A waiting auto-play starts only when the service is stopped, or paused on a different
        // list, so it doesn't interrupt this list's playback. The request is cleared either way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped())
                    playTrack(autoPlayTrack);
                else if (audioService.isPaused() && !isServicePlaylist)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped())
                    playTrack(0);
                else if (audioService.isPaused() && !isServicePlaylist)
                    playTrack(0);

                autoPlayPending = false;
            }
        }
	}

    // Runs the cache sync task again, cancelling one still running
    private void startCacheSync() {
        if (cacheTask != null)
            cacheTask.cancel(true);

        cacheTask = new CacheSyncTask();
        // owner is set before execute because doInBackground reads everything through it.
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * Shared preference file holding the repeat and shuffle modes, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.zaldenex.freemusic2018tiuk.AudioActivity",
                                            Context.MODE_PRIVATE);
    }

    /**
     * The stored mode name is turned back into the enum, with OFF when nothing has been stored
     * yet. The list and service fallbacks apply only if that lookup gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = (prefs != null) ? Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;

        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else
                result = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same lookup for the shuffle mode, with SEQUENTIAL when nothing has been stored yet.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistShuffleMode result = (prefs != null) ? Playlist.PlaylistShuffleMode.valueOf(
                    prefs.getString(PREF_SHUFFLE_MODE,
                        Playlist.PlaylistShuffleMode.SEQUENTIAL.name())) : null;

        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else
                result = (audioService != null) ? audioService.getShuffleMode() : Playlist.PlaylistShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) and, when a list exists,
     * its playback state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int firstCompletelyVisibleItem = (topIndex != RecyclerView.NO_POSITION) ? topIndex : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstCompletelyVisibleItem);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE,
                                            playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK,
                                            playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so access is reported as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Stores the action and index, then asks the user to open the system write-settings screen for
     * this app. The answer arrives in onActivityResult with WRITE_SETTINGS_REQUEST_CODE, and any
     * refusal clears the pending pair.
     */
    private void requestWriteSettings(int action, int trackIndex) {
        pendingPermissionType = action;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zaldenex.freemusic2018tiuk"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, onCancelListener);
    }

    /**
     * Maps the three RingtoneManager types to their labels for toast text, and throws
     * IllegalArgumentException for any other type.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Empty text is ignored. Otherwise the single shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * No TelephonyManager counts as having phone service; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(
                                        Context.TELEPHONY_SERVICE);

        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the refresh item exists, a progress view replaces it and refreshing becomes false. When
     * it doesn't yet exist, refreshing becomes true so onCreateOptionsMenu can start the animation
     * later.
     */
    private void startRefreshAnimation() {
        boolean result = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            result = false;
        }

        refreshing = result;
    }

    /**
     * Restores the normal refresh icon and clears any waiting animation request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

        refreshing = false;
    }

    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; changing one loses the
     * state saved under the old key.
     */
    private static final String STATE_KEY_LAST_BAD_STATUS_URL = "LastBad7Html";
    private static final String STATE_KEY_REFRESHING = "StartProgressWhenActionReady";
    private static final String STATE_KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_KEY_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_KEY_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_KEY_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_KEY_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_KEY_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_KEY_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_KEY_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_KEY_STATUS = "StatusText";

    /**
     * The progress updater runs once per second while playing.
     */
    private static final int PROGRESS_UPDATE_INTERVAL_MILLISECS = 1000;

    /**
     * listIndex is kept in the activity-private preferences; the repeat and shuffle keys are kept
     * in the shared file from getPrefs.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String EXTRA_TRACK_INDEX = "com.zaldenex.freemusic2018tiuk.extra.TRACK_INDEX";
    /**
     * The same key is read from the start intent and from the saved state, so one name covers
     * both.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FILENAME = "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILENAME";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long FRESH_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Group ids 11 to 19 must not collide with 1, 2, 3, 4 and 6 from onCreateItemContextMenu,
     * since one switch handles all of them.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * These values are both the permission request codes and the action ids stored in
     * pendingPermissionType. They also equal the context menu groups 1, 2 and 3 for the same sound
     * types.
     */
    private static final int PERMISSION_SET_AS_RINGTONE = 1;
    private static final int PERMISSION_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_AS_ALARM_SOUND = 3;
    /**
     * Request code for the write-settings screen, which onActivityResult matches.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
}
