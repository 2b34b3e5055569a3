/*
 * Shows a playlist of audio tracks with a player bar and drives playback through a bound
 * AudioService and a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio439153_PlaylistManager, which answers
 * with local broadcasts handled by PlaylistManagerReceiver. Playback changes come back from the
 * service as broadcasts to AudioServiceReceiver and through a progress runnable that runs once a
 * second, and isPlayingPlaylist gates most of this. onStart binds both services and registers the
 * three receivers, and onStop undoes each of those steps. Row context menus can set a track as
 * ringtone, notification or alarm sound after the needed permissions, share it, or fetch track
 * info into dialogs.
 */
package com.zaldenex.freemusic2018tiuk;

import android.Manifest;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Serves as the click listener for the player bar buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows, so all three kinds of callback end up in methods of this
 * class.
 */
public class Audio439153 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener  {

    private static boolean initialized = true;
    /**
     * Shared by every instance. isParentReachable asks it whether a parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentNavigation parentHelper = new AndromoActivity.ParentNavigation();


    /**
     * Obtained in onCreate. Every receiver registers with it in onStart and unregisters in onStop,
     * so broadcasts only reach this screen while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while the screen is stopped. onStart creates and registers one
     * only when it is null, so repeated starts never register twice.
     */
    private Audio439153.AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio439153.PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView      recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem            refreshItem;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when both
     * describe the same playlist, or by one the playlist manager loaded or expanded.
     */
    private Playlist            playlist;
    /**
     * Holds at most one running sync. startCacheSync cancels the old task before starting a new
     * one, and onStop cancels it.
     */
    private Audio439153.CacheSyncTask cacheSyncTask;

    /**
     * Last text put into the track title view. It is saved across recreation and compared with the
     * no_track string to decide whether newer text may overwrite it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private int toolbarColor;
    /**
     * Foreground colour of the player controls. applyThemeColors replaces it with the toolbar
     * theme's colour or with the swatch colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint of the shuffle and repeat indicators while they are off. It is derived from
     * primaryColor through the toolbar theme's secondary colour.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * A single toast is reused, so quick successive messages replace one another instead of
     * queueing up.
     */
    private Toast toast = null;

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. This stops onStart from
     * binding twice and lets onStop unbind even if the connection never arrived.
     */
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    private AudioCacheApi audioCacheApi;
    /**
     * Set from bindService's return value in onStart and again on connect. It is cleared on
     * disconnect and in onStop.
     */
    private boolean cacheBound;

    /**
     * Connection to AudioService. On connect it settles which playlist instance the screen and the
     * service share, and then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Cast the IBinder and get the AudioService instance.
            ServiceBinder binder = (ServiceBinder) service;
            // Each later step checks audioService for null before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Redraws the player bar at once. updatePlaybackUi shows the empty state unless the
            // service already holds this screen's playlist.
            updatePlaybackUi();

            // A service already paused on this playlist makes the elapsed time blink, the same as
            // a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                if (blinker != null) {
                    blinker.start();
                }
            }

            // A service with no playlist adopts the screen's. When both hold the same playlist,
            // the screen adopts the service's instance so the index and state shown match the
            // service. A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Player has no playlist yet.
                    audioService.setPlaylist(playlist);
                    // Clears the start offset and the resume flag, so the service doesn't carry a
                    // stored position over to the next play.
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on, the list and the service share one Playlist object, so changes
                    // on either side are visible to both.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track number from the intent takes precedence over the generic autoplay
                // request. Both are cleared after use, so the track plays once. Example: extra
                // AutoPlayTrack = 3 plays row 3 and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preferences, which getShuffleMode and getRepeatMode read
            // before anything else.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it prepares the cache's data file and starts a
     * sync of the playlist against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Cast the IBinder and get the AudioCacheService instance.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The service is pointed at the shared data file before the screen-specific file is
            // merged in and deleted. startCacheSync then reconciles the playlist rows with the
            // cache.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio439153_cache.dat");
            startCacheSync();
        }

        // Dropping the connection also drops the cache API reference, so no stale one is used
        // after a reconnect.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    /**
     * -1 means the app name resource has not been resolved yet. onCreate fills it in once.
     */
    int appNameRes = -1;
    /**
     * -1 in both fields means no sound request is waiting. Together they carry a ringtone,
     * notification or alarm request across the permission dialogs and the system settings screen.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each of these flags controls both whether the matching context-menu entry is added and
     * whether its selection is handled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * True for an expandable playlist. It decides whether the refresh menu item is kept, and it is
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the refresh menu item existed. See
     * startRefreshAnimation.
     */
    private boolean progressWhenReady;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Requests that the first track play once the service and the playlist are both ready.
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    /**
     * -1 when no track is waiting to be played.
     */
    private int autoPlayTrack = -1;

    /**
     * Rotation of the default display when the screen was created. It stays -1 if no display was
     * found.
     */
    private int displayRotation = -1;


    /**
     * Lowercases the type name and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio439153_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Class names of the screens that count as parents, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so true is returned. From API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires up the player bar, restores the saved track-info and refresh state, then builds or
     * requests the playlist. A fixed playlist is built here and shown at once. An expandable one
     * arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio439153_activity_title);

        // The player controls are inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps its own id. If inflation yields no view, the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            boolean result = viewStub.inflate() != null;
            if (!result) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The null checks make each lookup happen only once. updatePlayPauseButtons uses the same
        // lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat only receive listeners here. Their look is set by
        // applyThemeColors and the icon updaters.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on adapter content, so item changes don't force a
        // relayout of the whole RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppNameHelper.getAppNameResId(this);
        }

        // Set when a track-info lookup was under way before recreation. Below, it cuts the
        // playlist's maximum age to 0.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Each key here must match the one written in onSaveInstanceState. The remembered
            // failed status uri keeps isNewStatusUrl skipping it after recreation.
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so that a spinner requested before recreation reappears once the menu is
            // built.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no track was requested. Any value from 0 up is played once the service and
            // playlist are both ready.
            // A recreated screen takes the saved value, so a track already played isn't played again.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent and the result
        // arrives by broadcast. Otherwise an expandable playlist is requested from the manager and
        // a fixed one is built here.
        if (!Audio439153_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio439153_track_types, R.array.Audio439153_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload the saved, expanded playlist if it is available
                // and is not older than twenty four hours.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000; // 24 Hours
                // The default limit above is 24 × 60 × 60 × 1000 = 86,400,000 ms. It drops to 0
                // while track info is showing or pending.
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMilliseconds = 0;
                }
                // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver start an expansion.
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // A fixed playlist is built from four parallel resource arrays. The key is the
                // same one expandPlaylist uses, so both paths produce playlists under one key.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.key = "Audio439153/playlist_855315_650169_439153";

                Playlist.PlaylistBuilder resourceBuilder = builder
                    .addTracks(this,
                        R.array.Audio439153_track_files,
                        R.array.Audio439153_track_titles,
                        R.array.Audio439153_track_descriptions,
                        R.array.Audio439153_track_types);
                // The shuffle and repeat modes come from stored preferences. ownerClassName
                // records this activity's class name.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                // Attaches the adapter, restores the scroll position, starts the cache sync and
                // handles any pending autoplay.
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the restored flags already hold the right values, so expandability
            // is worked out again only on a first creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio439153_track_types,
                    R.array.Audio439153_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio439153_PlaylistManager.isExpanding(this)) {
                // Playlist expansion is in progress.
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the foreground colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Chooses the control colours and tints the views. An argument of -1 means the toolbar theme
     * decides. If the theme attribute is missing, the field keeps its earlier value. Since opaque
     * white 0xFFFFFFFF is the int -1, passing that colour behaves the same as passing no colour.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarContext =
                    ThemeUtils.getThemeContext(this, toolbarThemeId);
                primaryColor = ThemeUtils.getForegroundColor(toolbarContext);
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }

        Context toolbarContext;

        // With no toolbar theme, inactive indicators use the same colour as active ones.
        inactiveColor = this.primaryColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarContext = ThemeUtils.getThemeContext(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarContext, this.primaryColor);
        }

        ImageView view;

        // Play, pause, prev, next and both time texts use the primary colour. Shuffle and repeat
        // start with the inactive tint, and the icon updaters retint them according to the mode.
        view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // These two indicators are set to the inactive tint here and retinted whenever
        // onServiceConnected, PlaylistManagerReceiver or the mode setters call the icon updaters.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Receives colours taken from the toolbar swatch. A toolbarColor of -1 leaves the player bar
     * background as it is. primaryColor goes to applyThemeColors, where -1 again means the theme
     * decides.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * SHUFFLE keeps the button's current drawable and only gives it the active tint. SEQUENTIAL
     * and any other mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode shuffleMode) {
        ImageButton button =
            (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat drawable with the inactive tint. ONE_TRACK shows the repeat-one
     * drawable with the active tint. ALL_TRACKS shows the plain drawable with the active tint, and
     * any other value falls back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * stores the mode under PLAYLIST_MODE and shows the message. A null or empty message shows no
     * toast, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the local playlist at once. Turning it off only changes
            // the mode field.
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's copy unless it is the same playlist.
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                // With no local playlist to compare against, the service's copy is always
                // shuffled.
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // The mode is stored as its enum name and read back with valueOf, so renaming an enum
        // constant would make old stored values throw when read.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the mode to the service through its own setter, then sets it on the local playlist,
     * then updates the icon and the REPEAT_MODE preference. The service's playlist object is not
     * touched directly, unlike in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the manager to read Audio439153_playlist.json within the given age limit. The answer
     * comes to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
            "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.action.LOAD",
            null, this, Audio439153_PlaylistManager.class);

        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILENAME",
            "Audio439153_playlist.json");
        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * The intent carries only the file name. The playlist itself goes to the manager through its
     * static setLoadedPlaylist, which has to happen before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.action.SAVE",
            null, this, Audio439153_PlaylistManager.class);

        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILENAME",
            "Audio439153_playlist.json");

        Audio439153_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request code 50 comes from the write-settings screen opened in
     * requestWriteSettingsPermission. The result code is not used. canWriteSettings is checked
     * again instead, and a stored request either moves on to the storage-permission step or is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
        int resultCode, Intent resultData) {

        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // If writing is allowed but no request is stored (either value -1), nothing
                    // happens.
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                }
                else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Binds both services and registers the three receivers, each only when not done already, then
     * redraws the player bar. onStop reverses each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still on its way.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                "com.zaldenex.freemusic2018tiuk.audio.action.START",
                null, this, AudioService.class);

            intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService returns whether binding started. That result becomes cacheBound, so a bind
        // that failed is tried again on the next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.zaldenex.freemusic2018tiuk.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Covers the service's state, now-playing text, position, track-change and error
        // broadcasts. AudioServiceReceiver drops all of them unless this screen's playlist is the
        // one the service plays.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                "com.zaldenex.freemusic2018tiuk.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction(
                "com.zaldenex.freemusic2018tiuk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction(
                "com.zaldenex.freemusic2018tiuk.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction(
                "com.zaldenex.freemusic2018tiuk.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction(
                "com.zaldenex.freemusic2018tiuk.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                new Audio439153.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter(
                "com.zaldenex.freemusic2018tiuk.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction(
                "com.zaldenex.freemusic2018tiuk.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio439153.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    ringtoneReceiver, ringtoneServiceFilter);
            }
        }

        // Playlist manager results. LOADED and EXPANDED replace the screen's playlist, NOT_LOADED
        // starts an expansion, and ERROR may stop the spinner.
        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio439153.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistReceiver, playlistManagerFilter);
            }
        }

        // Runs last so the bar reflects a connection that already exists. On a fresh bind,
        // onServiceConnected redraws it again.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, stops the cache sync, unbinds both services and unregisters
     * the receivers. The cached title view and seek bar are dropped, so they are looked up again
     * on the next use.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless a save or expansion is already
        // running.
        if (playlistExpandable &&
            !Audio439153_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        // Cancelling lets the task's loop stop at its next isCancelled check, and stops
        // onPostExecute from redrawing the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds when only a bind request was made, so a connection still being set up is
        // released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With seekBar null, progressUpdater stops rescheduling itself after its next run.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. The scroll row and playback
     * state go through getPreferences instead, which belongs to this activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zaldenex.freemusic2018tiuk.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, and SEQUENTIAL is its default, so valueOf always gets a name.
     * The playlist and service fallbacks below are reached only when getPrefs returns null. A
     * stored name that is not a constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.PlaylistShuffleMode.SEQUENTIAL.name();
            String s = prefs.getString("PLAYLIST_MODE", defaultValue);

            result = Playlist.PlaylistShuffleMode.valueOf(s);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same order as getShuffleMode: the stored REPEAT_MODE comes first with OFF as its default,
     * then the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String s = prefs.getString("REPEAT_MODE", defaultValue);

            result = Playlist.RepeatMode.valueOf(s);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row under listIndex, or 0 if no row is fully visible. When a
     * playlist exists, its playback state name and current index are stored too.
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        // Remember the list scroll position
        if (layoutManager != null) {
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sharedPref =
                getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * AutoPlayTrack is saved so that onCreate reads it from here instead of the intent. After a
     * track has autoplayed, the saved value is -1, so a recreated screen doesn't play it again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        // Written only while a lookup is pending. Otherwise onCreate reads null and leaves
        // trackInfoPending false.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog view. When the dialog isn't showing, no
        // offset is written and onCreate's default of 0 applies.
        if (showingTrackInfo &&
            infoView != null) {

            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * When the screen comes back from stopped, an expandable playlist is refreshed according to
     * the manager's stored status: EXPANDED starts a new expansion and SAVED reloads with the
     * 24-hour limit. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.resume();

            PlaylistStatus playlistStatus =
                Audio439153_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000; // 24 Hours
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    /**
     * Marks that the activity is being kept across a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running track-info lookup, stops the blinker and drops the service reference,
     * which onServiceDisconnected leaves in place.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept only when refreshNeeded, and its reference is stored for
     * startRefreshAnimation. A spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * When the base activity signals a delayed ad load, the ad is loaded again into the content ad
     * layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Each time the menu opens, the submenu item for the stored mode is checked. Any shuffle mode
     * other than SEQUENTIAL checks the on item. A repeat mode other than ALL_TRACKS or ONE_TRACK
     * leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                int resId = shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id.
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
        int position) {

        // Positions outside the playlist get no menu at all.
        if (playlist != null &&
            playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            // Menu groups: 6 track info, 1 ringtone, 2 notification sound,
            // 3 alarm sound, 4 share.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                    position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets the sound and share entries, under a generic header, but
                // no track-info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a device with a phone radio, as reported by
            // isPhoneCapable.
            if (ringtoneAllowed &&
                isPhoneCapable()) {
                menu.add(1,
                    position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2,
                    position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3,
                    position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4,
                    position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id. Sound groups 1 to 3 set the
     * sound directly when system settings are writable, and otherwise ask for that permission
     * first. A disallowed sound or share action breaks out of the switch and still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // onPrepareDialog for the wait dialog reads pendingItem to start the
                            // lookup, so it has to be set before showDialog.
                            pendingItem = audioItem;

                            showDialog(
                                Audio439153.DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                    return true;
                case 1:
                    if (!ringtoneAllowed) {
                        break;
                    }

                    // The group number is also the sound type code passed to
                    // setSoundWithPermission, and later the permission request code.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                case 2:
                    if (!notificationAllowed) {
                        break;
                    }

                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                case 3:
                    if (!alarmAllowed) {
                        break;
                    }

                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                case 4:
                    if (!shareAllowed) {
                        break;
                    }

                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getListeningText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    AppNameHelper.getAppName(this,
                                        appNameRes));
                            }

                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                case 14:
                case 15:
                    // Both groups play the chosen row through playTrackAt.
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause is sent only when the row is the current track of this same playlist
                    // in the service. Otherwise the selection is consumed and nothing happens.
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        // Clear the play/resume flag
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                case 17:
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        // Clear the play/resume flag
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                // Resets a track's progress to 0. For the row now playing, the service seeks to 0
                // and the list is always redrawn. For other rows, only the cache progress is
                // cleared, and the redraw happens only if the cache service is bound.
                case 18:
                    if (audioService != null &&
                        playlist != null) {

                        String uri = null;

                        boolean redrawList = false;
                        if (playlist != null) {
                            if (isPlayingPlaylist() &&
                                playlist != null &&
                                playlist.isCurrentIndex(position)) {
                                // Clear the play/resume flag
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                // Re-seek to beginning
                                audioService.seekTo(0);
                                // If CacheService is bound,
                                // set its progress to zero.
                                if (cacheService != null) {
                                    uri = playlist.getUri(position);
                                    cacheService.setProgress(uri, 0);
                                }
                                redrawList = true;
                            }
                            else {
                                // If CacheService is bound,
                                // set its progress to zero.
                                if (cacheService != null) {
                                    uri = playlist.getUri(position);
                                    cacheService.setProgress(uri, 0);
                                    redrawList = true;
                                }
                            }

                            if (redrawList) {
                                RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    return true;
                // Group 11 downloads a non-live remote track and then plays it, using a
                // PendingIntent for the play command. Each PendingIntent gets its own request code
                // from NotificationIds, so the load intent and the play intent do not replace one
                // another.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                            audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {

                            int requestCode = NotificationIds.nextId();

                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                "com.zaldenex.freemusic2018tiuk.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TRACK_INDEX",
                                position);
                            playIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYLIST_ID",
                                    playlist.id);
                            }

                            // Besides the track index, the play intent carries the playlist id,
                            // the manager's key prefix, an optional title and a PendingIntent that
                            // starts the playlist load.
                            playIntent.putExtra(
                                "com.zaldenex.freemusic2018tiuk.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio439153_PlaylistManager.getKeyPrefix());

                            // A null or empty title is left out of the intent.
                            if (title != null &&
                                !title.isEmpty()) {

                                playIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TITLE", title);
                            }

                            // Intent that loads the playlist if it is not loaded yet.
                            Intent serviceIntent = Audio439153_PlaylistManager.createLoadIntent(
                                this, "Audio439153_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(
                                this, NotificationIds.nextId(),
                                serviceIntent, 0);
                            playIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode,
                                playIntent, 0);

                            if (pendingIntent != null) {

                                // A bound cache service takes the PendingIntent directly.
                                // Otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY true, built on the application context.
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                                }
                                else {
                                    // Cache service is not bound, so start it with an intent.
                                    Intent service = new Intent(
                                        "com.zaldenex.freemusic2018tiuk.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI",
                                        audioItem.uri);
                                    service.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY", true);
                                    service.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    startService(service);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                // Group 12 queues a plain download with autoplay off. Live streams and
                // local items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                            audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {

                            // A bound service downloads directly. An unbound one gets a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                Intent service = new Intent(
                                    "com.zaldenex.freemusic2018tiuk.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI",
                                    audioItem.uri);
                                service.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    return true;
                // Group 13 needs the bound cache service, because no intent fallback exists for
                // cancelling a download.
                case 13:
                    if (playlist != null &&
                        cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Deletes the cached copy, or sends a DELETE intent when the cache service isn't
                // bound. Unlike groups 11 and 12, this does not check whether the item is remote
                // or live.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else {
                                Intent service = new Intent(
                                    "com.zaldenex.freemusic2018tiuk.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI",
                                    audioItem.uri);
                                startService(service);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

            // Reached only through the break statements of disallowed sound or share actions.
            return true;
        }

        // An item id of -1 goes straight to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Negative positions are ignored. Any other tap plays that row.
     */
    @Override
    public void onItemClick(
        int position) {

        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local playlist to the row, gives that playlist to the service and sends a play
     * intent with the row as TRACK_INDEX. Nothing is sent when the adapter has no item at the row
     * or the service isn't connected, though the local index still moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
            (AudioItem)adapter.getItem(position) : null;

        if (item != null &&
            audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());

            intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            // Without a live binding, the screen binds with the same intent. onServiceConnected
            // then redraws the bar, so the direct redraw runs only when already bound.
            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Gives the manager a playlist with no tracks but with this screen's key, source and modes,
     * then asks it to fill it from the four track arrays and save the result to
     * Audio439153_playlist.json. The spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(),
            Audio439153_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.key = "Audio439153/playlist_855315_650169_439153";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio439153_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio439153_track_files);
        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio439153_track_titles);
        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio439153_track_descriptions);
        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio439153_track_types);
        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILENAME",
            "Audio439153_playlist.json");
        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter the first time. It then restores the saved
     * scroll row, restarts the cache sync and handles any pending autoplay.
     */
    private void refreshPlaylistView() {

        // recyclerView will be null if the layout
        // hasn't been set and inflated yet.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this,
                playlist, R.layout.audio_list_row_audio439153));
        }
        else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position.
        SharedPreferences sharedPref =
            getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
             }
        }

        startCacheSync();

        if (playlist != null && audioService != null) {
            // An autoplay request is honoured only when the service is stopped, or paused on a
            // different playlist, because && binds tighter than ||. The request is cleared either
            // way. Example: service paused on this same playlist → nothing plays and autoPlayTrack
            // becomes -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist) {

                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else {
                if (autoPlayPending) {
                    boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Cancels any running sync and starts a fresh task that reads the playlist and the services
     * through its activity field. It runs when the cache service connects and after every playlist
     * refresh.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new Audio439153.CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * When the refresh menu item does not exist yet, progressWhenReady records the request, and
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // The menu item's action view becomes the progress layout. stopRefreshAnimation puts
            // back an empty one.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears a spinner request made before the menu existed, so it won't appear later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    // soundType: 1 ringtone, 2 notification sound, 3 alarm sound.
    private void setSoundWithPermission(int soundType, int trackIndex) {
        // Stored first, so the dialog callbacks and onRequestPermissionsResult know which sound
        // and track the request is for.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed, then ask again.
                DialogInterface.OnClickListener dialogClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio439153.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or dismissing drops the stored request, so a later
                                    // grant sets nothing.
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                String message =
                    getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    dialogClickListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            }
        }
        else {
            // Permission has already been granted
            switch (soundType) {
                // From here on, the 1 to 3 codes are replaced by RingtoneManager types, which
                // setSystemSound and getSoundTypeLabel expect.
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after a direct set, because no later callback will need the request.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps request codes 1 to 3 back to ringtone, notification and alarm, and sets the sound when
     * the first result is a grant. Other codes go to the base class. The stored request is cleared
     * in every case, including codes handled elsewhere.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and asks the user to open the system screen that allows writing settings.
     * onActivityResult picks the request up afterwards.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A package: uri opens that settings page for this app in particular.
                            intent.setData(Uri.parse(
                                "package:com.zaldenex.freemusic2018tiuk"));
                            // Request code 50 is matched in onActivityResult. There, the stored
                            // sound type and track are retried once the settings permission is
                            // granted.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            };

        String message = getString(
            R.string.write_settings_permission_request);
        showConfirmDialog(message,
            dialogClickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the item is
     * valid, the item isn't a live stream and, for ringtones only, that the device has a phone
     * radio. Each failure shows a toast. On success SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setSystemSound(int trackIndex, int soundType) {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media.
            externalStorageAvailable = true;
        }

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (isPhoneCapable() ||
                        soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        intent.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int soundLabelResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundLabelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundLabelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundLabelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(soundLabelResId);
    }

    /**
     * statusText is updated even when the view can't be found, so the text can still be saved and
     * shown later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinker and leaves the time visible. The Paused state is
     * the only place that starts blinking.
     */
    private void stopBlinking() {

        if (blinker != null && currentTimeView != null) {

            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and elapsed time back to zero when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as capable. Only an explicit PHONE_TYPE_NONE, as on
     * devices without telephony, returns false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm =
            (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service holds the same playlist as the local one. Most controls and
     * broadcasts depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The uri is the cache key. A null or empty one, or an unbound cache service, counts as not
     * available, without touching the file system.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null &&
            uri != null &&
            uri.length() > 0 &&
            new File(cacheService.getCachedPath(uri)).exists();
    }

    /**
     * With no title, the uri alone is used. With a title, the non-empty album, artist and year
     * follow in parentheses in that order, joined by ", ", and the uri is added when the item has
     * a shareable url. Example: title "Song", artist "Band", year "1999", no album → "Song (Band,
     * 1999)", wrapped by listening_to.
     */
    private String getListeningText(AudioItem audioItem) {
        String audioText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null ||
                title.length() <= 0) {

                String uri = audioItem.uri;
                if (uri != null &&
                    uri.length() > 0) {

                    audioText = audioItem.uri;
                }
            }
            else {
                audioText = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    audioText += " (";

                    if (hasAlbum) {
                        audioText += album;
                        if (hasArtist) {
                            audioText += ", " + artist;
                        }
                        if (hasYear) {
                            audioText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        audioText += artist;
                        if (hasYear) {
                            audioText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        audioText += year;
                    }

                    audioText += ")";
                }

                if (audioItem.hasShareableUrl()) {
                    if (audioText.length() > 0) {
                        audioText += " ";
                    }
                    audioText += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, audioText);
    }

    // Moves the service's playlist state over to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already replaced playlist with the new one. So a service playlist equal to
        // it only gets its playback state copied. A service playlist that is not the same playlist
        // makes the method return with the service unchanged. With no service playlist, the
        // service simply adopts the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is used only if it is valid and its item
                    // matches the service's current item. Otherwise the item is searched in the
                    // new playlist, first by item and then by uri. If neither search finds it, the
                    // new playlist keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Rebuilds the player bar from the service. With no service, or another playlist playing, the
     * bar resets to no_track with a disabled seek bar and the list is redrawn. Otherwise a
     * prepared service supplies max, position and times, and progressUpdater is scheduled while
     * playing. Without a seek bar in the layout nothing changes.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {

                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text is used only when no title is shown yet or it
                // still says no_track, so an error or broadcast text already shown is kept.
                if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {

                    setTrackTitle(audioService.getNowPlayingText());
                }

                String currentTimeText = "";
                int seekPosition =
                    audioService.getCurrentPosition();

                // -1 from the service means no position, so the bar shows 0 and 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentTimeText =
                        TimeFormatter.format(seekPosition);
                }
                else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTimeText(currentTimeText);

                String totalTimeText = "";
                int duration = audioService.getDuration();

                if (duration != -1) {
                    totalTimeText = TimeFormatter.format(duration);
                }
                else {
                    totalTimeText = "0:00";
                }
                setTotalTimeText(totalTimeText);

                if (audioService.isPlaying()) {
                    // Schedules the first tick. progressUpdater then reschedules itself every 1000
                    // ms while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is set again on every update. Only user drags seek, and only while the
            // service plays this playlist. The elapsed-time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser &&
                            audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
            );

            // updatePlayPauseButtons combines this value with isPlayingPlaylist once more.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible. It is started on Paused
     * and stopped by stopBlinking and in onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {
                int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Visibility to apply on the next tick. It is toggled after each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Runs on the seek bar's message queue once a second while the service plays. It stops
     * rescheduling when playback stops or when onStop has cleared seekBar. A -1 position shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible: pause while this screen's playlist is playing, and
     * play otherwise, including when the service plays another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the player bar. Play gives this playlist to the service and starts its current
     * index, or 0 without a playlist. Prev and next go to the service when it plays this playlist,
     * and otherwise only move the local selection. Shuffle toggles, and repeat cycles OFF →
     * ONE_TRACK → ALL_TRACKS → OFF with a toast each time.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Unlike playTrackAt, nothing is sent and no bind is made before the service has
                // connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    playIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {

                if (getShuffleMode() ==
                    Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.PlaylistShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(
                        Playlist.PlaylistShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Ids not handled here go to the base class. The shuffle items don't mark themselves handled,
     * so they also reach the base class after taking effect. The repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelectedHandled = false;

        int id = item.getItemId();

        // This item only reports that there is no current track.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            itemSelectedHandled = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemSelectedHandled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemSelectedHandled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemSelectedHandled = true;
            }
        }
        else if (id == R.id.refresh) {
            // The scroll row is saved before expansion, so refreshPlaylistView can restore it when
            // the expanded playlist arrives.
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            itemSelectedHandled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }

            itemSelectedHandled = true;
        }
        else if (id == R.id.share) {

            // A prepared service supplies its now-playing text, unless that is empty or no_track,
            // plus the current item's shareable url. Otherwise the playlist's current item goes
            // through getListeningText. With neither, the text names the app.
            String listeningText = "";

            if (audioService != null &&
                audioService.isPrepared()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null &&
                    nowPlayingText.length() > 0 &&
                    !nowPlayingText.equals(getString(R.string.no_track))) {

                    listeningText =
                        getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                listeningText = getListeningText(audioItem);
            }

            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to,
                    AppNameHelper.getAppName(this, appNameRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningText);

            startActivity(intent);

            itemSelectedHandled = true;
        }

        if (!itemSelectedHandled) {
            if (super.onOptionsItemSelected(item)) {
                itemSelectedHandled = true;
            }
        }

        return itemSelectedHandled;
    }

    /**
     * Ids for the managed showDialog and removeDialog calls. onCreateDialog and onPrepareDialog
     * switch on them.
     */
    public static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;


    /**
     * True while the info dialog is up. It is saved across recreation and cleared by the dialog's
     * OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The view inflated for the info dialog in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoView;

    /**
     * The track whose info is being looked up and the lookup task. Both are set while a lookup
     * runs and cleared when its result is shown, on cancel, when an asset can't be opened, and in
     * onDestroy.
     */
    AudioItem pendingItem;
    InfoLoadTask pendingTask;

    int infoScrollY;

    /**
     * Texts shown in the info dialog. They are saved and restored with the instance state, so a
     * recreated dialog shows the same content.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * May be called from a background callback, so the dialog swap is posted to the main thread:
     * the wait dialog is removed, the fields are filled, the scroll is reset and the info dialog
     * is shown. The pending state is cleared at once, before the post runs.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStatus metadata) {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio439153.DIALOG_WAITING_FOR_TRACK_INFO);
                    setTrackInfo(audioItem, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio439153.DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // The track-info callbacks and fallbacks reach the screen through these.
    static void showTrackInfo(Audio439153 screen, AudioItem audioItem, StreamStatus metadata) {
        screen.showTrackInfo(audioItem, metadata);
    }

    // The lookup is over, so a configuration change won't start it again.
    static void clearPendingTrackInfo(Audio439153 screen) {
        screen.pendingTask = null;
        screen.pendingItem = null;
    }

    // New info starts at the top of the dialog.
    static void resetTrackInfoScroll(Audio439153 screen) {
        screen.infoScrollY = 0;
    }

    // Drops the info dialog shown before, so the next one is built with fresh views.
    static void removeTrackInfoDialog(Audio439153 screen) {
        screen.removeDialog(Audio439153.DIALOG_TRACK_INFO);
    }

    /**
     * The metadata is compared by identity with the shared empty instance. Only real metadata adds
     * the song title and the listener and bitrate lines. A nonzero online value is shown as
     * online.
     */
    private void setTrackInfo(AudioItem audioItem, StreamStatus metadata) {
        String shoutCastText;

        if (metadata != null && metadata != StreamStatus.empty()) {
            String lineSep = System.getProperty("line.separator");

            // A song title from the metadata goes under the track title after a blank line.
            if (metadata.getSongTitle().length() > 0) {
                infoTitle = audioItem.title + lineSep + lineSep + metadata.getSongTitle();
            }
            else {
                infoTitle = audioItem.title;
            }

            String connectionStatus = metadata.online != 0 ?
                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

            // Builds five lines from formatted string resources: online status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutCastText = connectionStatus + lineSep +
                getString(R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners)
                + lineSep +
                getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)
                + lineSep +
                getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)
                + lineSep +
                getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        }
        else {
            infoTitle = audioItem.title;
            shoutCastText = "";
        }

        infoShoutcast = shoutCastText;
        // Artist, album and year are always blanked, so onPrepareDialog hides their sections. Only
        // the title, the metadata block and the description can show.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = audioItem.description;
    }

    public static final int DIALOG_TRACK_INFO = 2;

    /**
     * Builds each managed dialog once per id. The info dialog is an alert around a freshly
     * inflated audio_track_info view, with OK and cancel both clearing showingTrackInfo. The wait
     * dialog is an indeterminate progress dialog whose cancel aborts the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_WAITING_FOR_TRACK_INFO:
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                            // Nothing is cleared when no task is running.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(Audio439153.DIALOG_WAITING_FOR_TRACK_INFO);
                            }
                        }
                    });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the artist, album,
     * year, metadata and description sections, showing a section's heading, line and text only
     * when its text is non-empty. For the wait dialog it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped when the info flag is off or the view hasn't been inflated.
                if (showingTrackInfo && infoView != null) {
                    TextView infoTextView = null;

                    TextView titleView = (TextView)infoView.findViewById(R.id.title_text);
                    String title = infoTitle;
                    if (titleView != null) {
                        // A missing or empty title shows track_has_no_title.
                        if (title == null ||
                            title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View divider1 = infoView.findViewById(R.id.artist_heading);
                    View divider2 = infoView.findViewById(R.id.artist_line);
                    infoTextView = (TextView)infoView.findViewById(R.id.artist_text);

                    if (infoArtist != null &&
                        infoArtist.length() > 0) {

                        if (divider1 != null) {
                            divider1.setVisibility(View.VISIBLE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(infoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (divider1 != null) {
                            divider1.setVisibility(View.GONE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    divider1 = infoView.findViewById(R.id.album_heading);
                    divider2 = infoView.findViewById(R.id.album_line);
                    infoTextView = (TextView)infoView.findViewById(R.id.album_text);

                    if (infoAlbum != null &&
                        infoAlbum.length() > 0) {

                        if (divider1 != null) {
                            divider1.setVisibility(View.VISIBLE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(infoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (divider1 != null) {
                            divider1.setVisibility(View.GONE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    divider1 = infoView.findViewById(R.id.year_heading);
                    divider2 = infoView.findViewById(R.id.year_line);
                    infoTextView = (TextView)infoView.findViewById(R.id.year_text);

                    if (infoYear != null &&
                        infoYear.length() > 0) {

                        if (divider1 != null) {
                            divider1.setVisibility(View.VISIBLE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(infoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (divider1 != null) {
                            divider1.setVisibility(View.GONE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    divider1 = infoView.findViewById(R.id.shoutcast_heading);
                    divider2 = infoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView)infoView.findViewById(R.id.shoutcast_text);

                    if (infoShoutcast != null &&
                        infoShoutcast.length() > 0) {

                        if (divider1 != null) {
                            divider1.setVisibility(View.VISIBLE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(infoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (divider1 != null) {
                            divider1.setVisibility(View.GONE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    divider1 = infoView.findViewById(R.id.description_heading);
                    divider2 = infoView.findViewById(R.id.description_line);
                    infoTextView = (TextView)infoView.findViewById(R.id.description_text);

                    if (infoDescription != null &&
                        infoDescription.length() > 0) {

                        if (divider1 != null) {
                            divider1.setVisibility(View.VISIBLE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(infoDescription);
                            infoTextView.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView)infoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
                                // Posted so the saved offset is applied after the new text has
                                // been laid out.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, infoScrollY);
                                    }
                                });

                            }
                        }
                    }
                    else {
                        if (divider1 != null) {
                            divider1.setVisibility(View.GONE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Showing the wait dialog is what starts the fetch. Live streams fetch page metadata
            // unless their uri is the one remembered in lastBadStatusUrl. Other items read stream info
            // from an asset or from the uri.
            case DIALOG_WAITING_FOR_TRACK_INFO:
                final AudioItem item = pendingItem;
                // With no pending item, a runnable reporting that info is unavailable is posted
                // instead of starting a lookup.
                if (item == null) {
                    // Show an error message.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio439153TrackInfoUnavailable(this));
                    }
                }
                else {
                    // If the station has streaming audio,
                    // try to get track metadata.
                    if (item.type.isLiveStream()) {

                        if (isNewStatusUrl(item.uri)) {
                            pendingItem = item;

                            // The callback holds the screen and the item, and hands results back
                            // through the static helpers above. pendingTask is what the wait
                            // dialog's cancel listener aborts.
                            Audio439153StreamStatusCallback statusCallback =
                                new Audio439153StreamStatusCallback(this, item);

                            FetchMetadataTask pageTask =
                                new FetchMetadataTask(statusCallback);
                            pendingTask = pageTask;

                            // Fetch the html or metadata.
                            pageTask.execute(new String[]{item.uri});
                        }
                        else {
                            // A uri that already failed skips the fetch, and the dialog shows
                            // empty metadata, so only the title and description appear.
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Audio439153TrackTagsCallback callback =
                            new Audio439153TrackTagsCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask =
                                new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;

                            try {
                                String uri = item.uri;
                                // Assets are opened relative to the playlist folder when there is
                                // one. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    uri = audioFolder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);

                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // When the asset can't be opened, the pending state is cleared and
                                // a fallback runnable for the item is posted to the main thread.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Audio439153TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            // Items that aren't assets have their stream info read from the uri by
                            // a background task.
                            StreamInfoTask streamInfoTask =
                                new StreamInfoTask(callback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                break;
        }
    }

    /**
     * Saved and restored with the instance state. isNewStatusUrl compares each uri against it.
     */
    volatile String lastBadStatusUrl;

    /**
     * A null uri never counts as new. Any other uri is new unless it equals the remembered failed
     * one.
     */
    private boolean isNewStatusUrl(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Turns AudioService broadcasts into player bar updates. Every broadcast is dropped while the
     * service plays another playlist or none, so playback from elsewhere doesn't show here.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.zaldenex.freemusic2018tiuk.broadcast.STATE_CHANGED".equals(action)) {

                String stateName =
                    intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.STATE");

                // The state arrives as an enum name. valueOf throws on a null or unknown name.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing already shows pause and zeroes the position, before the track is
                    // ready to play.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    // Paused is the only state that starts the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopping blanks a real title but keeps no_track as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the list, so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zaldenex.freemusic2018tiuk.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int seekPosition =
                        intent.getIntExtra("com.zaldenex.freemusic2018tiuk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String currentTimeText = TimeFormatter.format(seekPosition);

                    setCurrentTimeText(currentTimeText);
                }
            }
            else if ("com.zaldenex.freemusic2018tiuk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra(
                        "com.zaldenex.freemusic2018tiuk.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped, real text is replaced
                // by an empty title, matching the Stopped case above.
                if (nowPlayingText == null ||
                    nowPlayingText.length() == 0) {

                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {

                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.zaldenex.freemusic2018tiuk.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.zaldenex.freemusic2018tiuk.broadcast.ERROR".equals(action)) {
                String message =
                    intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.ERROR_MESSAGE");

                // A message replaces the title. A missing message leaves the title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldenex.freemusic2018tiuk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zaldenex.freemusic2018tiuk.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from Audio439153_PlaylistManager. Loaded and expanded playlists come from
     * its static getLoadedPlaylist, take the stored modes, are synced into the service and shown.
     * A failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Computed before playlist is replaced. It is true when the service has no
                // playlist or holds the same one as the old local playlist, and in that case the
                // service is switched to the new one after the sync.
                boolean alreadyPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio439153_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Same blink rule as in onServiceConnected.
                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean alreadyPlaying = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio439153_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            }
            else if ("com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName =
                    intent.getStringExtra(
                        "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that isn't a PlaylistStatus constant.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-uri records with the files on disk and with what the
     * service is playing, then redraws the list if anything changed. It runs in the background and
     * reads the activity's fields through activity, which startCacheSync sets before execute.
     */
    final class CacheSyncTask
        extends AsyncTask<Object, Object, Object> {

        Audio439153 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isDownloadQueued();

                if (activity.audioService != null) {
                    boolean playlistIsSame =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is compared with
                    // each track instead of the service's item.
                    AudioItem currentItem = playlistIsSame ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Loop through each track URI and see
                    // which files have already been cached.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentItem = track.isSame(currentItem);

                            if (activity.cacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A record marked cached loses the mark when caching is off or its
                                // file is gone. A DOWNLOADED record becomes cached if the file
                                // exists and caching is on, and is otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled &&
                                        activity.isCachedFileAvailable(uri))) {
                                        activity.cacheService.setCached(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled &&
                                        activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads start only when the setting allows it and the
                                // track is remote and not live. A PLAYING or STREAMING state left
                                // on a track that isn't current is reset to STOPPED.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (track.isRemote() &&
                                        !track.type.isLiveStream()) {

                                        activity.cacheService.download(track.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playlistIsSame || !isCurrentItem)) {

                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                    updated = true;
                                }
                            }

                            // The current track's record is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. This also runs when the
                            // uri has no cache entry yet.
                            if (playlistIsSame && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Loop through each track URI and see
                    // which files have already been cached.
                    int trackCount = activity.playlist.size();

                    // Without a service, only the cached and DOWNLOADED reconciliation runs.
                    // Queued downloads and playing states are left alone.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {

                            String uri = track.uri;

                            if (activity.cacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (!(cachingEnabled &&
                                        activity.isCachedFileAvailable(uri))) {
                                        activity.cacheService.setCached(uri, false);

                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled &&
                                        activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only if the sync changed something and wasn't cancelled.
            boolean updated = ((Boolean)result).booleanValue();
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
