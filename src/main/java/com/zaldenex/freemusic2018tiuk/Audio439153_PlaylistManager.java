package com.zaldenex.freemusic2018tiuk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves Playlists in the background.
 * The most recent Playlist is cached (getLoadedPlaylist), and each outcome is
 * broadcast with only the file name, Playlist ID or status.
 *
 */
public class Audio439153_PlaylistManager extends IntentService {

	public Audio439153_PlaylistManager() {
		super("Audio439153_PlaylistManager");
		
		// This sets only the in-memory status. The persisted status read by readStatus() changes
		// on the next setStatus() call.
		status = PlaylistStatus.UNKNOWN;
	}

	// Parameters we use to run this service
	// Action to load a Playlist into the cache.
	private static final String ACTION_LOAD = "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.action.LOAD";
	// Action to create a Playlist using the loaded Playlist as a basis.
	private static final String ACTION_EXPAND = "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.action.EXPAND";
	// Action to save a Playlist to the filesystem.
	private static final String ACTION_SAVE = "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.action.SAVE";
	// Cancels any Playlist loading or expansion operation.
	static final String ACTION_CANCEL = "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.action.CANCEL";
	//
	// Parameters used by the above actions
	//
	// Name of the file containing the Playlist to be read or written.
	static final String EXTRA_FILENAME = "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILENAME";
	// ResId of the String array containing the list of files that should be
	// played back by this Playlist.
	static final String EXTRA_FILES_RES_ID = "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILES_RES_ID";
	// ResId of the String array containing the list of Titles for the files in
	// the above array.
	static final String EXTRA_TITLES_RES_ID = "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.TITLES_RES_ID";
	// ResId of the String array containing the list of Descriptions for the
	// files in the above array.
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// ResId of the String array containing the list of Track types for the
	// files in the above array.
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Does the EXPAND action cause the expanded Playlist to be saved.
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Maximum age (long) in milliseconds of the stored Playlist, beyond which
	// it is considered stale and is not loaded. Zero or less loads it
	// regardless of its age.
	static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Status of the PlaylistManager's last operation
	static final String EXTRA_STATUS = "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.STATUS";
	// ID of the most recently created Playlist
	static final String EXTRA_PLAYLIST_ID = "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.PLAYLIST_ID";

	//
	// Broadcast actions sent after each operation
	//
	// A Playlist has been successfully loaded
	static final String BROADCAST_PLAYLIST_LOADED = "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// A Playlist could not be loaded
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// A Playlist been successfully expanded using a PlaylistBuilder and saved
	// in the Playlist cache.
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// A Playlist has been successfully saved to the file system
	static final String BROADCAST_PLAYLIST_SAVED = "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// An operation (load, expand, save) was cancelled or an error occurred.
	static final String BROADCAST_ERROR = "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.broadcast.ERROR";

	// Name of the SharedPreferences file holding the status
	private static final String PREFS_NAME = "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager";
	// Key of the persisted status
	private static final String KEY_STATUS = "STATUS";
	// Default maximum age of a loaded Playlist: one day
	private static final long DEFAULT_CACHED_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;

	// The most recently loaded or expanded Playlist.
	private static Playlist loadedPlaylist;
	/**
	 * These four fields are shared between the worker thread (onHandleIntent) and the main
	 * thread (onStartCommand(), onDestroy()). They are volatile so that each thread sees the other's
	 * latest writes.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	//
	// ============================ PRIVATE DATA END
	// ============================

	// ************** HELPER METHODS - to create Intents for Actions ***********

	/**
	 * Builds an Intent which can be read by the PlaylistManager's
	 * onHandleIntent() method.
	 * 
	 * @param context
	 *            The PlaylistManager's context.
	 * @param filename
	 *            Name of the file containing the Playlist to be read.
	 * @return A new Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio439153_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero means the file is always loaded whatever its age. The one-day
		// default applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	/**
	 * Loads the specified Playlist file.
	 * 
	 * @param filename
	 *            Name of the Playlist file.
	 * @param maxAgeMillisecs
	 *            Maximum age of the Playlist. If zero or less, load regardless
	 *            of the existing cache age.
	 * @return A Playlist, or NULL if one could not be loaded or is older than
	 *         maxAgeMillisecs.
	 */

	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before the read, so the age is measured from when loading
				// began and a slow read does not make the file look older.
				final long timeNow = System.currentTimeMillis();

				store.readHeader(this, filename);

				// All okay?
				if (!store.isCancelled() && !store.hasFailed()) {
					// Check to see if the cache is stale and needs updating
					long cacheAgeMillisecs = (timeNow - store.timestamp);
					// A stored Playlist is stale when it is older than maxAgeMillisecs or its
					// timestamp is in the future. With the one-day default of 86400000, a file
					// written 25 hours ago gives an age of 90000000, which is over the limit, so
					// this returns null with status STALE. A maxAgeMillisecs of zero or less skips
					// the check entirely.
					if ((maxAgeMillisecs > 0)
							&& ((cacheAgeMillisecs < 0) || (cacheAgeMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = store.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Determines the status of the last Playlist operation stored in the
	 * SharedPreferences file.
	 * 
	 * Can be called by clients wishing to ensure this service is not busy
	 * before sending an intent, without starting this Service.
	 * 
	 * @param context
	 *            An Activity or other ContextWrapper.
	 * @return The status of the last operation requested against this
	 *         PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			// Enum.valueOf() throws IllegalArgumentException if the stored name does not match a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns a consistent prefix for any other objects which may be persisted
	 * 
	 * @return A string safe to use as a prefix
	 */
	public static String getKeyPrefix() {
		return "com.zaldenex.freemusic2018tiuk.Audio439153.PlaylistManager.";
	}

	/**
	 * Sets the class member loadedPlaylist.
	 * 
	 * @param playlist
	 */
	
	static void setLoadedPlaylist(Playlist playlist) {
		// The cache is static, so it is shared by every instance of this service and outlives the
		// service being stopped.
		Audio439153_PlaylistManager.loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null Playlist or a null or empty filename skips straight to the ERROR_SAVING broadcast
		// below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					if (intent != null) {
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME,
								filename);

						broadcastManager.sendBroadcast(intent);
					}
					// Returning here keeps the error path below for the invalid-argument and
					// IOException cases only.
					return;
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the reference to the current Status of this service so it can be
	 * broadcast to any interested clients.
	 * 
	 * @param newStatus
	 *            Status which has just been activated.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Persist the status so that anyone recovering from a
		// configuration restart can see what it is
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(KEY_STATUS, newStatus.name());
				// commit() writes synchronously, so the new status is already stored before any
				// broadcast that follows. A client calling readStatus() on receiving that
				// broadcast therefore sees the matching status.
				edit.commit();
			}
		}
	}

	/**
	 * Helper method to broadcast errors. It populates the Status; the caller
	 * should include any additional data desired (e.g. Filename, Playlist ID).
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		if (intent != null) {
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlist_id != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
			}
			broadcastManager.sendBroadcast(intent);
		}
	}

	//
	// ************** Getters - Accessors for clients *******************
	//
	/**
	 * Returns the Playlist most recently loaded, expanded or set.
	 * @return May return NULL if the Playlist was not previously loaded.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Determines if a new Playlist is being prepared.
	 * 
	 * @return True if the PlaylistManager is busy preparing a new Playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if the PlaylistManager is loading or expanding the Playlist.
	 * 
	 * @return TRUE if it is busy loading or expanding a Playlist. FALSE
	 *         otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading because it replaces the loaded Playlist.
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Determines if the PlaylistManager is expanding or saving the Playlist.
	 * 
	 * @return TRUE if it is busy expanding a Playlist or saving one. FALSE
	 *         otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because an expansion may be followed by a save.
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	//
	// ============================ Getters and setters - END
	// ============================
	//
	// ************** Lifecycle Methods ***************
	//

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If this service is being destroyed, signal any loading (unless
		// saving) or expansion in progress to stop.
		if ((this.status != PlaylistStatus.SAVING) && (store != null)
				&& (store.isReading() || store.isWriting())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isParsing() || expander.isBuilding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Reads a Playlist from the named file and constructs the data
			// structures from it.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_CACHED_PLAYLIST_AGE);

				// A null or empty filename is reported as ERROR_LOADING without attempting a read.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);

					// If loading or expanding was cancelled, report it as
					// an error
					if (cancelled || ((store != null) && store.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Send out a broadcast intent that the playlist was
						// successfully loaded
						final Intent play = new Intent();
						if (play != null) {
							play.setAction(BROADCAST_PLAYLIST_LOADED);
							play.addCategory(Intent.CATEGORY_DEFAULT);

							// The cache is replaced only on a successful load, so failed or stale
							// loads keep the previous Playlist.
							loadedPlaylist = playlist;

							play.putExtra(EXTRA_FILENAME, filename);
							play.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(play);
						}
					} else {// The playlist is null
						// Send out a broadcast intent that the playlist was not
						// loaded,
						final Intent play = new Intent();
						if (play != null) {
							play.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							play.addCategory(Intent.CATEGORY_DEFAULT);

							// The status tells receivers why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							play.putExtra(EXTRA_STATUS, status.name());
							play.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(play);
						}
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The cached Playlist is read once here, so the expansion works from a single
				// baseline even if the cache is replaced while it runs.
				final Playlist baseline = loadedPlaylist;
				String playlist_id = null;

				Playlist expanded = null;
				if (baseline != null) {
					playlist_id = baseline.id;
					final int files_res_id = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descrips_res_id = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes_res_id = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which is not "", so this can still be true.
					// savePlaylist() then rejects the null name with ERROR_SAVING.
					final boolean saveToFilesystem = ((!"".equals(filename))
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));

					//
					// Begin expanding the Playlist
					//
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseline.id);
					} else if (baseline != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									baseline.id, baseline.title);
							if (expander != null) {
								// getStringArray() throws Resources.NotFoundException for an id
								// that does not exist, including the default 0. All four resource
								// id extras must therefore be supplied.
								final String[] files = resources
										.getStringArray(files_res_id);
								final String[] titles = resources
										.getStringArray(titles_res_id);
								final String[] descriptions = resources
										.getStringArray(descrips_res_id);
								final String[] trackTypes = resources
										.getStringArray(trackTypes_res_id);
								// Carry the baseline's settings over
								expander.title = baseline.title;
								expander.author = baseline.author;
								expander.description = baseline.description;
								expander.imageUrl = baseline.imageUrl;
								expander.ownerClassName = baseline.ownerClassName;

								expanded = expander
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// A cancelled expansion is reported as cancelled even if build() returned a
					// Playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expanded);

						// Send out a broadcast intent that the playlist was
						// successfully expanded
						final Intent play = new Intent();
						if (play != null) {
							play.setAction(BROADCAST_PLAYLIST_EXPANDED);
							play.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded Playlist replaces the baseline in the cache before the
							// broadcast is sent, so receivers calling getLoadedPlaylist() get the
							// new one.
							loadedPlaylist = expanded;
							play.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							broadcastManager.sendBroadcast(play);
						}

						// If requested, save the Playlist to the filesystem
						if (saveToFilesystem) {
							// The save runs only after the EXPANDED broadcast. A save failure is
							// then reported separately as ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					// With no cached Playlist there is nothing to expand, so the error carries no
					// Playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		} // End if( intent != null )
	} // End onHandleIntent()

	/**
	 * Cancellation has to be caught here rather than in onHandleIntent(). IntentService runs
	 * intents one at a time on its worker thread, so a queued CANCEL would only be seen after the
	 * load or expansion it is meant to stop had finished. This method runs on the main thread
	 * while that work is still going on. The intent is still passed to super afterwards, and
	 * onHandleIntent() then ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// If cancelling, set flags to prevent broadcasting and then stop the
		// service
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	//
	// ************************* Lifecycle methods END
}
