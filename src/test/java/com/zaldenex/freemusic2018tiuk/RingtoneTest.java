/*
 * Runs SetRingtoneService on intents that name an asset track and a sound type. It then checks the
 * local broadcasts the service sends and what RingtoneManager and the content resolver hold
 * afterwards. A successful run is expected to send BROADCAST_RINGTONE_SET and leave a separate
 * media entry for each type, while a missing asset sends only BROADCAST_ERROR.
 */
package com.zaldenex.freemusic2018tiuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * JUnit makes a new instance for each test, so each test starts with an empty broadcasts list and
 * its own receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Both outcomes are recorded in the one list, so a test can check which one came and that
        // no other did.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * The intent carries an asset AudioItem, an empty folder and one of RingtoneManager's TYPE_
     * constants under the service's extra keys.
     */
    private void setSound(String asset, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("Tone", null, asset, AudioItem.TrackType.ASSET));
        intent.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called on the test thread instead of starting the service, so the work
        // is finished when the call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so idling
        // it delivers what the service sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachSoundTypeFromAnAssetTrack() throws Exception {
        setSound("tone1.wav", RingtoneManager.TYPE_RINGTONE);
        setSound("tone1.wav", RingtoneManager.TYPE_NOTIFICATION);
        setSound("tone1.wav", RingtoneManager.TYPE_ALARM);

        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET,
                SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_RINGTONE_SET), broadcasts);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertNotNull(ringtone);
        // The three default URIs must be pairwise different, which means each type got its own
        // media entry rather than sharing one.
        assertTrue(!ringtone.equals(notification) && !notification.equals(alarm) && !alarm.equals(ringtone));
        try (Cursor row = app.getContentResolver().query(alarm, new String[]{MediaStore.Audio.AudioColumns.IS_ALARM,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The alarm entry must be flagged as an alarm in IS_ALARM.
            assertEquals(1, row.getInt(0));
            // Its relative path must start with the standard alarms directory.
            assertTrue(row.getString(1).startsWith(Environment.DIRECTORY_ALARMS));
        }
        // Reading the entry through the resolver checks that the sound's bytes were stored, not
        // just a row.
        try (InputStream in = app.getContentResolver().openInputStream(alarm)) {
            assertEquals(8044, in.readAllBytes().length);
        }
    }

    @Test
    public void missingAssetBroadcastsErrorAndSetsNothing() {
        setSound("missing.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR), broadcasts);
        // The error path must leave the default ringtone unset, so the lookup returns null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
