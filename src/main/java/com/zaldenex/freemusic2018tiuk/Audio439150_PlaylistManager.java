/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. It keeps a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can read the status from any ContextWrapper. The
 * playlist from a load or an expand is held in a static field that callers read and replace
 * through getCurrentPlaylist and setCurrentPlaylist. An expand works on that field, so a load or
 * setCurrentPlaylist must come first, and an expand can go on to save when it is given a filename
 * and the save flag. Cancel intents are caught in onStartCommand on the main thread, which sets
 * flags on the loader and expander that the worker thread is using.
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

public class Audio439150_PlaylistManager extends IntentService {

    /**
     * Extra keys use this literal rather than getPrefix(), so they differ from action and
     * broadcast names in their middle segment.
     */
    private static final String EXTRA_PREFIX = "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.";
    /**
     * getPrefix() can be called during static initialisation because it returns a literal and
     * reads no static field.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "TRACK_TYPES_RES_ID";
    /**
     * The status is stored in this preferences file so that it outlives the service instance and
     * can be read without one.
     */
    private static final String PREFS_FILE = "com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Equals 24 × 60 × 60 × 1000; a load intent without a max-age extra falls back to this one-day
     * limit.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    public Audio439150_PlaylistManager() {
        super("Audio439150_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager.";
    }

    /**
     * Static so it outlives each service instance; load and expand write it on the worker thread
     * before they broadcast, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy set its state on the main thread while the
     * worker thread uses it; a new loader is made for each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * A new builder is made for each expand; it is volatile for the same cross-thread cancel as
     * loader.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a cancel intent in onStartCommand; the load path checks it after loading, and the
     * expand path checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status; the EXTRA_STATUS value in broadcasts is read from
     * this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Passes a max age of 0L, so a saved playlist of any age is accepted; without the extra, the
     * load would use the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio439150_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }



    /**
     * Returns UNKNOWN when the key is absent; valueOf would throw IllegalArgumentException for a
     * stored string that is not a constant name, but setStatus only stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding, since an expand can end in a
     * save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is updated first so that broadcasts built afterwards carry the new status, and
     * commit() writes synchronously so a getStatus call right after sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Either argument may be null, and then its extra is left out; the STATUS extra lets receivers
     * tell cancellations apart from errors.
     */
    private void broadcastError(String filenameLoading, String playlistIdExpanding) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filenameLoading != null) {
            intent.putExtra(EXTRA_FILENAME, filenameLoading);
        }
        if (playlistIdExpanding != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdExpanding);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a save already under way is not
        // marked cancelled when the service stops.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
                final String filenameLoading = intent.getStringExtra(
                        EXTRA_FILENAME);
                // The default is one day when the extra is absent; 0 or less accepts any age.
                long requestedMaxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filenameLoading != null && !"".equals(filenameLoading)) {
                    Playlist playlist = loadPlaylist(filenameLoading,
                            requestedMaxAgeMillisecs);
                    // Any of the three flags turns the result into CANCELLED_LOADING, even if
                    // loadPlaylist already set FRESH.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameLoading, null);
                        return;
                    }
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING
                    // or LOADING; e.g. a playlist two days old (172,800,000 ms) under the
                    // 86,400,000 ms default gives NOT_LOADED with STATUS=STALE.
                    if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filenameLoading);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers can
                        // read it through getCurrentPlaylist; the status stays FRESH.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filenameLoading);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameLoading, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                String playlistIdExpanding = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the static into a local so that a setCurrentPlaylist call during the
                // expand does not change which playlist is expanded.
                Playlist nonExpandedPlaylist = currentPlaylist;
                if (nonExpandedPlaylist != null) {
                    playlistIdExpanding = nonExpandedPlaylist.id;
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist, such as the default 0, so the expand intent needs all four array ids.
                    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int resIdDescriptions = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameSaving = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filenameSaving) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nonExpandedPlaylist.id);
                    } else if (nonExpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and metadata, so
                            // the expanded playlist keeps its id and only gains the tracks from
                            // the four arrays.
                            expander = new Playlist.PlaylistBuilder(
                                    nonExpandedPlaylist.id, nonExpandedPlaylist.title);
                            if (expander != null) {
                                String[] stringArrayFiles = resources.getStringArray(resIdFiles);
                                String[] stringArrayTitles = resources.getStringArray(resIdTitles);
                                String[] stringArrayDescriptions = resources.getStringArray(
                                        resIdDescriptions);
                                String[] stringArrayTrackTypes = resources.getStringArray(resIdTrackTypes);
                                expander.title = nonExpandedPlaylist.title;
                                expander.author = nonExpandedPlaylist.author;
                                expander.description = nonExpandedPlaylist.description;
                                expander.comment = nonExpandedPlaylist.comment;
                                expander.ownerClassName = nonExpandedPlaylist.ownerClassName;
                                expandedPlaylist = expander.addTracks(
                                        stringArrayFiles, stringArrayTitles,
                                        stringArrayDescriptions, stringArrayTrackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during building (from onStartCommand or onDestroy)
                    // ends here, before any save.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdExpanding);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // AudioService is told before the broadcast is sent, and the static
                        // playlist is swapped before receivers run.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs in this same worker call; savePlaylist then sets SAVING
                        // and either SAVED or ERROR_SAVING, so the final persisted status is the
                        // save's.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameSaving);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdExpanding);
                    }
                } else {
                    // With no current playlist there is no id, so the error broadcast carries
                    // neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filenameSaving = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds; if nothing was loaded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filenameSaving);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it is fresh. If readHeader() reports cancelled or failed, null is
     * returned and the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long requestedMaxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the header is read, so the age is measured from the
                // start of the request.
                long currentTime = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                } else {
                    // E.g. timestamp T and currentTime T + 3,600,000 give an age of one hour,
                    // which is within the one-day default; a timestamp in the future gives a
                    // negative age, which is stale unless the max age is 0 or less.
                    long playlistAge = currentTime - loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age
                    if (requestedMaxAge <= 0 || (playlistAge >= 0 &&
                            playlistAge <= requestedMaxAge)) {
                        // The status becomes FRESH and AudioService is notified before
                        // onHandleIntent sends the LOADED broadcast.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException, because FileNotFoundException is a
                // subclass and a later catch would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start id stops the service even if other intents are still
            // queued, and onDestroy then runs.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filenameSaving) {
        // A null playlist or a null or empty filename is rejected before a loader is created, and
        // the filename is passed to the error broadcast as is.
        if (playlist == null || filenameSaving == null || "".equals(filenameSaving)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameSaving, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so a later cancel or onDestroy acts on this writer;
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filenameSaving);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filenameSaving);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filenameSaving, null);
            }
        }
    }

    /**
     * Lets callers supply the playlist that a later expand or save uses without loading one first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
