/*
 * Handles download and cancel requests for files on web servers. onStartCommand notes cancel times
 * on the main thread, while onHandleIntent runs one request at a time on the worker and checks
 * those times before connecting and again for each chunk read. Broadcasts go out in order:
 * DOWNLOADING once the response is accepted, PROGRESS at most every 500 ms, and then exactly one
 * of DOWNLOADED, CANCELLED or ERROR.
 */
package com.zaldenex.freemusic2018tiuk;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into a temporary file that is renamed to TO_PATH at the end, so an
 * existing TO_PATH is always a whole file. Started with the CANCEL action it cancels the downloads
 * of FROM_URI requested before its TIMESTAMP. Every reply carries the request's extras.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.zaldenex.freemusic2018tiuk.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.zaldenex.freemusic2018tiuk.extra.FROM_URI";
	private static final String EXTRA_TIMESTAMP = "com.zaldenex.freemusic2018tiuk.extra.TIMESTAMP";

	// cancel time by uri
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Noted here on the main thread, since the worker may be busy with the download itself.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A missing timestamp defaults to now, and a later cancel for the same uri replaces
			// the earlier time.
			cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
		// A request from time 1000 is cancelled by a cancel from 1500, but a new request from 2000
		// is not; a request without a timestamp counts as 0, so any cancel for its uri applies to
		// it.
		return (cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL requests were already handled in onStartCommand, so only requests without an
		// action download.
		if (intent == null || intent.getAction() != null) return;
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		File out = new File(intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.TO_PATH"));
		// An existing file counts as done unless OVERWRITE is set.
		if (out.exists() && !intent.getBooleanExtra("com.zaldenex.freemusic2018tiuk.extra.OVERWRITE", false)) {
			reply("DOWNLOADED", intent);
			return;
		}
		File temp = new File(out.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			if (isCancelled(intent)) {
				reply("CANCELLED", intent);
				return;
			}
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				error(intent, "HTTP " + code);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zaldenex.freemusic2018tiuk.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lowercased: "Audio/MPEG; charset=x" becomes
			// "audio/mpeg", so list entries must be lowercase.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				error(intent, type);
				return;
			}
			// -1 when the server sends no length; it is passed on as is in TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			reply("DOWNLOADING", intent);
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream os = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[16384];
				long bytesRead = 0;
				long progressTime = 0;
				int n;
				while ((n = in.read(buffer)) > 0) {
					if (isCancelled(intent)) {
						cancelled = true;
						break;
					}
					os.write(buffer, 0, n);
					bytesRead += n;
					long now = SystemClock.elapsedRealtime();
					// progressTime starts at 0, so the first chunk always reports and later ones
					// only after 500 ms.
					if (now - progressTime >= 500) {
						progressTime = now;
						Intent progress = new Intent("com.zaldenex.freemusic2018tiuk.FileDownloader.broadcast.PROGRESS");
						progress.putExtra("com.zaldenex.freemusic2018tiuk.extra.PROGRESS_BYTES", bytesRead);
						progress.putExtra("com.zaldenex.freemusic2018tiuk.extra.TOTAL_BYTES", totalBytes);
						send(progress, intent);
					}
				}
			} finally {
				// The output is closed before the rename so the whole file is on disk when it
				// becomes TO_PATH.
				os.close();
				in.close();
			}
			if (cancelled) {
				temp.delete();
				reply("CANCELLED", intent);
			} else if (temp.renameTo(out)) {
				reply("DOWNLOADED", intent);
			} else {
				temp.delete();
				error(intent, out.getPath());
			}
		} catch (IOException e) {
			// Any read, write or connection failure removes the partial file.
			temp.delete();
			error(intent, e.toString());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private void error(Intent request, String reason) {
		Intent intent = new Intent("com.zaldenex.freemusic2018tiuk.FileDownloader.broadcast.ERROR");
		intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.ERROR_MESSAGE",
				getString(R.string.unable_to_download, request.getStringExtra(EXTRA_FROM_URI), reason));
		send(intent, request);
	}

	private void reply(String broadcast, Intent request) {
		send(new Intent("com.zaldenex.freemusic2018tiuk.FileDownloader.broadcast." + broadcast), request);
	}

	private void send(Intent intent, Intent request) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets receivers match each reply to its request by FROM_URI
		// and TIMESTAMP.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
