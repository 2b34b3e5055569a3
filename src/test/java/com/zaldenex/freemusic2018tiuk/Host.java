package com.zaldenex.freemusic2018tiuk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * Plays the device's part for the app under Robolectric, which neither runs started services nor
 * binds to the app's own: runs the real services for the intents the app starts, binds the real
 * AudioService and AudioCacheService, grants the permissions a user would, and stands in for the
 * media decoder (every track lasts a second; asset tracks carry the tags below). The remote tracks
 * come from the stand-in server on localhost.
 */
final class Host {
    static final String ARTIST = "Stand-in Artist";
    static final String ALBUM = "Stand-in Tones";
    static final String YEAR = "2018";

    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static Field serviceLooper;
    private static int startId;
    private static Application app;

    private Host() {
    }

    static void setUp(boolean grantPermissions) throws Exception {
        app = RuntimeEnvironment.getApplication();
        running.clear();
        serviceLooper = IntentService.class.getDeclaredField("mServiceLooper");
        serviceLooper.setAccessible(true);
        StandInServer.start(8089);
        // Android points java.io.tmpdir at the app's cache folder when it starts the app.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // AsyncTasks run as they are executed; their results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (grantPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, ARTIST);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, ALBUM);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, YEAR);
        bindable(AudioService.class, "com.zaldenex.freemusic2018tiuk.audio.action.START");
        bindable(AudioService.class, "com.zaldenex.freemusic2018tiuk.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.zaldenex.freemusic2018tiuk.AudioCache.action.START");
    }

    private static void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
    }

    /** The one running instance of a started or bound service, created on first use. */
    static <T extends Service> T service(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * Idles the main looper and runs the started services, until nothing more is started. As on a
     * device, an IntentService gets each of a batch of intents through onStartCommand before its
     * worker handles them in order; it is destroyed when it has handled them all.
     */
    static void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Map<IntentService, Looper> workers = new LinkedHashMap<>();
            for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                if (service instanceof IntentService && !workers.containsKey(service)) {
                    Looper worker = (Looper) serviceLooper.get(service);
                    shadowOf(worker).pause();
                    workers.put((IntentService) service, worker);
                }
                service.onStartCommand(intent, 0, ++startId);
            }
            for (Map.Entry<IntentService, Looper> worker : workers.entrySet()) {
                shadowOf(worker.getValue()).unPause();
                shadowOf(worker.getValue()).idle();
                worker.getKey().onDestroy();
                running.remove(worker.getKey().getClass());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens a screen from the home screen's list, as a user would. */
    static <T extends Activity> ActivityController<T> openFromHome(Class<T> screen) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(HomeActivity.SCREENS).indexOf(screen);
        list.performItemClick(list, position, position);
        ActivityController<T> opened = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
        run();
        return opened;
    }

    /**
     * Turns a screen as a device does while one of its managed dialogs is up: saves its state with
     * that dialog among its dialogs, and makes the screen anew from that state.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T turn(ActivityController<T> controller, int dialogId) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {dialogId});
        dialogs.putBundle("android:dialog_" + dialogId, new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        T screen = controller.get();
        return Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent()).setup(state).get();
    }

    /**
     * Asks a screen for a sound (ask) with writing settings and storage denied, then takes the
     * permission steps as a user would: agrees in the screen's dialog, allows writing settings in
     * the system screen and comes back, then grants the storage permission the screen requests.
     */
    static void allowThroughPermissionSteps(Activity screen, Callable<?> ask) throws Exception {
        writeSettings(screen, AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ask.call();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(screen, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        run();
    }

    private static void writeSettings(Activity screen, int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode("android:write_settings",
                android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    /** Long-presses a view and picks the entry with the given text from the context menu shown. */
    static void pickFromContextMenu(View view, String entry) throws Exception {
        view.performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (!entry.equals(entries.getAdapter().getItem(i).toString())) {
            i++;
        }
        entries.performItemClick(entries, i, i);
    }
}
