package com.zaldenex.freemusic2018tiuk;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that app-private file and
 * reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		goForeground(this, R.id.audio_cache_save_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		boolean saved = (map != null && save(this, filename, map));
		Intent reply = new Intent("com.zaldenex.freemusic2018tiuk.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.zaldenex.freemusic2018tiuk.extra.FILENAME", filename);
		reply.putExtra("com.zaldenex.freemusic2018tiuk.extra.TIMESTAMP", intent.getLongExtra("com.zaldenex.freemusic2018tiuk.extra.TIMESTAMP", 0));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Writes a temporary file that then replaces the cache file. The saver and the updater both
	 * write through here, one at a time.
	 */
	static synchronized boolean save(Context context, String filename, AudioCacheMap map) {
		File file = context.getFileStreamPath(filename);
		File temp = new File(file.getPath() + ".tmp");
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			try {
				map.write(out);
			} finally {
				out.close();
			}
			return temp.renameTo(file);
		} catch (IOException e) {
			return false;
		}
	}

	// started with startForegroundService, so on API 26 and later it has to go foreground at once
	static void goForeground(Service service, int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
					.setContentTitle(service.getString(R.string.status_saving_cache))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.build());
		}
	}
}
