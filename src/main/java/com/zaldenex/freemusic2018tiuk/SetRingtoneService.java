package com.zaldenex.freemusic2018tiuk;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RingtoneManager's TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM). The screens check storage, permissions, live streams and
 * telephony before they start it. The track's audio is copied into the public folder for that
 * sound type and added to MediaStore as that kind of sound; the result is broadcast locally as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String CLASS_NAME = "com.zaldenex.freemusic2018tiuk.SetRingtoneService";
    public static final String EXTRA_AUDIO_ITEM = CLASS_NAME + ".AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = CLASS_NAME + ".AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = CLASS_NAME + ".RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = CLASS_NAME + ".RINGTONE_SET";
    public static final String BROADCAST_ERROR = CLASS_NAME + ".ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Uri soundUri = null;
        try {
            soundUri = addSound(item, openAudio(item, folder), type);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (soundUri != null)
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

        Intent result = new Intent(soundUri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The asset in the playlist's folder, the cached file when the cache holds the track, else a
     * download of the remote file.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri))
            return new FileInputStream(cache.getPath(item.uri));
        return new URL(item.uri).openStream();
    }

    /**
     * Copies the audio into the public folder for the sound type as a MediaStore sound of that
     * type and returns its uri, null when MediaStore refused it. Since Android 10 an app writes
     * there through MediaStore; before, it writes the file and adds it by path, replacing an entry
     * left from setting the same file before.
     */
    private Uri addSound(AudioItem item, InputStream in, int type) throws IOException {
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(contentUri, values);
                if (uri != null)
                    copy(in, getContentResolver().openOutputStream(uri));
                return uri;
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return getContentResolver().insert(contentUri, values);
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }
}
