/*
 * Tests AudioCacheService on its own, with no screen. The service is driven either by intents
 * passed straight to onStartCommand or by calls to its methods. Setup registers a local receiver
 * for the DOWNLOADED, DELETED and SAVED broadcasts and records only the last part of each action,
 * in the order received. Each test then checks the cache entry, the file on disk, those recorded
 * broadcasts, or the service's foreground state.
 */
package com.zaldenex.freemusic2018tiuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * The package prefix placed in front of every action and extra name used here.
	 */
	private static final String P = "com.zaldenex.freemusic2018tiuk.";
	private static final String TRACK = "http://localhost:8089/audio/tone1.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		Host.setUp(false);
		IntentFilter filter = new IntentFilter();
		// Intents that carry CATEGORY_DEFAULT still match, because a filter rejects only intents
		// with categories it lacks.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"DOWNLOADED", "DELETED", "SAVED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot, so an action ending
				// ".AudioCache.broadcast.SAVED" is stored as "SAVED".
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		service = Host.service(AudioCacheService.class);
	}

	@Test
	public void downloadIntentCachesRemoteFile() throws Exception {
		service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK), 0, 1);
		Host.run();

		assertTrue(service.isCached(TRACK));
		// The whole track must be on disk: the cached file must be exactly 8044 bytes long.
		assertEquals(8044, new File(service.getCachedPath(TRACK)).length());
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(TRACK).state);
		assertTrue(broadcasts.contains("DOWNLOADED"));
		// Once the download has finished, the service has left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadAndPlayOfCachedTrackPlaysAtOnce() throws Exception {
		File file = cachedFile();
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
		// The track is already cached, so the service sends the play intent at once. That intent
		// is the next started service, no foreground notification is posted (id 0), and the file
		// is kept.
		service.startDownload(TRACK, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));

		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(P + "audio.action.PLAY", started.getAction());
		assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(file.exists());
	}

	@Test
	public void cacheFileRoundTrip() throws Exception {
		// Sets the path, cached flag and state on the entry, then saves them into roundtrip.dat
		// through the SAVE_CACHE intent.
		service.switchTo("roundtrip.dat");
		Host.run();
		service.cacheMap.setPath(TRACK, "/cache/tone1.wav");
		service.setCached(TRACK, true);
		service.setStatus(TRACK, CacheItem.CacheState.DOWNLOADED);
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
		Host.run();
		assertTrue(broadcasts.contains("SAVED"));
		service.onDestroy();

		AudioCacheService.registerCache("roundtrip.dat", null);
		// A second service, switched to the same file, must read back the same cached flag, path
		// and state.
		AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
		loaded.switchTo("roundtrip.dat");
		Host.run();
		CacheItem item = loaded.getCacheItem(TRACK);
		assertTrue(item.cached);
		assertEquals("/cache/tone1.wav", item.path);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
	}

	@Test
	public void deleteIntentRemovesCachedTrack() throws Exception {
		File file = cachedFile();
		service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", TRACK), 0, 1);
		// Here the main looper is idled, rather than calling Host.run.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(file.exists());
		assertFalse(service.isCached(TRACK));
		assertTrue(broadcasts.contains("DELETED"));
	}

	@Test
	public void cancelStopsQueuedDownload() throws Exception {
		// The download is cancelled before Host.run, so it is cancelled while still queued. No
		// file is left and the foreground ends.
		service.download(TRACK);
		service.cancelDownload(TRACK);
		Host.run();

		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(TRACK).state);
		assertFalse(new File(service.getCachedPath(TRACK)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedDownloadIsReleasedAfterASwitchToACacheWithoutIt() throws Exception {
		String missing = "http://localhost:8089/audio/missing.wav";
		// A download of a track that is not there is queued under first.dat. After switching to
		// second.dat it is no longer pending and the foreground has ended.
		service.switchTo("first.dat");
		Host.run();
		service.download(missing);
		service.switchTo("second.dat");
		Host.run();

		assertFalse(service.isPending(missing));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/**
	 * Creates an empty file in the app cache directory and records it as the track's cached path.
	 * The tests only need the file to exist.
	 */
	private File cachedFile() throws Exception {
		File file = new File(app.getCacheDir(), "tone1.wav");
		new FileOutputStream(file).close();
		service.cacheMap.setPath(TRACK, file.getPath());
		service.setCached(TRACK, true);
		return file;
	}
}
