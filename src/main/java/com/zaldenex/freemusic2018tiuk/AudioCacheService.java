/*
 * Keeps an in-memory map of cached audio entries for the current cache file and coordinates
 * several helper services through local broadcasts. FileDownloader fetches files, AudioCacheSaver
 * and AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads that
 * finished for a cache that is no longer current. Requests arrive through onStartCommand or the
 * AudioCacheApi methods. Results come back to the four inner receivers registered in onCreate,
 * which update the map, send AudioCache broadcasts and adjust the activeDownloads counter. Each
 * started download raises that counter under a foreground notification; when it falls back to zero
 * the map is saved if lastChangeTime is newer than lastSaveTime, and the notification is removed.
 */
package com.zaldenex.freemusic2018tiuk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Static, so maps stay reachable by filename across service instances and from other classes.
	 * It is created on the first registerCache call, so it is null until then and getCache returns
	 * null.
	 */
	private static Map<String, AudioCacheMap> caches; // this is so other places can access the loaded caches

	/**
	 * A null cache unregisters the filename instead of storing it, and a null or empty filename is
	 * ignored. ConcurrentHashMap rejects null keys and values, which is why both are checked
	 * before put.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (caches == null) caches = new ConcurrentHashMap<>();
		if (caches == null) return;
		if (cache != null) caches.put(filename, cache);
		else caches.remove(filename);
	}

	/**
	 * Returns null for a null or empty name, before anything has been registered, or for an
	 * unknown filename.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0 || caches == null) return null;
		return caches.get(filename);
	}

	/**
	 * Set in onCreate. Every receiver is registered with it and every broadcast helper sends
	 * through it, so none of them work before onCreate has run.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Name of the cache file whose save is in flight, or empty when none is. saveCache refuses a
	 * second save of the same name, and the saver receiver ignores results for any other name.
	 */
	private String savingFilename;
	/**
	 * Name of the cache file whose load is in flight, or empty. startLoad refuses a duplicate load
	 * of it, and loader CANCELLED, ERROR and FILE_NOT_FOUND results are matched against it.
	 */
	private String loadingFilename;
	/**
	 * File that cacheMap belongs to, empty until switchTo or a load makes one current. It is the
	 * default for SAVE_CACHE and LOAD_CACHE and is stamped on each download request so results can
	 * be matched later.
	 */
	private String currentFilename = "";
	private String pendingFilename = ""; // loading this as soon as current has been saved

	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Millisecond time of the last map change. isDirty compares it with lastSaveTime: a change at
	 * 1000 and a save that began at 1200 leave the map clean, while a later change at 1300 makes
	 * it dirty again.
	 */
	private long lastChangeTime;
	/**
	 * Start time of the last successful save, taken from the saver's TIMESTAMP extra.
	 */
	private long lastSaveTime;

	/**
	 * URIs handed to FileDownloader, or reported DOWNLOADING, that have no final outcome yet. The
	 * set is reset to null whenever it empties, so every reader checks for null first.
	 */
	private Set<String> queuedDownloads;

	/**
	 * Optional outside listener; statusListener forwards each status change to it when it is set.
	 */
	private AudioCacheApi.Listener listener;

	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so progress updates change the same builder
	 * and reuse its title and flags.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Handles FileDownloader outcomes. A result counts as current when its AUDIO_CACHE_FILENAME
	 * extra equals currentFilename; a result for another cache is still applied when the current
	 * map holds its key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String intentCacheFilename = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.AUDIO_CACHE_FILENAME");
			// False when the user switched caches after the download was requested, because
			// startDownload stamps the request with the currentFilename of that moment.
			boolean isCurrentCache = (intentCacheFilename != null && intentCacheFilename.equals(currentFilename));
			if ("com.zaldenex.freemusic2018tiuk.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				// Downloads that neither belong to this cache nor have an entry in the map are
				// ignored.
				if (!isCurrentCache && !cacheMap.contains(key)) return;
				String path = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.TO_PATH");
				cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
				// addPending uses a set, so a key already added by startDownload is not stored
				// twice. activeDownloads is not raised here, only in startDownload.
				addPending(key);
				broadcastDownloading(key, path);
			}
			if ("com.zaldenex.freemusic2018tiuk.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				// The map is updated only when the entry belongs here. Otherwise the result is
				// only handed to AudioCacheUpdater below.
				if (isCurrentCache || cacheMap.contains(key)) {
					String path = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.TO_PATH");
					cacheMap.setCached(key, true);
					cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
					// A cancelled PendingIntent throws CanceledException, which is ignored, so
					// playback is simply skipped.
					if (intent.getBooleanExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Taken before queuedDownloads.remove below, because after the removal
					// isPending would return false.
					boolean wasPending = (isCurrentCache || isPending(key));
					if (queuedDownloads != null) {
						queuedDownloads.remove(key);
						if (queuedDownloads.isEmpty()) queuedDownloads = null;
					}
					broadcastDownloaded(key, path);
					// Only downloads this service counted release the counter. It is clamped at
					// zero; reaching zero saves the map if it is dirty, and stopForeground(true)
					// removes the notification.
					if (wasPending) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}

				// The file finished for a cache that is not current, so AudioCacheUpdater records
				// it in that cache's file. This also runs when the current map holds the same key.
				if (!isCurrentCache) {
					String path = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.TO_PATH");
					setDownloadedItem(intentCacheFilename, key, path, intent);
				}
				return;
			}
			// The notification shows only the file name. For "/music/a/song.mp3", lastIndexOf('/')
			// gives 9 and the text is "song.mp3"; a path with only backslashes is split on '\\'
			// instead.
			if ("com.zaldenex.freemusic2018tiuk.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// update notification
				String key = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (!isCurrentCache && !cacheMap.contains(key)) return;

				long bytesRead = intent.getLongExtra("com.zaldenex.freemusic2018tiuk.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.zaldenex.freemusic2018tiuk.extra.TOTAL_BYTES", 0);
				String path = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.TO_PATH");
				if (path == null) path = "";
				else {
					int i = path.lastIndexOf('/');
					if (i < 0) i = path.lastIndexOf('\\');
					if (i >= 0) path = path.substring(i + 1);
				}
				Notification notification = getNotificationBuilder()
						.setContentText(path)
						.setProgress((int) totalBytes, (int) bytesRead, false)
						.build();
				// Uses the same id as startForeground, so each update replaces the foreground
				// notification rather than adding a new one.
				notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			}
			if ("com.zaldenex.freemusic2018tiuk.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				// A download started for another cache is still released here, if this map lacks its key.
				if (!isCurrentCache && !cacheMap.contains(key) && !isPending(key)) return;
				// The state is changed only for entries that belong to the current map.
				if (isCurrentCache || cacheMap.contains(key)) cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
				// The counter is released for current-cache results and pending keys, the same
				// rule the DOWNLOADED branch uses.
				if (isCurrentCache || isPending(key)) {
					if (queuedDownloads != null) {
						queuedDownloads.remove(key);
						if (queuedDownloads.isEmpty()) queuedDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
				return;
			}
			// Same filtering and counter release as CANCELLED, with an error broadcast added.
			if ("com.zaldenex.freemusic2018tiuk.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				// A download started for another cache is still released here, if this map lacks its key.
				if (!isCurrentCache && !cacheMap.contains(key) && !isPending(key)) return;
				if (isCurrentCache || cacheMap.contains(key)) cacheMap.setState(key, CacheItem.CacheState.ERROR);
				String message = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.ERROR_MESSAGE");
				// With a message, the AudioCache ERROR broadcast carries it in the FILE extra;
				// without one, broadcastError sends the broadcast with an empty FILE.
				if (message != null && message.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.zaldenex.freemusic2018tiuk.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FILE", message);
					broadcastManager.sendBroadcast(errorIntent);
				}
				else broadcastError();
				if (isCurrentCache || isPending(key)) {
					if (queuedDownloads != null) {
						queuedDownloads.remove(key);
						if (queuedDownloads.isEmpty()) queuedDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Raised only in startDownload and lowered once per final outcome for a pending key. It is
	 * never allowed below zero.
	 */
	private int activeDownloads; // number of active downloads; the foreground notification is removed when it reaches zero

	/**
	 * The builder uses the "audio_cache" channel, which onCreate creates on Android O and later.
	 * setOnlyAlertOnce keeps repeated progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Creates the set on first use, which pairs with the null-when-empty rule the receivers keep.
	 */
	private void addPending(String uri) {
		if (queuedDownloads == null) queuedDownloads = new ArraySet<>();
		queuedDownloads.add(uri);
	}

	/**
	 * Safe for a null set and a null uri, both of which give false.
	 */
	final boolean isPending(String uri) {
		return (queuedDownloads != null && uri != null && queuedDownloads.contains(uri));
	}

	/**
	 * Handles results from AudioCacheUpdater after it records a download into a cache file that is
	 * not current. SAVED runs the autoplay intent and always reports DOWNLOADED; CANCELLED and
	 * ERROR only release the counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldenex.freemusic2018tiuk.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.KEY");
				if (key == null || key.length() <= 0) return;
				String path = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.PATH");
				if (intent.getBooleanExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}
				// isPending being true guarantees queuedDownloads is non-null, so the removal
				// needs no null check here.
				if (isPending(key)) {
					queuedDownloads.remove(key);
					if (queuedDownloads.isEmpty()) queuedDownloads = null;
					broadcastDownloaded(key, path);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, path);
				}
				return;
			}
			// Only the counter and pending set change here; no AudioCache broadcast is sent for an
			// updater cancel.
			if ("com.zaldenex.freemusic2018tiuk.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.KEY");
				if (key == null || key.length() <= 0) return;
				if (isPending(key)) {
					if (queuedDownloads != null) {
						queuedDownloads.remove(key);
						if (queuedDownloads.isEmpty()) queuedDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
				return;
			}
			// As with CANCELLED, an updater error for a pending key only releases the counter and
			// sends no broadcast.
			if ("com.zaldenex.freemusic2018tiuk.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.KEY");
				if (key == null || key.length() <= 0) return;
				if (isPending(key)) {
					if (queuedDownloads != null) {
						queuedDownloads.remove(key);
						if (queuedDownloads.isEmpty()) queuedDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
				return;
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles AudioCacheSaver results for the file in savingFilename. Each outcome clears
	 * savingFilename, so the next save of any name is allowed, and then starts a load of
	 * pendingFilename if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldenex.freemusic2018tiuk.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) return;
				// lastSaveTime is set only on success, so a cancelled or failed save leaves the
				// cache dirty for the next saveCurrent. It is the time the save began, so a change
				// made while it ran is saved next time.
				lastSaveTime = intent.getLongExtra("com.zaldenex.freemusic2018tiuk.extra.TIMESTAMP", 0);
				broadcastSaved(filename);
				// now load the pending cache
				savingFilename = "";
				if (pendingFilename != null && pendingFilename.length() > 0) {
					startLoad(pendingFilename);
					pendingFilename = "";
				}
				return;
			}
			if ("com.zaldenex.freemusic2018tiuk.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) return;
				broadcastCancelled(filename);
				// now load the pending cache
				savingFilename = "";
				if (pendingFilename != null && pendingFilename.length() > 0) {
					startLoad(pendingFilename);
					pendingFilename = "";
				}
				return;
			}
			if ("com.zaldenex.freemusic2018tiuk.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) return;
				broadcastError();
				// now load the pending cache
				savingFilename = "";
				if (pendingFilename != null && pendingFilename.length() > 0) {
					startLoad(pendingFilename);
					pendingFilename = "";
				}
				return;
			}
		}
	}

	/**
	 * Given to every map this service adopts, so deletions made inside a map are reported as
	 * AudioCache DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The current map. It is replaced on switch, load and merge, and set to null in onDestroy.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Handles AudioCacheLoader results. LOADED comes in two modes: a merge-and-delete load started
	 * by mergeAndDelete, and a normal load of the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldenex.freemusic2018tiuk.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME");
				if (filename == null || filename.length() <= 0) return;
				boolean mergeAndDelete = intent.getBooleanExtra("com.zaldenex.freemusic2018tiuk.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// merge this cache with current and delete the file
					boolean merge = false;
					// The loaded map is looked up in the static registry by filename. If it is the
					// current file or is not registered, nothing is merged and nothing is
					// reported.
					if (!filename.equals(currentFilename)) {
						AudioCacheMap other = AudioCacheService.getCache(filename);
						if (other != null) {
							merge = true;
							if (other != null) {
								other.deleteListener = deleteListener;
								other.listener = statusListener;
								// other.merge is called with the current map, then other becomes
								// the current map and is registered under currentFilename. From
								// then on the other file's map stands for the current file.
								if (other != cacheMap) {
									if (cacheMap != null) other.merge(cacheMap);
								}
								cacheMap = other;
								AudioCacheService.registerCache(currentFilename, cacheMap);
							}
							// getFileStreamPath resolves the name in the app's private files
							// directory. The file is deleted in the background and the result is
							// ignored.
							File file = getFileStreamPath(filename);
							String path = file.getAbsolutePath();
							if (file.exists()) {
								new FileDeleteTask(new FileDeleteTask.Listener() {
									@Override
									public final void onResult(boolean result) {
									}
								}).execute(path);
							}
							// Marks the file as not found so later mergeAndDelete calls skip it,
							// then drops its registry entry.
							markNotFound(AudioCacheService.this, filename);
							if (caches != null) caches.remove(filename);
						}
					}
					if (merge) { // only report a load if a merge happened
						// Marks the merged map dirty so the next saveCurrent writes it under the
						// current file.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else {
					// A normal load is applied only if its file is still current; a load that
					// finishes after a switch is dropped here.
					if (filename.equals(currentFilename)) {
						// mergeCurrent is true, so when the registered map differs from the
						// in-memory one the in-memory entries are merged into it. Changes made
						// while the load ran are kept.
						setCurrentCache(filename, true);
						if (filename.equals(pendingFilename)) pendingFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
				return;
			}
			// Only the load in flight is reported as cancelled.
			if ("com.zaldenex.freemusic2018tiuk.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFilename)) return;
				broadcastCancelled(filename);
				loadingFilename = "";
				return;
			}
			if ("com.zaldenex.freemusic2018tiuk.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.zaldenex.freemusic2018tiuk.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped silently and never reach listeners.
				if (mergeAndDelete) return;
				if (filename == null || !filename.equals(loadingFilename)) return;
				broadcastError();
				loadingFilename = "";
				return;
			}
			if ("com.zaldenex.freemusic2018tiuk.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.zaldenex.freemusic2018tiuk.extra.MERGE_AND_DELETE", false);
				// A missing file on a merge load is recorded so mergeAndDelete does not request it
				// again.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename == null || !filename.equals(loadingFilename)) return;
				broadcastError();
				loadingFilename = "";
				return;
			}
		}
	}

	/**
	 * Writes "notfound_" plus the filename as true into the private "AudioCacheService"
	 * preferences. apply() writes to disk in the background. An empty name is ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder wrapping this service is returned for each bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind for later clients instead of onBind.
		return true;
	}

	/**
	 * Creates the notification channel, makes sure a usable map exists, and registers the four
	 * receivers. The null checks keep each receiver from being registered twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O on, and notifications posted there need one. This one
		// is low importance, hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String notificationChannelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					notificationChannelName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// A null map or the shared AudioCacheMap.EMPTY instance is replaced with a fresh map
		// before statusListener is attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.listener = statusListener;
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldenex.freemusic2018tiuk.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.zaldenex.freemusic2018tiuk.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.zaldenex.freemusic2018tiuk.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.zaldenex.freemusic2018tiuk.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zaldenex.freemusic2018tiuk.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldenex.freemusic2018tiuk.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.zaldenex.freemusic2018tiuk.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.zaldenex.freemusic2018tiuk.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldenex.freemusic2018tiuk.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.zaldenex.freemusic2018tiuk.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.zaldenex.freemusic2018tiuk.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.zaldenex.freemusic2018tiuk.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldenex.freemusic2018tiuk.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.zaldenex.freemusic2018tiuk.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.zaldenex.freemusic2018tiuk.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Dispatches on the intent action. Every branch returns START_NOT_STICKY, so the system does
	 * not recreate the service after killing it. START and SET_ITEM only start the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// load a cache file and save a cache file
		String action = intent.getAction();
		if (action.equals("com.zaldenex.freemusic2018tiuk.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}

		if (action.equals("com.zaldenex.freemusic2018tiuk.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME");
			// An empty filename falls back to currentFilename. If both are empty, saveCache
			// ignores the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.zaldenex.freemusic2018tiuk.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save happens only when isDirty finds a change newer
			// than the last successful save.
			if (!onlyIfChanged || isDirty()) {
				saveToCache(filename);
			}
			return START_NOT_STICKY;
		}

		if (action.equals("com.zaldenex.freemusic2018tiuk.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoad(filename);
			return START_NOT_STICKY;
		}

		if (action.equals("com.zaldenex.freemusic2018tiuk.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		}

		if (action.equals("com.zaldenex.freemusic2018tiuk.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI");
			boolean forceOverwrite = intent.getBooleanExtra("com.zaldenex.freemusic2018tiuk.extra.OVERWRITE",false);
			boolean autoplay = intent.getBooleanExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY",false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY_INTENT");
			startDownload(key,forceOverwrite,autoplay,autoplayIntent);
			return START_NOT_STICKY;
		}

		if (action.equals("com.zaldenex.freemusic2018tiuk.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI");
			deleteCached(key);
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

	public final void setStatus(final String key, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setState(key, status);
		}
	}

	public final void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setCached(String key, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setCached(key, cached);
		}
	}

	/**
	 * These wrappers return neutral values when the map is null: an empty item, false, or an empty
	 * path.
	 */
	public final CacheItem getCacheItem(String key) {
		return (cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
	}

	public final boolean containsEntry(String key) {
		return (cacheMap != null ? cacheMap.contains(key) : false);
	}

	public final boolean isCached(String key) {
		return (cacheMap != null ? cacheMap.isCached(key) : false);
	}

	public final String getCachedPath(String key) {
		return (cacheMap != null ? cacheMap.getPath(key) : "");
	}



	/**
	 * Every state change in an adopted map passes through here. It stamps lastChangeTime, which
	 * marks the map dirty, broadcasts STATUS_CHANGE, and forwards the change to the outside
	 * listener.
	 */
	private AudioCacheApi.Listener statusListener = new AudioCacheApi.Listener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null) listener.onStatusChanged(key, status);
		}
	};

	public final boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, when its cached file still exists, or when a
	 * download was started. It returns false for a null map, an empty URI, or when caching is
	 * disabled.
	 */
	public final boolean startDownload(String fromUri, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent) {

		// Checked first so a repeated request for a URI in flight neither raises the counter again
		// nor starts a second download.
		if (isPending(fromUri)) return true;

		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
		// A cached entry is reused only if its file still exists on disk; otherwise the code falls
		// through and downloads it again.
		if (!forceOverwrite && cacheMap.isCached(fromUri)) {
			String toPath = cacheMap.getPath(fromUri);
			File f = new File(toPath);
			if (f.exists()) {
				cacheMap.setState(fromUri, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				if (autoplay && autoplayIntent != null) {
					try {
						autoplayIntent.send();
					} catch (PendingIntent.CanceledException e) {
					}
				}
				return true;
			}
		}
		if (CacheSettings.isCacheEnabled()) {
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			// Raised before startForeground; the matching decrement happens in a receiver when a
			// final outcome arrives for this pending key.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);
			cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
			String outDir = cacheMap.getCacheDir();
			File out = new File(outDir);
			out.mkdirs();
			// The path is created and stored in the map before the request, and the TO_PATH extra
			// reads it back from the map.
			String outPath = cacheMap.createPath(fromUri);
			cacheMap.setPath(fromUri, outPath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI", fromUri);
			intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TO_PATH", cacheMap.getPath(fromUri));
			intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY", autoplay);
			// Lets the receivers tell later whether this download still belongs to the current
			// cache.
			intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			// forceOverwrite only affects the cached-file check above; the request itself carries
			// OVERWRITE as false.
			intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.OVERWRITE", false);
			ArrayList<String> mimetypes = new ArrayList<String>();
			mimetypes.add("text/html");
			intent.putStringArrayListExtra("com.zaldenex.freemusic2018tiuk.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
			startService(intent);
			addPending(fromUri);
			return true;
		}
		return false;
	}

	/**
	 * Skipped for files already marked not found and for the current file. Otherwise a
	 * MERGE_AND_DELETE load is requested, and its result is handled in AudioCacheLoaderReceiver.
	 */
	public final void mergeAndDelete(final String filename) {
		if (filename.length() <= 0) return;
		SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null) {
			boolean alreadyNotFound = prefs.getBoolean("notfound_" + filename, false);
			if (alreadyNotFound) return;
		}
		if (filename.equals(currentFilename)) return;
		// load the other file so it can be merged and deleted
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME", filename);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	/**
	 * Copies all the downloader's extras, including autoplay, then overrides the filename, key and
	 * path. ContextCompat.startForegroundService uses startForegroundService on Android O and
	 * later.
	 */
	private void setDownloadedItem(String cacheFilename, String key, String path, Intent intent) {
		// communicate with AudioCacheUpdater
		if (cacheFilename == null || cacheFilename.length() <= 0) return;
		if (key == null || key.length() <= 0) return;
		if (path == null || path.length() <= 0) return;
		Intent updateIntent = new Intent("com.zaldenex.freemusic2018tiuk.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (intent != null) updateIntent.putExtras(intent.getExtras());
		updateIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUDIO_CACHE_FILENAME", cacheFilename);
		updateIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.KEY", key);
		updateIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PATH", path);
		ContextCompat.startForegroundService(this,updateIntent);
	}

	/**
	 * With no current file yet, the new one is adopted with a merge, so entries made before any
	 * file was chosen are kept. Otherwise the current map is registered and saved under its old
	 * name, and the switch happens without merging.
	 */
	public final void switchTo(String filename) {
		if (filename.length() <= 0) return;
		if (cacheMap != null) {
			if (filename.equals(currentFilename)) return;
			if (currentFilename == null || currentFilename.length() <= 0) {
				setCurrentCache(filename, true);
				return;
			}
			registerCache(currentFilename, cacheMap);
			saveToCache(currentFilename);
		}
		setCurrentCache(filename, false);
	}

	/**
	 * Only QUEUED or DOWNLOADING entries send a cancel request. The CANCELLED result that follows
	 * releases the counter in FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return;
		CacheItem.CacheState state = cacheMap.getState(fromUri);
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			// send intent to FileDownloader to cancel
			Intent intent = new Intent("com.zaldenex.freemusic2018tiuk.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI", fromUri);
			intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(intent);
		}
	}

	/**
	 * Returns true for any cached entry and false otherwise, or when caching is disabled. An
	 * existing file is deleted in the background and the map is updated in the callback; a missing
	 * file is marked uncached right away.
	 */
	public final boolean deleteCached(final String fromUri) {
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
		if (!CacheSettings.isCacheEnabled()) return false;
		if (cacheMap.isCached(fromUri)) {
			final String path = cacheMap.getPath(fromUri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
						@Override
						public final void onResult(boolean result) {
							if (result) {
								cacheMap.setCached(fromUri, false);
								cacheMap.setState(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, path);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
					return true;
				} else {
					cacheMap.setCached(fromUri, false);
					cacheMap.setState(fromUri, CacheItem.CacheState.READY);
				}
			}
			// A cached entry with an empty path also returns true, with nothing changed.
			return true;
		}
		return false;
	}

	// makes the cache with the given filename current; starts a load if it is not in memory yet
	private void setCurrentCache(String filename, boolean mergeCurrent) {
		AudioCacheMap map = getCache(filename);
		if (map == null) {
			// A fresh empty map is registered under the filename before the load starts, so the
			// LOADED result finds a map for this name through getCache.
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.listener = statusListener;
			registerCache(filename, cacheMap);
			startLoad(filename);
		} else {
			map.deleteListener = deleteListener;
			map.listener = statusListener;
			// The in-memory map is merged in only when mergeCurrent is true, so a plain switch
			// does not carry the previous cache's entries over.
			if (mergeCurrent && cacheMap != null) {
				// merge new changes into this cache
				if (map != cacheMap) map.merge(cacheMap);
			}
			cacheMap = map;
		}
		// Set last, so the map adopted above and currentFilename change together.
		currentFilename = filename;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	private boolean isDirty() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Does nothing unless the map changed after the last successful save. With an empty
	 * currentFilename, saveCache ignores the call.
	 */
	private void saveCurrent() {
		if (!isDirty())
		{
			return; // no need to save
		}
		saveCache(currentFilename, cacheMap);
	}

	/**
	 * Receivers are unregistered first so no results arrive during teardown. The listeners are
	 * then detached, so a map still held in the static registry no longer calls back into this
	 * instance.
	 */
	@Override
	public void onDestroy() {

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This save starts AudioCacheSaver after saverReceiver is unregistered, so its result is
		// not seen by this instance.
		saveCurrent();

		if (cacheMap != null) {
			cacheMap.listener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	private void saveToCache(final String filename) {
		saveCache(filename, cacheMap);
	}

	/**
	 * Refuses an empty name, a null map, or a name already being saved. The map is registered
	 * under the filename before the saver starts, and the TIMESTAMP sent is the value that comes
	 * back as lastSaveTime.
	 */
	private void saveCache(String filename, AudioCacheMap map) {
		if (!(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename))) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, map);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME", filename);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TIMESTAMP", System.currentTimeMillis());
		savingFilename = filename;
		ContextCompat.startForegroundService(this,intent);
	}

	/**
	 * Refuses an empty name or a duplicate of the load in flight. A pending load of the same file
	 * is cleared because this call satisfies it.
	 */
	final void startLoad(String filename) {
		if (!(filename != null && filename.length() > 0 && !filename.equals(loadingFilename))) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		if (filename.equals(pendingFilename)) pendingFilename = "";
	}

	// sends a status broadcast with the given status
	void broadcastStatusChange(String key, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.zaldenex.freemusic2018tiuk.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so receivers get a string rather than the enum
		// value.
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.STATUS", status.name());
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the message in ERROR_MESSAGE and the affected key in FILE.
	 */
	final void broadcastErrorMessage(String key, String error) {
		Intent intent = new Intent();
		intent.setAction("com.zaldenex.freemusic2018tiuk.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the same ERROR action with an empty FILE and no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.zaldenex.freemusic2018tiuk.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.zaldenex.freemusic2018tiuk.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI", from);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when a requested URI is already cached and its file still exists.
	 */
	void broadcastAlreadyInCache(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.zaldenex.freemusic2018tiuk.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI", from);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.zaldenex.freemusic2018tiuk.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI", from);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.zaldenex.freemusic2018tiuk.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI", from);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a successful save of the named cache file.
	 */
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.zaldenex.freemusic2018tiuk.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Shared by cancelled saves and cancelled loads; only the filename tells them apart.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.zaldenex.freemusic2018tiuk.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sent after a normal load of the current file and after a merge-and-delete load that merged.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.zaldenex.freemusic2018tiuk.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

}
