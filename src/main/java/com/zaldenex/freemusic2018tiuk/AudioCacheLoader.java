package com.zaldenex.freemusic2018tiuk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an app-private cache file into a map, registers it with AudioCacheService and then reports
 * LOADED; FILE_NOT_FOUND or ERROR otherwise. The replies carry the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = load(this, filename);
			if (map != null) {
				AudioCacheService.registerCache(filename, map);
				result = "LOADED";
			} else {
				result = "FILE_NOT_FOUND";
			}
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.zaldenex.freemusic2018tiuk.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	// null when there is no such file
	static AudioCacheMap load(Context context, String filename) throws IOException {
		File file = context.getFileStreamPath(filename);
		if (!file.exists()) return null;
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			return AudioCacheMap.read(in);
		} finally {
			in.close();
		}
	}
}
