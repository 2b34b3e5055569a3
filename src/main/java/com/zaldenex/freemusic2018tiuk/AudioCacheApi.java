package com.zaldenex.freemusic2018tiuk;

/**
 * What AudioCacheService offers. Listener hears every state change of a cached item.
 */
public interface AudioCacheApi {

	interface Listener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
