/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step first records a PlaylistStatus
 * through setStatus, which keeps it in a volatile field and in private shared preferences, so the
 * static getStatus and isX helpers can read it from any context. A load reads the file header,
 * treats it as stale when older than the allowed age, and otherwise reads the playlist and caches
 * it in the static currentPlaylist. An expand builds a new playlist from that cached one plus
 * resource arrays and can then save it, while cancel requests are acted on in onStartCommand on
 * the main thread.
 */
package com.zaldenex.freemusic2018tiuk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio439141_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast name below, and also the name of the shared
     * preferences file.
     */
    static final String CLASS_NAME = "com.zaldenex.freemusic2018tiuk.Audio439141.PlaylistManager";
    private static final String ACTION_BASE = CLASS_NAME + ".action.";
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    private static final String EXTRA_BASE = "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    private static final String BROADCAST_BASE = CLASS_NAME + ".broadcast.";

    public static final String BROADCAST_LOADED    = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED    = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED  = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED  = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR     = BROADCAST_BASE + "ERROR";

    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms. It applies only when a load intent has no
     * max-age extra; createLoadIntent always puts 0, which turns the age check off.
     */
    public static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private static final String SHARED_PREFS_FILE = CLASS_NAME;
    /**
     * The status is stored under this key as the enum constant's name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel request in onStartCommand and not reset in this class, so it stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast goes through it, so it must not be used before
     * onCreate runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError and the not-loaded broadcast send this field's name, so setStatus must run
     * before them for the broadcast to carry the right outcome.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the cached playlist outlives each service instance; it is replaced after a
     * successful load or expand and read by the expand and save requests.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Helper method to create the {@link Intent} for starting this service to load a playlist via {@link Context#startService(Intent)}.
     * @param context the context
     * @param filename the file containing the playlist
     * @return an intent wrapping the action and extras
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio439141_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness test in loadPlaylist, so loads started through
        // this intent never end as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Carries out the synchronous load of a playlist
     * @param filename the file specifying the playlist
     * @param maxAgeMs the time period after which a loaded playlist (by the loader's last modified time) is regarded as no longer valid
     * @return the built playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        Playlist playlist = null;
        // The time is taken before the header is read, so age is measured from the start of the
        // request.
        final long start = System.currentTimeMillis();
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                loader.readHeader(this, filename);
                // When the header read fails or is cancelled, no status is written here, so the
                // caller still sees LOADING unless its cancel check applies.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a header timestamp of 1,000 ms before start gives ageMs 1,000,
                    // which passes any positive maxAgeMs above that; a timestamp later than start
                    // gives a negative age, which also counts as stale.
                    long ageMs = (start - loader.timestamp);
                    if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                        // A stale header leaves playlist null, so the caller sends the not-loaded
                        // broadcast carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        // FRESH is recorded before AudioService is told about the new playlist.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return(playlist);
    }

    /**
     * Get the playlist status related to the current or last running worker instance
     * @param context the context
     * @return the current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // With no stored value the result is UNKNOWN; a stored name that is not a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return(status);
    }

    /**
     * Get the prefix for this class's actions and broadcasts
     * @return the prefix
     */
    public static String getActionPrefix() {
        // The trailing dot makes this a prefix of both the ".action." and ".broadcast." names
        // built above.
        return(CLASS_NAME + ".");
    }

    /**
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the cache that later expand and save requests start from.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist and broadcasts the result.
     * @param playlist the playlist to save
     * @param filename the name under which to save the file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips writing and goes straight to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces the loader field, so a cancel request or onDestroy acts on this
            // save while it runs.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps the ERROR_SAVING path below for the invalid-input and
                // IOException cases only.
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the status and save it in the shared preferences
     * @param status the status
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory field is updated first; commit writes synchronously, so getStatus called
        // from elsewhere sees the new value once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error
     */
    private void broadcastError(String filename, String id) {
        // The current status name tells receivers which failure happened; filename and playlist id
        // are added only when non-null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the stable cached in memory representation of the most recently built/loaded playlist
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work without a
     * running service and report the last worker's status even after it stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return(getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio439141_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio439141_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish on destroy, while an active read or write started
        // by a load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isParsing() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is used only when the extra is absent.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked first, so a cancel during loading reports
                    // CANCELLED_LOADING even when a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent local = new Intent();
                            local.setAction(BROADCAST_LOADED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is updated before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            local.putExtra(EXTRA_FILENAME, filename);
                            local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(local);
                        }
                    }
                    else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING, and for a failed header
                        // read that left LOADING; the status extra lets receivers tell them apart.
                        Intent local = new Intent();
                        local.setAction(BROADCAST_NOT_LOADED);
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        local.putExtra(EXTRA_STATUS, status.name());
                        local.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(local);
                    }
                } else {
                    // A null or empty filename is reported as a load error without reading
                    // anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static cache is read once, so the rest of this request works on one playlist
                // even if it is replaced meanwhile.
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = current.id;
                    // Missing resource ids default to 0; all four are passed to getStringArray
                    // below, so callers must supply each of them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    Playlist expanded = null;
                    // A save needs the flag set and a filename other than ""; a null filename
                    // passes this test and savePlaylist then reports ERROR_SAVING.
                    final boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources res = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null &&
                            ((res = getResources()) != null)) {
                            // The new builder keeps the current playlist's id and title.
                            expander = new Playlist.PlaylistBuilder(current.id, current.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's metadata.
                                // addTracks then adds the resource arrays.
                                expander.description = current.description;
                                expander.author = current.author;
                                expander.imageUrl = current.imageUrl;
                                expander.comment = current.comment;
                                expander.ownerClassName = current.ownerClassName;
                                expanded = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                    }
                    // A builder cancelled during the build wins over any result, reporting
                    // CANCELLED_EXPANDING with the original id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // EXPANDED is recorded and AudioService told before the cache is replaced
                        // and the broadcast sent; with saveExpanded the status then moves on to
                        // SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent local = new Intent();
                            local.setAction(BROADCAST_EXPANDED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            local.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(local);
                        }
                        if (saveExpanded) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Reached when no playlist was built, including the cancelled-before-start
                        // path above, which then broadcasts a second error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist when the input is valid.
                setStatus(PlaylistStatus.SAVING);
                final Playlist current = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(current, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the running request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any loader or builder
                // still active.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, reaching onHandleIntent, which ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
