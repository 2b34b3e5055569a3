package com.zaldenex.freemusic2018tiuk;

/**
 * One track's entry in an AudioCacheMap. The state travels in broadcasts by its name.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean cached;
	public String path = "";
	public CacheState state = CacheState.NONE;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	final CacheItem copy() {
		CacheItem item = new CacheItem();
		item.cached = cached;
		item.path = path;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
