/*
 * Drives one playlist screen: a track list with play, pause, seek, shuffle and repeat controls,
 * kept in step with a bound playback service and a bound cache service. onCreate builds the
 * playlist from resource arrays, or asks a playlist-manager service to load or expand a saved
 * file, and that answer returns as local broadcasts. onStart binds both services and registers the
 * receivers, and onStop undoes both. The activity's playlist, the service's playlist and the cache
 * service's per-track states are shared by click handlers, receivers and a background
 * CacheSyncTask. isPlaylistPlaying decides whether the controls act on the service or only on the
 * local list.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as its own listener for the control buttons, row taps and row context menus.
 * refreshPlaylistView therefore passes this activity as the first three arguments of the adapter.
 */
public class Audio439096 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * True once a bind to the cache service has been accepted. onStart stores bindService's return
     * value here, so a refused bind leaves it false and the next onStart tries again. onStop
     * unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    protected LinearLayoutManager layoutManager;
    /**
     * Set as soon as a bind to the playback service is requested, in onStart or in playTrack.
     * onServiceConnected does not clear it, so together with serviceBound it keeps onStart from
     * binding a second time. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceStarting = false;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * It then decides that onCreate loads the saved file instead of building the list, that onStop
     * saves the list, and that onRestart reloads or re-expands it. It is kept in the saved
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * True while the info dialog (id 2) should be on screen. It is saved as ShowingTrackInfo. A
     * true value after recreation makes onCreate load the playlist with a maximum age of 0, and it
     * lets onSaveInstanceState capture the dialog's scroll offset.
     */
    boolean showTrackInfo;
    /**
     * The activity's own list, null until the direct build in onCreate or a manager broadcast
     * supplies one. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it with the manager's playlist.
     * onServiceConnected replaces it with the service's instance when that one matches, after
     * which both refer to one object.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. updateUi, the Stopped branch and the now-playing handler
     * compare it with the no_track string to decide whether the title may be replaced. It is saved
     * as StatusText and shown again in onCreate.
     */
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance, which the framework calls while recreating
     * for a configuration change, until the next onPause sets it false.
     */
    private boolean retainedForConfigChange;
    /**
     * Whether the options menu keeps its refresh item. On a fresh start onCreate sets it from
     * Playlist.isExpandable. When it is false, onCreateOptionsMenu removes the item and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Cached title view. Null also works as a signal: updateUi replaces the title with the
     * service's now-playing text whenever this is null, so playTrack and onStop clear it to force
     * that refresh.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Live-stream uri for which onPrepareDialog does not fetch metadata again, compared through
     * isNewStatusUrl. It survives recreation under the LastBad7Html key. volatile makes a write on
     * any thread visible to the UI thread that reads it.
     */
    volatile String lastBadStatusUrl;
    private boolean serviceBound = false;
    protected RecyclerView recyclerView;
    /**
     * The refresh action from the options menu. It is null until onCreateOptionsMenu runs, and
     * whenever needRefreshAction is false. startRefreshProgress and stopRefreshProgress swap its
     * action view between the progress layout and none.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh spinner has been requested before the refresh item existed. It is saved
     * as StartProgressWhenActionReady, so a spinner requested before recreation is shown again
     * once the new menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Playback service taken from the binder. It is null before connection, when the binder's
     * reference is empty, and after onDestroy. Nearly every method checks it first and then either
     * changes only the local playlist or does nothing.
     */
    private AudioService audioService;
    /**
     * Cache service taken from its binder, and set only by the cache connection's
     * onServiceConnected. While it is null, isCachedFileValid returns false and CacheSyncTask does
     * no work. The download, play-after-download and cache-delete menu actions then start the
     * service by intent instead.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi audioCacheApi;
    /**
     * Request to play track 0 once both the playlist and the service exist. onCreate clears it.
     * refreshPlaylistView and onServiceConnected consume it, and in both of them autoPlayTrack
     * takes priority over it.
     */
    private boolean playFirstPending;
    /**
     * Cached seek bar. updateUi looks it up again every time and onStop sets it to null, so the
     * progress loop and the position receiver skip their work between onStop and the next
     * updateUi.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one cache sync in flight. runCacheSync cancels it before starting a fresh task, and
     * onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Background colour from the last swatch colour that wasn't -1. onToolbarSwatchReady paints
     * the music controls with it.
     */
    private int toolbarColor;

    /**
     * Fallback colour, kept until applyThemeColors finds a toolbar theme or receives a swatch
     * colour.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Colour of the shuffle and repeat indicators in their off state. It starts as the same
     * fallback as activeColor. applyThemeColors replaces it with the toolbar theme's secondary
     * colour, which is derived from activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Created by showToast on its first use and then reused for every mode-change message.
     */
    private Toast toast = null;
    /**
     * Each of these four flags gates both the entry in onCreateItemContextMenu and the matching
     * group in onContextItemSelected. All four start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible icon. When false,
     * it removes the item.
     */
    private boolean shareMenuShown = true;
    /**
     * Visibility that the next blink tick applies to the elapsed time. stopTimeBlink forces the
     * view visible but leaves this flag as it is, so a restarted blink may begin by showing or by
     * hiding.
     */
    private boolean timeBlinkOn = false;

    /**
     * Name of the saved playlist file. Loading, saving and expanding all pass it to the playlist
     * manager, and the play-after-download action builds its load intent with it, so all of them
     * use the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio439096_playlist.json";

    /**
     * Key given to every playlist this activity builds: the one built directly in onCreate and the
     * empty one seeded for expansion.
     */
    private static final String CACHE_KEY = "Audio439096/playlist_855315_650169_439096";

    /**
     * Preference keys in the getPrefs file. Each stored value is the name() of an enum constant,
     * which the saved-mode getters turn back with valueOf.
     */
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * runnables posted to it run on the UI thread. Being final and initialised here, it is never
     * null.
     */
    private final Handler handler = new Handler();

    private static boolean defaultEnabled = true;

    /**
     * Shared up-navigation checker. The static initialiser at the end of the class creates it
     * once, and isParentReachable uses it.
     */
    private static AndromoActivity.ParentNavigation parentChecker;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index, kept while a
     * permission dialog or the system settings screen is open. -1 means nothing is pending. The
     * dialog callbacks and the permission results reset both.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * String resource for the app name, used in share texts that have nothing else to describe. -1
     * means none chosen yet, and onCreate then fills it with the application label's resource id.
     */
    int fallbackNameRes = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Display rotation captured in onCreate, -1 until then.
     */
    private int initialRotation = -1;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission,
     * matched in onActivityResult. It differs from the permission request codes 1 to 3, which
     * arrive through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ringtone types are 1, 2 and 4. They are passed to SetRingtoneService and are the only values
     * getTrackTypeName accepts. Don't confuse them with request codes 1 to 3.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;

    private static final int RINGTONE_TYPE_NOTIFICATION = 2;

    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Receives the playback service. On connection it redraws the controls, adopts or hands over
     * the playlist, consumes any pending auto-play and refreshes the shuffle and repeat
     * indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() can return null. Every later use of audioService in this callback
            // checks for that.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder must be a ServiceBinder. Any other type throws ClassCastException here.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // updateUi runs before the playlist reconciliation below, so the controls first
            // reflect the activity's playlist as it was.
            updateUi();
            // A pause that happened while the receivers were unregistered is caught here from the
            // service's current state, and the clock starts blinking.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Needs both ends. Without a playlist yet, the hand-over waits for refreshPlaylistView
            // or the manager's broadcast, which check the service themselves.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays a matching playlist, the activity adopts that
                    // instance so the index and state it shows come from the running service.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // As with the other hand-overs in this class, the start position is reset
                        // to 0 and resume is turned off.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the same instance, so its rows follow the
                            // service's index and state.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, takes this activity's playlist
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // An AutoPlayTrack index from the launching intent wins over playFirstPending.
                // Both are used up here.
                if (autoPlayTrack >= 0) {
                    // playTrack sets the index on the adopted or handed-over playlist and starts
                    // the service with it.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Both modes come from the saved preferences, so the indicators are right even when
            // the playlist was adopted from the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at its data files and starts a cache sync, so the rows
     * show cache state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // switchTo and mergeAndDelete are both called before runCacheSync, so the sync reads
            // entries only after both calls have returned.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio439096_cache.dat");
            runCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its old reference. Only the bound flag and the API handle
            // are cleared.
            cacheServiceBound = false;
            audioCacheApi = null;
        }
    };

    /**
     * Blinks the elapsed time while a paused track of this playlist is shown. startTimeBlink and
     * stopTimeBlink drive it, and onDestroy stops it.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio439096.this.currentTimeView != null) {
                // Toggles the elapsed time between visible and invisible while paused
                Audio439096.this.currentTimeView.setVisibility(Audio439096.this.timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after it is applied, so the first tick hides the elapsed time.
                Audio439096.this.timeBlinkOn = !Audio439096.this.timeBlinkOn;
            }
        }
    });

    /**
     * Each receiver field is non-null from its registration in onStart until onStop unregisters it
     * and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Extra carrying the playlist index in each play intent this activity sends to the playback
     * service.
     */
    private static final String EXTRA_TRACK_INDEX = "com.zaldenex.freemusic2018tiuk.extra.TRACK_INDEX";
    /**
     * Index to auto-play, taken from the launching intent's AutoPlayTrack extra, -1 for none. It
     * is saved as AutoPlayTrack. onServiceConnected or refreshPlaylistView consumes it, whichever
     * first finds both the playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the "listening to" text. Example: title "Song", album "Alb", artist "Art" gives "Song
     * (Alb, Art)". Artist only gives "Song (Art)". A track that shows its uri gets " " plus the
     * uri appended.
     */
    private String describeTrack(AudioItem track) {
        // A null track, or one with neither a title nor a uri, leaves this empty, so the result is
        // the listening_to text with an empty argument.
        String str = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Album, artist and year appear in that order, comma separated, and any of them
                // may be missing. Example: year "1999" alone gives "Song (1999)", and album "Alb"
                // with year "1999" gives "Song (Alb, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (track.hasShareableUrl()) {
                    // title can't be empty here, because this branch requires a non-empty title,
                    // so a space always separates it from the uri. Example: "Song (Art)" and uri u
                    // give "Song (Art) u".
                    str = title.length() > 0 ? title + " " : title;
                    str = str + track.uri;
                } else {
                    str = title;
                }
            } else {
                // Without a title the bare uri is used, with no album, artist or year. An empty
                // uri leaves the text empty.
                if (track.uri != null && track.uri.length() > 0) {
                    str = track.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, str);
    }

    /**
     * Turns a ringtone type into the label that startSetRingtone's error toasts show.
     */
    private String getTrackTypeName(int type) {
        switch (type) {
            case RINGTONE_TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }

            case RINGTONE_TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }

            case RINGTONE_TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }

            default: {
                // Only types 1, 2 and 4 are valid. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Starts setting a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE
     * is held. If it isn't, a request is made, and the rationale dialog comes first when the
     * platform asks for one.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Both values are stored before any dialog, because the answer arrives later in
        // onRequestPermissionsResult. -1 in either field means nothing is pending.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // The permission is checked by name. When it is held, the work starts right away below.
        // When it isn't, the method returns early and the answer arrives in
        // onRequestPermissionsResult, which uses the request code to pick the sound type.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True when the platform wants the reason explained before it asks again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Any
                            // other button, or a cancel, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio439096.this.pendingRequestCode = -1;
                                Audio439096.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reuses the stored request code so onRequestPermissionsResult can
                                // tell the sound type apart.
                                ActivityCompat.requestPermissions(Audio439096.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio439096.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio439096.this.pendingRequestCode = -1;
                                Audio439096.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio439096.this.pendingRequestCode = -1;
                        Audio439096.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Asking with the request code itself (1, 2 or 3) lets onRequestPermissionsResult
                // map the answer back to ringtone, notification or alarm.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, so request code 3 means
        // alarm. Pending values are cleared once the work is started.
        switch (requestCode) {
            case 1: {
                this.startSetRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.startSetRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.startSetRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved file. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        // An explicit intent to the manager class, with the LOAD action and no data uri.
        Intent serviceIntent = new Intent("com.zaldenex.freemusic2018tiuk.Audio439096.PlaylistManager.action.LOAD", null, this, Audio439096_PlaylistManager.class);
        serviceIntent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The saved file is accepted only if it is at most this many milliseconds old. onCreate
        // passes one day or 0, and onRestart passes one day.
        serviceIntent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(serviceIntent);
    }

    private boolean isNewStatusUrl(String url) {
        // Only a non-null uri that differs from lastBadStatusUrl counts as new. Example: with
        // lastBadStatusUrl "u1", "u2" is new, "u1" is not, and null never is.
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * False for a null or empty path, and whenever the cache service isn't bound.
     */
    private boolean isCachedFileValid(String path) {
        // Checks for the cached file on disk at the path the cache service gives for the uri. It
        // does file I/O and is called from CacheSyncTask's worker thread.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Running metadata lookup, or null. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and cleared once a result is shown.
     */
    InfoLoadTask trackInfoTaskRef;
    /**
     * Content view of the info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts shown by the info dialog. Each is saved under a matching TrackInfo key and restored in
     * onCreate, so a dialog shown again after recreation keeps its contents.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoUrl;
    /**
     * Vertical scroll offset of the info dialog. It is saved while the dialog shows, restored
     * after recreation, and reset to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Item whose info lookup is pending. A non-null value is saved as GettingTrackInfo, and
     * onCreate then treats the restore as a configuration change. onPrepareDialog(3) starts the
     * lookup from it.
     */
    AudioItem trackInfoItem;

    /**
     * Fills the fields onPrepareDialog shows for dialog 2. Metadata, compared by reference against
     * the shared empty instance, adds the song title after two line separators and a listener and
     * bitrate block.
     */
    private void setTrackInfo(AudioItem item, StreamStatus result) {
        String shoutcastText;
        if (result != null && result != StreamStatus.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song title "Tune" give "Radio", two line
                // separators, then "Tune".
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline depending on whether online is non-zero, current and
            // unique listeners, peak, maximum, then bitrate. The last line has no trailing
            // separator.
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoComment = shoutcastText;
        // Artist, album and genre are always blank, so their rows stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoGenre = "";
        // The url row shows whenever the item has a non-empty uri, even without stream metadata.
        trackInfoUrl = item.uri;
    }

    /**
     * Clears the task and item first, so a configuration change after this point doesn't start the
     * lookup again. The dialog swap is posted to the handler's looper.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus result) {
        this.trackInfoTaskRef = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog before the info dialog is shown.
                    Audio439096.this.removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showTrackInfo = true;
                    // showDialog builds dialog 2 through onCreateDialog the first time and runs
                    // onPrepareDialog every time. onPrepareDialog reads the fields just set.
                    showDialog(2);
                }
            });
        }
    }

    /** The track-info callbacks and fallbacks reach the screen through these four. */
    static void showTrackInfo(Audio439096 screen, AudioItem item, StreamStatus result) {
        screen.showTrackInfo(item, result);
    }

    /** The lookup is over, so a configuration change won't start it again. */
    static void clearPendingTrackInfo(Audio439096 screen) {
        screen.trackInfoTaskRef = null;
        screen.trackInfoItem = null;
    }

    /** New info starts at the top of the dialog. */
    static void resetTrackInfoScroll(Audio439096 screen) {
        screen.trackInfoScrollY = 0;
    }

    /** Drops the info dialog shown before, so the next one is built with fresh views. */
    static void removeTrackInfoDialog(Audio439096 screen) {
        screen.removeDialog(2);
    }

    /**
     * The saved preference wins over the playlist and the service. When nothing is stored, the
     * default OFF name is read, so an existing preferences object always yields a mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored string that isn't a RepeatMode
            // name. mode stays null only when there are no preferences.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // Reached only when getPrefs gave null: the playlist's mode comes first, then the
        // service's, then OFF.
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getSavedRepeatMode: the stored preference, else SEQUENTIAL when nothing is
     * stored. The playlist, the service and the final SEQUENTIAL are used only when there are no
     * preferences.
     */
    private Playlist.PlaylistShuffleMode getSavedShuffleMode() {
        Playlist.PlaylistShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same contract as the repeat mode: an unknown stored name throws, and null means no
            // preferences.
            mode = Playlist.PlaylistShuffleMode.valueOf(prefs.getString(PREFERENCE_PLAYLIST_MODE, Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.PlaylistShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Off shows the shuffle icon tinted with inactiveColor. On keeps the current drawable and
     * tints it with activeColor. A missing button does nothing.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // A switch on an enum throws NullPointerException when mode is null.
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, redraws the indicator,
     * stores the mode and shows the toast. Choosing SHUFFLE reorders the list each time it is
     * applied, even when shuffle was already on.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String toastText) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The service copy is shuffled only when it isn't the playlist already shuffled above.
            // Otherwise the same list would be reordered twice.
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio439096.PREFERENCE_PLAYLIST_MODE, mode.name());
                // commit writes synchronously. The stored enum name is what getSavedShuffleMode
                // reads back with valueOf.
                editor.commit();
            }
        }
        // Null or empty text shows nothing. The menu items pass null, and the indicator buttons
        // pass a message.
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF and the default branch tint the plain repeat icon with inactiveColor. ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS keeps the plain icon, both tinted with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (mode) {
                case OFF: {
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service's mode is set before the local playlist's, and both get the same value. commit
     * then stores the name for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio439096.PREFERENCE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Reads both modes back from preferences, not from the playlist, so the indicators show what
     * was last saved.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Moves a newly loaded playlist into the service while keeping its place. A service with no
     * playlist receives the new one as is, without an index or state carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or without a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // When the service already holds a playlist equal to the activity's, no index is
                // carried over, only the playback state.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playlist that neither equals the current playlist nor matches the
                    // new one is left alone. The method returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the item the
                    // service is playing. Otherwise the item is searched for in the new playlist,
                    // first by item and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: if the service plays item X at index 4 of its list and X
                            // sits at index 2 in the new one, the new current index becomes 2. If
                            // X is found neither by item nor by uri, index is -1 and the new list
                            // keeps its own index.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's state so its rows show play or pause
                // correctly.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * The playlist is handed over through the static setter. The intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.zaldenex.freemusic2018tiuk.Audio439096.PlaylistManager.action.SAVE", null, this, Audio439096_PlaylistManager.class);
        serviceIntent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is placed in the manager's static slot before startService, so it is there
        // when the manager handles the SAVE intent.
        Audio439096_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * Seeds the manager with an empty playlist that has this activity's key, modes and id. The
     * manager fills it from the resource arrays and saves it afterwards.
     */
    private void expandPlaylist() {
        // Uses the application context, unlike loadPlaylist and savePlaylist.
        Intent serviceIntent = new Intent("com.zaldenex.freemusic2018tiuk.Audio439096.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio439096_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = CACHE_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio439096_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives resource ids, not contents: the files, titles, descriptions and
        // track types, the same four arrays onCreate uses for the direct build.
        serviceIntent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio439096_track_files);
        serviceIntent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio439096_track_titles);
        serviceIntent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio439096_track_descriptions);
        serviceIntent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio439096_track_types);
        serviceIntent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
        // onStop.
        this.startRefreshProgress();
    }

    /**
     * Callers' listeners act on which == -1 and -2 and drop pending state for anything else.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons. which is BUTTON_POSITIVE (-1) for OK and
        // BUTTON_NEGATIVE (-2) for Cancel. A dismissal with back goes to the cancel listener
        // instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Points the list at the current playlist, starts a cache sync, restores the saved scroll
     * position and consumes any pending auto-play or play-first request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter. Later calls only swap its playlist, so the
            // RecyclerView keeps the same adapter instance.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio439096));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Every refresh starts a new sync, because the row states depend on the playlist just
        // attached.
        runCacheSync();
        // getPreferences(0) is this activity's private file and holds the list position. The modes
        // live in the separate file returned by getPrefs.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState. It is 0 when nothing is stored.
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
        // With either one missing, nothing is played here and both requests stay pending for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. The track plays when the service is stopped, or when
                // it is paused on a different playlist. A paused session of this playlist is left
                // untouched.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play request is used up even when nothing was played.
                autoPlayTrack = -1;
            } else {
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * A new task is built each time because an AsyncTask can be executed only once. cancel(true)
     * may interrupt the worker thread of the previous task.
     */
    private void runCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Named preferences file that holds the repeat and shuffle modes. It is separate from the
     * activity's own file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.zaldenex.freemusic2018tiuk.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row as listIndex, and, when there is a playlist, the playback
     * state name and the current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int visibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is RecyclerView.NO_POSITION, returned when no row is fully visible. Position 0 is
            // stored instead.
            if (visibleItem == RecyclerView.NO_POSITION) {
                visibleItem = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so onPause has stored the values by the time it
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds a matching playlist, whatever its playback state.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // One Toast is reused, so quick repeated messages replace the text instead of
            // queueing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Settings.System.canWrite is the API 23 check for the write-settings grant.
     */
    private boolean canWriteSettings() {
        // Only API 23 and later are checked for the user grant. Earlier versions are always
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        // "phone" is Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having phone service. Only an explicit
        // PHONE_TYPE_NONE (0) reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looks the view up once and caches it. This cached view survives onStop, unlike the seek bar
     * and title views.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the seek bar, looked up on first need, to 0 and the clock to 0:00. The Stopped
     * broadcast uses it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Callers pass the service's isPlaying. True shows pause and hides play, but only while
        // the service holds this playlist.
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor and paints the controls with them. onCreate calls it with
     * -1, and onToolbarSwatchReady calls it with the swatch's icon colour.
     */
    private void applyThemeColors(int windowColor) {
        // -1 means no explicit colour, so the foreground colour of the toolbar theme is used. If
        // that theme doesn't resolve, the current activeColor stays.
        if (windowColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = windowColor;
        }
        // The inactive colour starts equal to the active one and is replaced by the themed
        // secondary colour when the theme resolves. It is derived from activeColor, so it must be
        // computed after it.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarTheme), this.activeColor);
        }
        // Play, pause, title, elapsed time, previous, next and total time take the active colour.
        // Shuffle and repeat take the inactive one until updateModeIndicators tints them by mode.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Used when canWriteSettings is false. The codes are stored first, because the answer comes
     * back through onActivityResult after the system settings screen closes.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio439096.this.pendingRequestCode = -1;
                        Audio439096.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens the settings page for this app instead of the list
                        // of all apps.
                        intent.setData(Uri.parse("package:com.zaldenex.freemusic2018tiuk"));
                        Audio439096.this.startActivityForResult(intent, Audio439096.REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        Audio439096.this.pendingRequestCode = -1;
                        Audio439096.this.pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio439096.this.pendingRequestCode = -1;
                Audio439096.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a single track to SetRingtoneService. Every failed check shows a long toast and
     * returns without starting the service.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED. Checks run in order: storage, playlist, valid
        // index, live stream, then phone service for ringtones.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            // The toast names the sound type, for example the ringtone label for type 1.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTrackTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            // An out-of-range index leaves item null and ends in the could-not-get-item toast.
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTrackTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasPhoneService()) {
                    // Only the ringtone type needs phone service. Notification and alarm sounds go
                    // ahead on devices without it.
                    if (ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The service receives the item itself, the playlist's folder and the type 1, 2 or
                // 4. Its outcome comes back as RINGTONE_SET or ERROR broadcasts to
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The index is set on the playlist before the adapter lookup. With no adapter item or no
     * service, nothing is sent, but the current index has already moved.
     */
    private void playTrack(int trackIndex) {
        // Makes trackIndex current, hands the playlist to the service and starts it with a play
        // intent. recyclerView must be set, because its adapter is read without a null check.
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter, not the playlist, decides whether the index holds an item. A missing
            // item stops the method here.
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // The action and the class both come from the bound service, so the intent reaches the
            // same service class already in use.
            Intent updateAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            updateAction.putExtra(Audio439096.EXTRA_TRACK_INDEX, trackIndex);
            // startService runs before any bind, so the service keeps running after onStop
            // unbinds.
            this.startService(updateAction);
            // Clearing the cached view makes the next updateUi look it up again, so the title is
            // reloaded from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                // Flag 1 is Context.BIND_AUTO_CREATE. onServiceConnected calls updateUi, so the
                // early return skips only the direct refresh below.
                bindService(updateAction, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateUi();
        }
    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    private void stopTimeBlink() {
        if (this.timeBlinker != null && currentTimeView != null) {
            this.timeBlinker.stop();
            // Forces the time visible, so stopping mid-cycle never leaves it hidden.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Row tap: plays the tapped index through playTrack.
     */
    @Override
    public final void onItemClick(int newIndex) {
        // Negative positions are ignored.
        if (newIndex < 0) {
            return;
        }
        this.playTrack(newIndex);
        Audio439096.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. Every entry uses the row's playlist index as its item id, which
     * onContextItemSelected reads back with getItemId, while the group id tells it which action
     * was chosen. An invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
                AudioItem item = this.playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group 6 opens the track-info dialog. The item id carries the playlist index.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is hidden on devices with no phone service.
                if (this.ringtoneEnabled) {
                    if (this.hasPhoneService()) {
                        // Groups 1, 2 and 3 become ringtone, notification and alarm requests.
                        // Group 4 is share.
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (this.notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio439096_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The first class name in this resource array that loads becomes the Up target in
     * AndromoActivity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The style argument plays no part in the check. Up shows when any listed parent class can
        // be loaded.
        return Audio439096.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues the ringtone flow once the user returns from the write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // The result code is not used. Whether access was granted is read back from
        // canWriteSettings.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                // Both pending values must be set. With either at -1, nothing happens here and
                // both keep their values.
                if (this.pendingRequestCode != -1) {
                    if (this.pendingTrackIndex != -1) {
                        // Continues into the storage-permission step with the saved codes. That
                        // step clears them.
                        this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. A null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity's playlist to the service, replacing whatever the
                    // service held, and starts from the current index.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    Intent updateAction = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    // PLAYER_TYPE 0 is sent with it.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    updateAction.putExtra(Audio439096.EXTRA_TRACK_INDEX, trackIndex);
                    updateAction.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYER_TYPE", 0);
                    this.startService(updateAction);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop send the service's own actions without checking which
                    // playlist it holds.
                    Intent updateAction = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(updateAction);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent updateAction = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(updateAction);
                }
            } else if (id == R.id.prev) {
                // When the service isn't on this playlist, only the local cursor moves and the
                // rows redraw. Nothing starts playing.
                if (this.isPlaylistPlaying()) {
                    // isPlaylistPlaying returned true, so audioService is non-null here.
                    Intent updateAction = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(updateAction);
                } else if (this.playlist != null) {
                    // Without the service, only the local index moves, and the rows redraw to show
                    // the new current row.
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    Intent updateAction = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(updateAction);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.TrackAdvance.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle follows the saved preference, not the playlist field.
                if (this.getSavedShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The current mode comes from preferences, so the cycle continues from what was
                // last saved, even if the playlist carries another mode.
                Playlist.RepeatMode currentMode = this.getSavedRepeatMode();
                Playlist.RepeatMode nextMode;
                String msg;

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (currentMode) {
                    case OFF: {
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(nextMode, msg);
                        break;
                    }

                    case ONE_TRACK: {
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(nextMode, msg);
                        break;
                    }

                    case ALL_TRACKS: {
                        nextMode = Playlist.RepeatMode.OFF;
                        msg = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(nextMode, msg);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches a row's menu choice by group id. The item id is the row's playlist index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();

        // -1 marks an item without an id, which is left to super.
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Each group acts on the track whose playlist index is the item id. Groups 1, 2, 3, 4 and
        // 6 are the ones onCreateItemContextMenu adds.
        switch (groupId) {
            case 1: {
                // A disabled flag skips the action but still ends in return true at the end of the
                // method.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        // menuId is the track's playlist index, not a track type. It travels as
                        // trackIndex into setSoundWithPermission and comes back out as trackIndex
                        // in startSetRingtone.
                        this.setSoundWithPermission(1, menuId);
                        return true;
                    } else {
                        // Without the write-settings grant, the user goes to the system settings
                        // first. onActivityResult then resumes with the same codes.
                        this.requestWriteSettingsPermission(1, menuId);
                        return true;
                    }
                }
                break;
            }

            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, menuId);
                        return true;
                    } else {
                        this.requestWriteSettingsPermission(2, menuId);
                        return true;
                    }
                }
                break;
            }

            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, menuId);
                        return true;
                    } else {
                        this.requestWriteSettingsPermission(3, menuId);
                        return true;
                    }
                }
                break;
            }

            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        // Share describes the chosen row with describeTrack. The app-name text is
                        // used only when that description is empty.
                        AudioItem trackItem = this.playlist.getItem(menuId);
                        if (trackItem != null) {
                            String trackDesc = this.describeTrack(trackItem);
                            String shareText;
                            if (trackDesc.length() != 0) {
                                shareText = trackDesc;
                            } else {
                                String appName = AppNameHelper.getAppName(this, this.fallbackNameRes);
                                shareText = this.getString(R.string.listening_to, appName);
                            }

                            // A plain-text ACTION_SEND intent with the text in EXTRA_TEXT.
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            case 6: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(menuId);
                    if (track != null) {
                        track.type.isLiveStream();
                        // trackInfoItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to choose the lookup. It is also saved, so a recreation can
                        // restart the lookup.
                        this.trackInfoItem = track;
                        // Showing dialog 3 starts the lookup in onPrepareDialog.
                        this.showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(menuId);
                    // Only remote tracks that aren't live streams can be downloaded.
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // PendingIntent equality ignores extras, so play intents that differ only
                        // in track index would resolve to one PendingIntent, and with flags 0 an
                        // existing match keeps its old extras. A fresh request code from
                        // NotificationIds.nextId() keeps each track's autoplay intent separate.
                        int requestCode = NotificationIds.nextId();
                        String title = track.title;

                        // The play intent names AudioService directly. It carries the index,
                        // player type 0, the playlist id, the manager prefix, the title when there
                        // is one, and a pending intent that can reload the saved playlist.
                        Intent playActionIntent = new Intent("com.zaldenex.freemusic2018tiuk.audio.action.PLAY", null, this, AudioService.class);
                        playActionIntent.putExtra(Audio439096.EXTRA_TRACK_INDEX, menuId);
                        playActionIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playActionIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playActionIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYLIST_MANAGER_PREFIX", Audio439096_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playActionIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio439096_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // The load intent also gets its own request code, for the same reason as
                        // the play intent.
                        playActionIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playActionIntent, 0);
                        // Without a pending intent nothing is downloaded. The error toast shows
                        // and the choice still counts as handled.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent carries the uri, the autoplay flag and
                            // the pending intent.
                            this.audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.zaldenex.freemusic2018tiuk.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            this.startService(downloadIntent);
                        }

                        Audio439096.getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            case 12: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(menuId);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            // Plain download without autoplay, either through the bound service or
                            // through a DOWNLOAD intent with AUTOPLAY false.
                            this.audioCacheService.download(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.zaldenex.freemusic2018tiuk.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service. Unlike downloading, there is no intent
                // fallback.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(menuId);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Both groups play the row's track, the same as a row tap.
                this.playTrack(menuId);
                Audio439096.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }

            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    // Pauses only when the item is the current track of the playlist the service
                    // holds.
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuId);
                    // A row that isn't the service's current track is left alone, and the choice
                    // falls through to return true.
                    if (isCurrentTrack) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }

            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuId);
                    if (isCurrentTrack) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                }
                break;
            }

            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentAndPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuId);

                    // refreshed means a progress reset was made, so the rows need redrawing.
                    boolean refreshed = false;

                    if (isCurrentAndPlaylist) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        // The current track also seeks to 0. Any other track only has its stored
                        // progress reset.
                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null) {
                            // getUri(menuId) gives the row's uri, whose stored progress is reset
                            // to 0.
                            this.audioCacheService.setProgress(this.playlist.getUri(menuId), 0);
                        }
                        refreshed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(menuId), 0);
                        refreshed = true;
                    }

                    if (refreshed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(menuId);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            // The cached copy is deleted through the bound service, or by a DELETE
                            // intent when the service isn't bound.
                            this.audioCacheService.deleteCached(track.uri);
                            return true;
                        }
                        Intent cacheDeleteIntent = new Intent("com.zaldenex.freemusic2018tiuk.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheDeleteIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI", track.uri);
                        this.startService(cacheDeleteIntent);
                        return true;
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every known group ends here with true, even when nothing was done. Only id -1 and
        // unknown groups reach super.
        return true;
    }

    /**
     * super.onCreate runs the setContentView hook, so every findViewById below sees the audio_main
     * layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all the receivers on it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio439096_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            // The controls layout is inflated in the stub's place. A null result hides the stub.
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout manager is created here and kept in a field, because savePlaybackState and
        // refreshPlaylistView read and set its position.
        this.recyclerView = findViewById(R.id.recycler);
        // recyclerView is dereferenced without checks here and in playTrack, onClick and updateUi,
        // so the layout must contain R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means no resource chosen yet.
        if (this.fallbackNameRes == -1) {
            this.fallbackNameRes = AppNameHelper.getAppNameResId(this);
        }
        boolean configChange;
        if (savedInstanceState != null) {
            // configChange starts from ShowingTrackInfo, and a pending lookup forces it true
            // below.
            configChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showTrackInfo = configChange;
            this.lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted metadata lookup restored from the bundle counts as a configuration
            // change. That makes the playlist load below use a maximum age of 0.
            if (this.trackInfoItem != null) {
                configChange = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoGenre = savedInstanceState.getString("TrackInfoGenre");
            this.trackInfoComment = savedInstanceState.getString("TrackInfoComment");
            this.trackInfoUrl = savedInstanceState.getString("TrackInfoUrl");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes back into the title view at once.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // When the manager is busy below, these restored values are kept instead of being
            // recomputed, so the menu and spinner stay as they were.
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            configChange = false;
        }
        // Read once per creation. A recreated screen takes the bundle's value and doesn't read the
        // intent extra again.
        Intent intent = this.getIntent();
        if (intent != null) {
            // A recreated screen takes the saved value, so a track already played isn't played again.
            this.autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.playFirstPending = false;
        // No second load is started while the manager is still busy. Its result arrives through
        // PlaylistManagerReceiver, which onStart registers.
        if (!Audio439096_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides whether the playlist must come through the manager (expandable) or can be
            // built from the arrays right here.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio439096_track_types, R.array.Audio439096_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A fresh start accepts a saved playlist up to 86,400,000 ms (24 × 60 × 60 × 1000,
                // one day) old. A restore with track info showing or pending passes 0.
                this.loadPlaylist(!this.showTrackInfo && !configChange ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = CACHE_KEY;
                // Direct build: tracks from the four resource arrays, with the saved shuffle and
                // repeat modes and this class as the owner.
                builder.addTracks(this, R.array.Audio439096_track_files, R.array.Audio439096_track_titles, R.array.Audio439096_track_descriptions, R.array.Audio439096_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getSavedShuffleMode();
                builder.repeatMode = this.getSavedRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                // The view is refreshed at once. The service may not be bound yet, in which case
                // auto-play waits for onServiceConnected.
                this.refreshPlaylistView();
            }
        } else {
            // The manager is still busy with an earlier request, so no load starts here. On a
            // fresh start the flags are computed now. After a restore they keep their saved
            // values.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio439096_track_types, R.array.Audio439096_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already running gets its spinner, which stops when PLAYLIST_EXPANDED
            // arrives.
            if (Audio439096_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // The hardware volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
        // The base onPostCreate later calls onToolbarSwatchReady with the primary colour and -1.
        // That paints the controls bar and runs applyThemeColors(-1) a second time.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog during the lookup. Both are
     * managed dialogs, so onPrepareDialog runs each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, because the dialog owns it. The field lets
                // onPrepareDialog and onSaveInstanceState reach its views.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Leaving the dialog clears the flag, so onSaveInstanceState stops
                                // storing its scroll position.
                                showTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                // An indeterminate spinner. Cancelling it with back runs the listener below.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and drops the item, so
                        // a restore won't restart it.
                        if (Audio439096.this.trackInfoTaskRef != null) {
                            Audio439096.this.trackInfoTaskRef.cancel(true);
                            Audio439096.this.trackInfoTaskRef = null;
                            Audio439096.this.trackInfoItem = null;
                            Audio439096.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh items according to
     * shareMenuShown and needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a startRefreshProgress call that arrived before the menu, and so the refresh
            // item, existed.
            if (this.progressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base overload adds no items of its own and returns the result of the standard menu
        // creation.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and stops the blink timer before the base teardown, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTaskRef != null) {
            this.trackInfoTaskRef.cancel(true);
            this.trackInfoTaskRef = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        this.timeBlinker.stop();
        super.onDestroy();
    }

    /**
     * Handled items return true. Unhandled ones, and the two shuffle items, also go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // The goto_current_track item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is stored before expansion so it survives the rebuilt list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Each repeat item needs a playlist. Without one, the item counts as unhandled and
            // goes to super.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                String shareText = "";

                // With a prepared service, the share text is the service's now-playing line plus
                // the current item's shareable uri. Otherwise the playlist's current item, if
                // there is one, is described.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The placeholder no_track title is never shared as a track name.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }

                // With nothing to describe, the app name is shared instead.
                if (shareText.length() == 0) {
                    String appName = AppNameHelper.getAppName(this, this.fallbackNameRes);
                    // Falls back to the app name resolved from fallbackNameRes.
                    shareText = this.getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                // handled stays false, so after the mode changes, super.onOptionsItemSelected also
                // sees these two items.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The list position and playback state are saved on every pause.
        super.onPause();
        savePlaybackState();
        this.retainedForConfigChange = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the metadata lookup for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (this.showTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title falls back to the track_has_no_title text.
                        titleView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                    // Each row's heading, line and text views show only when the text is
                    // non-empty. Otherwise they are set to GONE, so empty rows take no space.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View genreHeading = this.trackInfoView.findViewById(R.id.genre_heading);
                    View genreLine = this.trackInfoView.findViewById(R.id.genre_line);
                    TextView genreText = this.trackInfoView.findViewById(R.id.genre_text);
                    if (this.trackInfoGenre != null && this.trackInfoGenre.length() > 0) {
                        if (genreHeading != null) {
                            genreHeading.setVisibility(View.VISIBLE);
                        }
                        if (genreLine != null) {
                            genreLine.setVisibility(View.VISIBLE);
                        }
                        if (genreText != null) {
                            genreText.setText(this.trackInfoGenre);
                            genreText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (genreHeading != null) {
                            genreHeading.setVisibility(View.GONE);
                        }
                        if (genreLine != null) {
                            genreLine.setVisibility(View.GONE);
                        }
                        if (genreText != null) {
                            genreText.setVisibility(View.GONE);
                        }
                    }
                    View commentHeading = this.trackInfoView.findViewById(R.id.comment_heading);
                    View commentLine = this.trackInfoView.findViewById(R.id.comment_line);
                    TextView commentText = this.trackInfoView.findViewById(R.id.comment_text);
                    if (this.trackInfoComment != null && this.trackInfoComment.length() > 0) {
                        if (commentHeading != null) {
                            commentHeading.setVisibility(View.VISIBLE);
                        }
                        if (commentLine != null) {
                            commentLine.setVisibility(View.VISIBLE);
                        }
                        if (commentText != null) {
                            commentText.setText(this.trackInfoComment);
                            commentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (commentHeading != null) {
                            commentHeading.setVisibility(View.GONE);
                        }
                        if (commentLine != null) {
                            commentLine.setVisibility(View.GONE);
                        }
                        if (commentText != null) {
                            commentText.setVisibility(View.GONE);
                        }
                    }
                    View urlHeading = this.trackInfoView.findViewById(R.id.url_heading);
                    View urlLine = this.trackInfoView.findViewById(R.id.url_line);
                    TextView urlText = this.trackInfoView.findViewById(R.id.url_text);

                    // With no url, the url text is hidden along with the other two views. With a
                    // url, it is filled below.
                    boolean hasUrl = this.trackInfoUrl != null && this.trackInfoUrl.length() > 0;
                    if (hasUrl) {
                        if (urlHeading != null) {
                            urlHeading.setVisibility(View.VISIBLE);
                        }
                        if (urlLine != null) {
                            urlLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (urlHeading != null) {
                            urlHeading.setVisibility(View.GONE);
                        }
                        if (urlLine != null) {
                            urlLine.setVisibility(View.GONE);
                        }
                        if (urlText != null) {
                            urlText.setVisibility(View.GONE);
                        }
                    }

                    // The saved scroll offset is applied only on this path. With no url, or no url
                    // text view, it isn't applied.
                    if (hasUrl && urlText != null) {
                        urlText.setText(this.trackInfoUrl);
                        urlText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog content is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio439096.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                    return;
                }
            }
        } else if (dialogId == 3) {
            // The lookup runs here, each time dialog 3 is shown. Live items fetch stream metadata,
            // assets are read through a file descriptor, and anything else goes through
            // StreamInfoTask.
            final AudioItem trackItem = this.trackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Metadata is fetched only for a uri that differs from lastBadStatusUrl. A matching
                    // uri goes straight to the empty result.
                    if (this.isNewStatusUrl(trackItem.uri)) {
                        // The callback gets the activity and the item so it can show the result.
                        // The task is kept in trackInfoTaskRef so it can be cancelled.
                        Audio439096StreamStatusCallback callback = new Audio439096StreamStatusCallback(this, trackItem);
                        FetchMetadataTask fetchTask = new FetchMetadataTask(callback);
                        this.trackInfoTaskRef = fetchTask;
                        fetchTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    this.showTrackInfo(trackItem, StreamStatus.empty());
                    return;
                }
                // Asset items and other non-live items share one tags callback.
                Audio439096TrackTagsCallback callback = new Audio439096TrackTagsCallback(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTaskRef = assetTask;
                    try {
                        String uri = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An empty or null folder uses the uri alone. Otherwise folder "tracks"
                        // and uri "a.mp3" give "tracks/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed. The catch below then posts the fallback instead of running
                        // the task.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTaskRef = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio439096TrackInfoFallback(this, trackItem));
                        }
                        return;
                    }
                }
                // A non-asset item reads its tags from its uri through StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                this.trackInfoTaskRef = streamTask;
                streamTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no item to look up, Audio439096TrackInfoUnavailable is posted.
            if (this.handler != null) {
                this.handler.post(new Audio439096TrackInfoUnavailable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle and repeat submenu items to match the saved modes each time the menu
        // is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.PlaylistShuffleMode shuffleMode = this.getSavedShuffleMode();
                int targetId = shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem targetItem = shuffleSubMenu.findItem(targetId);
                if (targetItem != null) {
                    targetItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                // OFF, and any mode not listed, ticks repeat_mode_off.
                int targetId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem targetItem = repeatSubMenu.findItem(targetId);
                if (targetItem != null) {
                    targetItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults, as when the permission interaction is cancelled, counts
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The index comes from pendingTrackIndex, stored before the request was made.
                    this.startSetRingtone(this.pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending codes are cleared for every request code, including those handed to super.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return to the screen.
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            // An expanded but unsaved playlist is expanded again. A saved one is reloaded if it is
            // at most one day old.
            PlaylistStatus status = Audio439096_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
        // The flag is set before the base returns the retained object.
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // autoPlayTrack is saved even when it is -1, so a recreated screen reads -1 instead of the
        // intent's extra.
        outState.putInt("AutoPlayTrack", this.autoPlayTrack);
        // Keys written here must match the ones onCreate reads back, including "LastBad7Html".
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", this.showTrackInfo);
        if (this.showTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll offset is taken only while the info dialog is showing.
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoGenre", this.trackInfoGenre);
        outState.putString("TrackInfoComment", this.trackInfoComment);
        outState.putString("TrackInfoUrl", this.trackInfoUrl);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // StatusText may be null, and onCreate then doesn't restore the title.
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stored player type is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting prevents a second bind before onServiceConnected runs. onStop resets it.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // The START action with player type 0. BIND_AUTO_CREATE creates the service if needed.
            Intent updateAction = new Intent("com.zaldenex.freemusic2018tiuk.audio.action.START", null, this, AudioService.class);
            updateAction.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYER_TYPE", 0);
            this.bindService(updateAction, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The return value records whether the bind was accepted.
            this.cacheServiceBound = this.bindService(new Intent("com.zaldenex.freemusic2018tiuk.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only if absent and are removed again in onStop, so broadcasts
        // sent while the activity is stopped are missed.
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.zaldenex.freemusic2018tiuk.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldenex.freemusic2018tiuk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldenex.freemusic2018tiuk.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldenex.freemusic2018tiuk.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldenex.freemusic2018tiuk.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter ringtoneFilter = new IntentFilter("com.zaldenex.freemusic2018tiuk.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zaldenex.freemusic2018tiuk.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // All manager outcomes for this screen's playlist: loaded, not loaded, saved, expanded
            // and error.
            IntentFilter playlistManagerFilter = new IntentFilter("com.zaldenex.freemusic2018tiuk.Audio439096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.zaldenex.freemusic2018tiuk.Audio439096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.zaldenex.freemusic2018tiuk.Audio439096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.zaldenex.freemusic2018tiuk.Audio439096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.zaldenex.freemusic2018tiuk.Audio439096.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Catches up on any state change missed while the receivers were unregistered.
        updateUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it came from expansion and no save is already running.
        if (this.playlistExpandable && !Audio439096_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // A cancelled sync task skips its redraw in onPostExecute.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding leaves the started service running. Both flags reset so onStart binds again.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookups find fresh ones.
        this.trackTitleView = null;
        this.seekBar = null;
        // Stops the spinner and clears progressWhenReady, so a later menu build doesn't restart
        // it.
        this.stopRefreshProgress();
    }

    /**
     * bgColor paints the controls bar. paletteColor becomes the active colour unless it is -1, in
     * which case the toolbar theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int paletteColor) {
        // A swatch whose int value is -1, which is also opaque white, is treated the same as no
        // swatch.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout musicControls = this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(paletteColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base onCreate calls this before any view lookup.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * statusText is saved in the bundle and restored in onCreate, so the title survives
     * recreation.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Once-a-second progress loop, started from updateUi when the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The position is set as seek bar progress, measured against the maximum that
                    // updateUi took from getDuration.
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the position is unknown, and the clock shows 0:00.
                    if (currentPosition != -1) {
                        Audio439096.this.seekBar.setProgress(currentPosition);
                        Audio439096.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Audio439096.this.seekBar.setProgress(currentPosition);
                        Audio439096.this.setCurrentTimeText("0:00");
                    }
                    // The loop posts itself again every 1000 ms only while the service is playing,
                    // so it stops by itself on pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio439096.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void startRefreshProgress() {
        // When the refresh item exists it is updated now and nothing is deferred. Otherwise
        // progressWhenReady records the request so onCreateOptionsMenu can replay it once the item
        // is created.
        boolean deferred;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            deferred = false;
        } else {
            deferred = true;
        }
        this.progressWhenReady = deferred;
    }

    /**
     * Clears the refresh item's action view and any deferred spinner request.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. When the service holds this playlist, the seek bar is
     * enabled and times, title and play or pause are filled in. Otherwise the controls go idle.
     */
    private void updateUi() {
        // The seek bar is looked up again each time, because onStop drops the cached reference.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // The duration becomes the seek bar's maximum, so positions and seeks are in
                    // the service's units.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view has been looked
                    // up yet, there is no status text, or the status reads no_track. Any other
                    // status text, such as an error message, stays. playTrack clears
                    // trackTitleView to force this refresh.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int progress = this.audioService.getCurrentPosition();
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second progress loop in progressUpdater.
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every call and replaces the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio439096.this.audioService != null) {
                            if (Audio439096.this.isPlaylistPlaying()) {
                                Audio439096.this.audioService.seekTo(progress);
                            }
                            // The clock follows the drag even when the service is on another
                            // playlist, but only a matching playlist is actually seeked.
                            Audio439096.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons follow the service's isPlaying.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Anything other than the service holding this playlist resets every control to the
            // idle state.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            // The rows are redrawn as well.
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    static {
        // Runs once when the class loads, before any instance can call isParentReachable.
        Audio439096.parentChecker = new AndromoActivity.ParentNavigation();
    }

    /**
     * Background pass that brings the cache service's per-track flags in line with the files on
     * disk and with what the service is playing. It reads the activity's fields from a worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by runCacheSync before execute. Every read below goes through it.
         */
        Audio439096 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both settings are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean isQueued = CacheSettings.isDownloadQueued();

                if (this.activity.audioService != null) {
                    // The same check as isPlaylistPlaying, taken once for the whole pass.
                    boolean equalPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() makes same false for
                    // every row, so no row is marked as playing.
                    AudioItem currentTrack = equalPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = this.activity.playlist.size();
                    // Cancellation is checked before each item, so a cancelled task stops at the
                    // next item.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean same = item.isSame(currentTrack);

                            // Only tracks with a cache entry have their flags corrected. The
                            // playing state below is set for the current track whether or not it
                            // has one.
                            if (this.activity.audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // The cached flag is cleared when caching is off or the file
                                    // is gone.
                                    if (!(cacheEnabled && this.activity.isCachedFileValid(uri))) {
                                        this.activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileValid(uri)) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries restart only while the download queue is on, and
                                // never for live or unplayable items.
                                if (isQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!equalPlaylist || !same)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused. Example: a track that is playing while the service
                            // streams ends up as STREAMING.
                            if (equalPlaylist && same) {
                                CacheItem.CacheState targetState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        targetState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        targetState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps
                                    // whatever state it had.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    targetState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, targetState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the cached flags are corrected and playing
                    // states are left alone.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.isCachedFileValid(uri)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileValid(uri)) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Always a non-null Boolean. true asks onPostExecute to redraw the list.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so this unboxing can't meet null.
            Boolean changed = (Boolean) result;
            // No redraw after cancellation, or when nothing changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies playback broadcasts into the controls while this screen's playlist is the one in the
     * service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely, errors included.
            if (!Audio439096.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.zaldenex.freemusic2018tiuk.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.STATE");
                // valueOf throws on a null or unknown state name, so the STATE extra must be a
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Audio439096.this.audioService != null) {
                            Audio439096.this.setTrackTitle(Audio439096.this.audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button, so the user can stop a slow
                        // start.
                        Audio439096.this.updatePlayPauseButtons(true);
                        Audio439096.this.stopTimeBlink();
                        if (Audio439096.this.seekBar != null) {
                            Audio439096.this.seekBar.setProgress(0);
                        }
                        Audio439096.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped clears the seek bar and the clock, shows play and stops the
                        // blink.
                        Audio439096.this.resetProgress();
                        Audio439096.this.updatePlayPauseButtons(false);
                        Audio439096.this.stopTimeBlink();
                        // A stop blanks the title unless it already reads no_track.
                        if (Audio439096.this.statusText != null
                                && !Audio439096.this.statusText.equals(Audio439096.this.getString(R.string.no_track))) {
                            Audio439096.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateUi restarts the progress loop for the new playback.
                        Audio439096.this.updateUi();
                        Audio439096.this.updatePlayPauseButtons(true);
                        Audio439096.this.stopTimeBlink();
                        break;
                    // Paused shows play and starts the blinking clock.
                    case Paused:
                        Audio439096.this.updatePlayPauseButtons(false);
                        Audio439096.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows after updating the controls above.
                RecyclerView.Adapter adapter = Audio439096.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zaldenex.freemusic2018tiuk.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio439096.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("com.zaldenex.freemusic2018tiuk.extra.SEEK_POSITION", 0);
                    Audio439096.this.seekBar.setProgress(seekPosition);
                    Audio439096.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.zaldenex.freemusic2018tiuk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped, incoming text is blanked so a stale now-playing line doesn't
                    // return over the title.
                    if (Audio439096.this.audioService != null
                            && Audio439096.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio439096.this.statusText != null
                            && !Audio439096.this.statusText.equals(Audio439096.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // Null or empty text shows no_track.
                    nowPlayingText = Audio439096.this.getString(R.string.no_track);
                }
                Audio439096.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no action here. Only ERROR replaces the title with its message.
            if (!"com.zaldenex.freemusic2018tiuk.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zaldenex.freemusic2018tiuk.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio439096.this.setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the activity's and is
     * synced with the service, a failed load starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.zaldenex.freemusic2018tiuk.Audio439096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attachToService is decided against the playlist the activity held before this
                // broadcast, because playlist is replaced a few lines below. A service with no
                // playlist still counts as attachable, and a null service never does.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager hands the playlist over through its static slot, not through the
                // broadcast.
                Playlist info = Audio439096_PlaylistManager.getCurrentPlaylist();
                if (info != null) {
                    playlist = info;
                    // The saved repeat and shuffle preferences override whatever modes the loaded
                    // playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the view refresh, so auto-play in
                    // refreshPlaylistView sees the service's updated playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saving straight after a load writes the preference-driven modes back into
                    // the playlist file.
                    savePlaylist();
                    if (attachToService) {
                        // attachToService being true means audioService was non-null when it was
                        // checked above.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.zaldenex.freemusic2018tiuk.Audio439096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is expanded from the resource arrays,
                // which also shows the spinner.
                expandPlaylist();
                return;
            }
            if ("com.zaldenex.freemusic2018tiuk.Audio439096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for PLAYLIST_LOADED. It has to run before playlist is overwritten.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist info = Audio439096_PlaylistManager.getCurrentPlaylist();
                if (info != null) {
                    playlist = info;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh indicator stops even when the manager has no playlist to hand over.
                stopRefreshProgress();
                return;
            }
            if (!"com.zaldenex.freemusic2018tiuk.Audio439096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldenex.freemusic2018tiuk.Audio439096.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra does nothing.
                String statusName = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a STATUS extra that isn't a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error needs the refresh indicator stopped.
                            Audio439096.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for ringtone results. Receiving one has no effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
