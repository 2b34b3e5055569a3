/*
 * Loads, expands and saves a playlist one request at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Every state change goes through setStatus,
 * which keeps it in a field and also commits it to shared preferences, so static helpers such as
 * isExpanding can read it from any context. The loaded or expanded playlist lives in a static
 * field; expand and save both work on that field, so a load or setCurrentPlaylist must come first.
 * Cancel requests are handled in onStartCommand on the main thread, which sets volatile flags the
 * worker checks after each step.
 */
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

public class Audio439096_PlaylistManager extends IntentService {
	/**
	 * PACKAGE prefixes actions, broadcasts and the preferences file, while extras use the shorter
	 * EXTRA_PACKAGE prefix; senders and receivers must build the same strings.
	 */
	private static final String PACKAGE = "com.zaldenex.freemusic2018tiuk.Audio439096.PlaylistManager";
	private static final String EXTRA_PACKAGE = "com.zaldenex.freemusic2018tiuk.PlaylistManager";

	private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
	private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";

	private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PACKAGE + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PACKAGE + ".extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";

	private static final String SHARED_PREF_NAME = PACKAGE;

	private static final String SHARED_PREF_STATUS = "STATUS";
	
	/**
	 * Static so it outlives each service instance, since IntentService stops itself once its queue
	 * is empty; it is written only on a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread and read on the worker thread, hence volatile; it is never reset,
	 * so one cancel holds for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work the
	 * worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	public Audio439096_PlaylistManager() {
		super("Audio439096_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio439096_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the header read, so the time spent reading does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				
				loader.readHeader(this, filename);

				// If the loader was cancelled or failed, playlist stays null and the status stays
				// LOADING, as set by onHandleIntent.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A negative age means the header timestamp is in the future; with a one-day
					// limit, a file written 25 hours ago is STALE and the body is never read.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.readPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns the last committed status, or UNKNOWN if none has been stored, and works even when
	 * the service is not running.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
			
	public static String getPrefix() {
		return PACKAGE + ".";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Missing input is reported as a save error; filename may be null in that broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the shared field so a CANCEL can mark this writer cancelled too.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.write(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(intent);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the new status is in preferences before any broadcast that
	 * follows and readStatus sees it in the receiver.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, 
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the status last set, so each caller sets the error status before
        // calling.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the file write is not cut short; the builder
		// is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			// cancel loading, but not saving
			if (loader != null && 
					(loader.isReading() || loader.isWriting())) {
		        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null &&
				(builder.isParsing() || builder.isBuilding())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Intents without a max age get a one-day limit.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs); 

			// Checked after loading so a cancel that arrived mid-load overrides any result, and
			// the loaded playlist is then dropped without being stored.
			if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Not found, stale and read errors all land here, and the status extra tells them
			// apart.
			if (playlist == null) {
		        final Intent fail = new Intent();
		        fail.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        fail.addCategory(Intent.CATEGORY_DEFAULT);
		        fail.putExtra(EXTRA_STATUS, status.name());
		        fail.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(fail);
				
				return;
			}
			
	        if (playlist != null) {
	        	final Intent success = new Intent();
	        	success.setAction(BROADCAST_PLAYLIST_LOADED);
		        success.addCategory(Intent.CATEGORY_DEFAULT);
		        // Stored before broadcasting so receivers calling getCurrentPlaylist get the new
		        // playlist.
		        currentPlaylist = playlist;
		        success.putExtra(EXTRA_FILENAME, filename);
		        success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        broadcastManager.sendBroadcast(success);
	        }
	        
	        return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist playlist = currentPlaylist;
			
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a non-empty filename; a null filename still reaches
			// savePlaylist, which then reports ERROR_SAVING.
			final boolean saveAfterExpanding = 
					(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			Playlist expandedPlaylist = null;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else {
				final Resources resources = getResources();
				if (resources != null) {
					// Rebuilds the playlist under the same id and title, copies its metadata, and
					// adds tracks from the four resource arrays.
					builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (builder != null) {
						final String[] files = resources.getStringArray(filesId);
						final String[] titles = resources.getStringArray(titlesId);
						final String[] descriptions = resources.getStringArray(descriptionsId);
						final String[] trackTypes = resources.getStringArray(trackTypesId);
						
						builder.description = playlist.description;
						builder.author = playlist.author;
						builder.imageUrl = playlist.imageUrl;
						builder.comment = playlist.comment;
						builder.ownerClassName = playlist.ownerClassName;
						
						expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			
			// A cancel during building overrides whatever was built.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			
	        if (expandedPlaylist != null) {
	        	setStatus(PlaylistStatus.EXPANDED);
	        	
		        AudioService.onPlaylistExpanded(expandedPlaylist);
		        
		        if (expandedPlaylist != null) {
		        	final Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
		        }
		        
		        // After a save the final status is SAVED or ERROR_SAVING, not EXPANDED.
		        if (saveAfterExpanding) {
		        	savePlaylist(expandedPlaylist, filename);
			        return;
		        }
	        } else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, playlist.id);
	        }
	        
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
			// no filename.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		
		// The real cancel work is done in onStartCommand; this only lets the queued intent drain.
		if (ACTION_CANCEL.equals(action)) {
			// nothing to do here
			return;
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would see
		// it only after the running request, so flagging the loader and builder here lets that
		// request stop early.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			
			// stopSelf() with no start id stops the service even with intents still queued, and
			// onDestroy then runs its own cancellation.
			stopSelf();
		}
		
		// Each intent, CANCEL included, is still passed on so IntentService queues it for the
		// worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
