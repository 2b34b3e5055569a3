package com.zaldenex.freemusic2018tiuk;

/**
 * The offline cache settings. The app has no screen to change them, so these are the defaults:
 * caching is on and queued downloads are started again when a list is shown.
 */
public class CacheSettings {

	private static final boolean CACHE_ENABLED = true;
	private static final boolean DOWNLOAD_QUEUED = true;

	public static boolean isCacheEnabled() {
		return CACHE_ENABLED;
	}

	public static boolean isDownloadQueued() {
		return DOWNLOAD_QUEUED;
	}
}
