package com.zaldenex.freemusic2018tiuk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH) and reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.goForeground(this, R.id.audio_cache_update_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.zaldenex.freemusic2018tiuk.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.KEY");
		boolean saved = false;
		try {
			// the map in memory if that cache is loaded, else the one in its file
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) map = AudioCacheLoader.load(this, filename);
			if (map == null) map = new AudioCacheMap(null);
			map.setPath(key, intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.PATH"));
			map.setCached(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			saved = AudioCacheSaver.save(this, filename, map);
		} catch (IOException | IllegalArgumentException e) {
		}
		Intent reply = new Intent("com.zaldenex.freemusic2018tiuk.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
