package com.zaldenex.freemusic2018tiuk;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio439150 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * String resource of the app name; -1 means not looked up yet, and onCreate resolves it once
     * through AppNameHelper. It is used when sharing falls back to "listening to" plus the app
     * name.
     */
    int appNameRes = -1;
    private static boolean defaultFlag = true;
    /**
     * One instance is shared by every screen of this class; isParentReachable asks it whether up
     * navigation to a parent screen can work.
     */
    private static AndromoActivity.ParentNavigation parentChecker = new AndromoActivity.ParentNavigation();
    /**
     * Texts for the track info dialog. setTrackInfo fills them, onPrepareDialog shows them, and
     * onSaveInstanceState and onCreate carry them across recreation so a dialog open at that time
     * can be rebuilt.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;

    // context menu groups
    private static final int CTX_MENU_RINGTONE = 1;
    /**
     * These group ids double as permission request codes: ensureStoragePermission passes 1, 2 or 3
     * to requestPermissions and onRequestPermissionsResult switches on them, so they must stay
     * distinct from other request codes this screen uses.
     */
    private static final int CTX_MENU_NOTIFICATION = 2;
    private static final int CTX_MENU_ALARM = 3;
    private static final int CTX_MENU_SHARE = 4;
    /**
     * The track info entry is the only group added with a title and header; selecting it opens the
     * progress dialog, which starts the lookup.
     */
    private static final int CTX_MENU_TRACK_INFO = 6;
    private static final int CTX_MENU_DOWNLOAD = 11;
    private static final int CTX_MENU_AUTOCACHE = 12;
    private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_PLAY = 14;
    private static final int CTX_MENU_MAKE_CURRENT = 15;
    private static final int CTX_MENU_PAUSE = 16;
    private static final int CTX_MENU_STOP = 17;
    private static final int CTX_MENU_RESET_PROGRESS = 18;
    private static final int CTX_MENU_DELETE = 19;

	// dialogs
	static final int DLG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * the dialog for each.
     */
    static final int DLG_GETTING_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return by
     * this value, which differs from the ringtone codes 1 to 3.
     */
    private static final int CODE_REQUEST_SYSTEM_SETTINGS_PERMISSION = 50;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Background colour of the control bar, taken from the toolbar swatch when one arrives.
     */
    private int toolbarColor;
    /**
     * refreshAvailable decides whether the options menu keeps its refresh item; refreshInProgress
     * remembers a spinner asked for before that menu item existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean refreshAvailable;
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;

    // Audio attributes
    private AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called. onStart then does not bind a second
     * time while the connection is still pending. onStop unbinds and clears both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * cacheBound holds the result of bindService, so a failed bind leaves it false and onStart
     * tries again next time; audioCacheApi is only ever cleared here.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi audioCacheApi;
    /**
     * Each flag gates both adding its context menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;
    /**
     * Each receiver is registered in onStart only while its field is null and unregistered and
     * nulled in onStop, so it is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * The ringtone action (1, 2 or 3) and row chosen by the user, kept across the confirm dialog,
     * the permission prompt and the system settings screen; -1 in both means nothing is pending,
     * and every end of these flows resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Flipped on each blink tick so the current time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * At most one sync runs: syncCache cancels the previous task before starting a new one, and
     * onStop cancels and drops it.
     */
    private PlaylistCacheSync syncTask;

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Before setCurrentTime has looked the view up, the tick does nothing; otherwise the
            // view takes the current flag and the flag is inverted, so two ticks give one full
            // hidden-and-shown cycle.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // onStop sets seekBar to null, which ends this loop at its next tick.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; the bar is still given -1, which
                // a progress bar clamps to its minimum, and the time shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The runnable reposts itself only while playing, so a pause or stop ends the
                // loop; updatePlaybackUi posts it again when playback is next seen.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Marks the row as current in the local playlist, hands that playlist to the service from the
     * start with no resume, and starts the service's play action with the row index. Without a
     * bound service only the local index changes. The index must be a valid adapter position,
     * since the adapter looks it up first.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            // The service class and its play action are taken from the bound instance, so the same
            // intent also serves for binding below.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes setTrackTitle look it up again, and makes
            // updatePlaybackUi treat the title as unset and take the service's now-playing text.
            titleView = null;
            // When not yet bound, binding with the play intent makes onServiceConnected refresh
            // the UI once the connection exists; when bound, the UI is refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is kept even when the view is missing; it is saved with the instance state and
        // compared with the no_track string elsewhere to tell a real title from none.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * onCreate passes one day, or 0 while a track info dialog or lookup was active at save time;
     * onRestart passes one day after a saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The max age is passed as-is. The result
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager.action.LOAD", null,
                                   this, Audio439150_PlaylistManager.class);
        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the current playlist to the playlist file.
     */
    private void savePlaylistToService()
    {
        Intent intent = new Intent("com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager.action.SAVE", null,
                                   this, Audio439150_PlaylistManager.class);
        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist travels through a static holder rather than the intent, so it must be set
        // before startService hands the save request over.
        Audio439150_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only with a bound service whose playlist isSamePlaylist as this screen's; most UI
        // updates and every audio service broadcast are gated on it, so another screen's playback
        // leaves this one idle.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    private boolean canWriteSettings()
    {
        // From Android 6.0 (API 23) writing system settings needs a grant the user gives on a
        // system screen, read back with Settings.System.canWrite.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;    // permissions granted at install
        }
    }

    /**
     * Records the action and row, then makes sure WRITE_EXTERNAL_STORAGE is held. If it is
     * missing, the user gets either an explanation dialog followed by the system prompt, or the
     * prompt straight away; the answer comes to onRequestPermissionsResult with the same request
     * code. If it is held, the ringtone type for codes 1, 2 or 3 is set at once; any other code
     * does nothing, and the pending values are cleared either way.
     */
    private void ensureStoragePermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                              // OK uses pendingRequestCode, which holds the
                                              // requestCode recorded above, so the prompt's answer
                                              // routes back to the same ringtone type.
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Audio439150.this,
                                                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingRequestCode);
                                                  break;
                                              // default sits above the negative case so any other
                                              // button also drops the pending action.
                                              default:
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      // Dismissing with back or a tap outside also clears the
                                      // pending values, so no later result can act on a stale row.
                                      @Override
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
        }
        else
        {
            // Example: requestCode 2 with the permission held sets row index as the notification
            // sound without any prompt.
            switch (requestCode)
            {
                case CTX_MENU_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CTX_MENU_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CTX_MENU_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the action and row, asks for confirmation, and on OK opens the system screen where
     * the user can let this app write settings; the result comes back in onActivityResult under
     * code 50, which continues to the storage permission. Cancel, back or any other button clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          // This action string is the system's
                                          // manage-write-settings screen, and the package data URI
                                          // opens it on this app's entry.
                                          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                          intent.setData(Uri.parse("package:com.zaldenex.freemusic2018tiuk"));
                                          startActivityForResult(intent, CODE_REQUEST_SYSTEM_SETTINGS_PERMISSION);
                                          break;
                                      default:
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Checks that external storage is mounted, that a playlist exists, that the index is valid,
     * that the track is not a live stream and, for the ringtone type only, that the device has
     * telephony; then hands the item, the playlist folder and the type to SetRingtoneService. Each
     * failed check shows a long toast and stops. Example: a notification sound on a device without
     * telephony passes, because only TYPE_RINGTONE is blocked there.
     */
    private void setAsRingtone(int index, int type)
    {
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageMounted)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // unable to set a live stream as a ringtone
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Unable to set ringtone on non-phone Android devices
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zaldenex.freemusic2018tiuk.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Looks the view up once and keeps it; a layout without it leaves the call with no effect.
     */
    private void setTotalTime(String t)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(t);
        }
    }

    /**
     * Removing the action view restores the plain refresh icon; clearing the flag stops a later
     * onCreateOptionsMenu from starting the spinner again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    private void setCurrentTime(String t)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(t);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the service is playing and
     * the playlist playing is this screen's; example: the service playing another screen's list
     * leaves play visible here even though isPlaying is true.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Toggle play/pause buttons.
        final boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is made visible because the blink may have left it hidden; with no view looked up
     * yet the call does nothing, timer included.
     */
    private void stopTimeBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts; unknown types throw.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int resId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * With the menu item present the spinner layout is set as its action view at once; without it,
     * the flag asks onCreateOptionsMenu to call this again once the item exists.
     */
    private void updateRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Lower-cases the type name and adds a suffix, giving "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Vertical scroll of the track info dialog's scroll view, saved in onSaveInstanceState and
     * reapplied after the dialog is prepared; set to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be open; OK and cancel clear it, and it is
     * saved so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    private String statusText;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the running lookup;
     * cancelling the progress dialog or onDestroy cancels the task, and showTrackInfoDialog clears
     * both.
     */
    AudioItem pendingItem;
    InfoLoadTask pendingTask;
    /**
     * File the playlist manager loads from and saves to, and the key given to every playlist built
     * here.
     */
    private static final String PLAYLIST_FILENAME = "Audio439150_playlist.json";
    private static final String KEY = "Audio439150/playlist_855315_650169_439150";
    /**
     * Whether the playlist comes from the manager's expansion of the resource arrays rather than
     * being built directly; it decides saving in onStop, reloading in onRestart and the refresh
     * action.
     */
    private boolean playlistExpandable;
    /**
     * Compared in isNewStatusUrl to decide whether a live stream's metadata is fetched.
     */
    volatile String lastBadStatusUrl;
    /**
     * When set, the next list refresh or service connection starts track 0; every path that acts
     * on it clears it.
     */
    private boolean playlistRefreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean activityRetained;

    /**
     * SHUFFLE keeps the current drawable and tints it with the theme colour; SEQUENTIAL and any
     * other value reset the shuffle drawable with the plain icon tint. The mode must not be null,
     * since switching on null throws.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL://no shuffle
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes; it is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.zaldenex.freemusic2018tiuk.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins and SEQUENTIAL is used when none is stored; the playlist or service
     * fallbacks apply only if the preference file is null. A stored name that is no constant of
     * the enum makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistShuffleMode mode = prefs != null
                                          ? Playlist.PlaylistShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()))
                                          : null;
        if (mode == null)
        {
            if (playlist != null)           mode = playlist.shuffleMode;
            else if (audioService != null)      mode = audioService.getShuffleMode();
            else                                mode = Playlist.PlaylistShuffleMode.SEQUENTIAL; // by default
        }
        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF when nothing is stored; an unknown stored name
     * throws.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null
                                 ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                                 : null;
        if (mode == null)
        {
            if (playlist != null)           mode = playlist.repeatMode;
            else if (audioService != null)      mode = audioService.getRepeatMode();
            else                                mode = Playlist.RepeatMode.OFF; // by default
        }
        return mode;
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist. Turning shuffle on
     * shuffles the local list, and shuffles the service's list only when its order differs from
     * the local one or there is no local list, so a service list already in the local order is not
     * shuffled a second time. Then the indicator, the stored preference and an optional toast
     * follow.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Sets up the shuffle order when shuffle is turned on
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null)
        {
            p.shuffleMode = mode;
            // Set up the service playlist's order separately if it differs from ours
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true))
            {
                p.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save the shuffle mode to the settings so it will be recreated the next time stream is loaded.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null)
        {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes before returning, so the getShuffleMode calls that read the preference
            // next already see the new mode.
            editor.commit();
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * default sits above OFF so any other value also shows the plain repeat icon. ALL_TRACKS sets
     * two colour filters in a row; the second replaces the first, leaving the theme colour in
     * SRC_IN mode. ONE_TRACK swaps to the repeat-one drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                default:
                case OFF: // Fall through
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator. setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service first, then to the local playlist, then updates the
     * indicator, stores the name with a synchronous commit and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the repeat mode to the settings so it will be recreated the next time stream is loaded.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null)
        {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; the cancel
     * listener covers back and taps outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    private boolean isNewStatusUrl(String url)
    {
        // Any non-null value passes while lastBadStatusUrl is still null.
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Runs from PlaylistCacheSync on its background thread; the path comes from the cache service,
     * keyed by the track uri.
     */
    private boolean cachedFileExists(String fileName)
    {
        // This is false without a bound cache service, or for a null or empty key (the track uri).
        return cacheService != null && fileName != null && fileName.length() > 0
               && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Stores the first fully visible row, or 0 when none is (for example an empty list), in this
     * screen's own preferences, plus the playback state name and current index when a playlist
     * exists; refreshPlaylistView scrolls back to the stored row.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Save current list location
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Puts the playlist into the list, starts a cache sync, restores the scroll position, then
     * decides whether to start playback. A requested autoplay track is played once, and only if
     * the service is stopped, or paused on another playlist; the request is cleared either way.
     * Example: autoPlayTrack 3 while the service is paused on this same playlist leaves the paused
     * track alone and resets autoPlayTrack to -1. Without autoplay, a pending refresh plays track
     * 0 under the same condition.
     */
    private void refreshPlaylistView()
    {
        if (recycler == null)
        {
            return;
        }

        if (recycler.getAdapter() == null)
        {
            // The adapter gets this screen as context, row click listener and context menu
            // listener, plus the row layout.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio439150));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // The sync runs each time the list is filled, so rows reflect current download and
        // playback states.
        syncCache();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // We have a refresh pending so set current track
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean existingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !existingPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // Only autoplay once
                autoPlayTrack = -1;
            }
            else if (!playlistRefreshPending)
            {
                // Returns before clearing playlistRefreshPending, which is already false on this
                // path.
                return;
            }
            else
            {
                boolean existingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                     !existingPlaylist))
                {
                    playTrack(0);
                }
            }
            playlistRefreshPending = false;
        }
    }

    private void syncCache()
    {
        // Brings the rows' cache states up to date; onStop cancels it.
        if (syncTask != null)
        {
            syncTask.cancel(true);
        }
        // The task reads the playlist and services through this field, so it must be set before
        // execute.
        syncTask = new PlaylistCacheSync();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Places an empty playlist built with this screen's key, modes and class name in the static
     * holder, then asks the manager to expand the four resource arrays into it and save the
     * result. The answer arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop
     * the refresh spinner this method starts.
     */
    private void loadExpandedPlaylist()
    {
        // The application context is used for the request.
        Intent intent = new Intent("com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio439150_PlaylistManager.class);

        // Create an expanded playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The expansion reads this holder, so it must be set before startService below.
        Audio439150_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio439150_track_files);
        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio439150_track_titles);
        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio439150_track_descriptions);
        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio439150_track_types);
        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when both playlists have the same tracks.
     */
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Checked before the service's list is compared with the new one.
                Playlist.verifyState();
                // Callers assign the new list to the playlist field before calling, so this
                // compares the service's list with the new one. An equal list skips the index
                // work; a list of different identity returns early, and the service keeps its own
                // playlist.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when it points at the item the service is
                    // actually on. Otherwise the current item is looked up in the new list, first
                    // as an item and then by uri. Example: service index -1 while the current item
                    // sits at row 5 of the new list gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the lists are equal, so the new list
                // shows whether the service plays, pauses or stops.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service always ends up with the new list, starting from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * applyToolbarTheme replaces both colours, once in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int themeColor = 0xdfffffff;
    private int iconTintColor = 0xdfffffff;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio439150_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Reconciles each playlist item's entry in the cache service with the files on disk and with
     * the audio service, on a background thread, and returns whether any entry changed so
     * onPostExecute can redraw the rows. As a raw AsyncTask its result is an Object holding a
     * Boolean.
     */
    final class PlaylistCacheSync extends AsyncTask
    {
        Audio439150 activity;

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Synchronize the cached state of the playlist items with the cache service state
            boolean changed = false;
            // Nothing can be reconciled without both a playlist and a bound cache service; the
            // result is then false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Caching being disabled makes every cached flag count as stale below.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autocache = CacheSettings.isDownloadQueued();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, the empty item is compared against,
                    // so no row counts as current.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist
                                          ? activity.audioService.getCurrentItem()
                                          : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // Update state in the cache service if necessary
                            String key = item.uri;
                            boolean currentTrack = item.isSame(currentItem);
                            if (activity.cacheService.containsEntry(key))
                            {
                                CacheItem ci = activity.cacheService.getCacheItem(key);
                                // A cached flag stays only while caching is enabled and the file
                                // exists; otherwise it is cleared.
                                if (ci.cached)
                                {
                                    if (!(cachingEnabled &&
                                         activity.cachedFileExists(key)))
                                    {
                                        activity.cacheService.setCached(key, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled &&
                                        activity.cachedFileExists(key))
                                    {
                                        activity.cacheService.setCached(key, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // With queued downloading on, a queued remote track that is not a
                                // live stream starts downloading; the row is not marked changed
                                // here.
                                if (autocache && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                          state == CacheItem.CacheState.STREAMING) &&
                                         (!samePlaylist || !currentTrack))
                                {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // we can only set these states for the current track in the audio service,
                            // so handle them separately
                            if (samePlaylist && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // Update state in the cache service if necessary
                            String key = item.uri;
                            if (activity.cacheService.containsEntry(key))
                            {
                                CacheItem ci = activity.cacheService.getCacheItem(key);
                                if (ci.cached)
                                {
                                    if (cachingEnabled &&
                                        activity.cachedFileExists(key))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setCached(key, false);
                                }
                                else
                                {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cachingEnabled &&
                                        activity.cachedFileExists(key))
                                    {
                                        activity.cacheService.setCached(key, true);
                                    } else
                                    {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * The rows are redrawn only when the task was not cancelled, something changed and the
         * list still exists.
         */
        @Override
        protected void onPostExecute(Object o)
        {
            Boolean changed = (Boolean)o;
            if (!isCancelled() &&
                changed &&
                activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * On connect the service reference is taken from the binder, the UI is refreshed, and the
     * playlists are reconciled. An empty service list gets this screen's list; a service list for
     * the same playlist replaces the local one so its index and order show in the rows; a
     * different non-empty list is left alone. A pending autoplay or refresh then starts playback
     * without the stopped or paused check that refreshPlaylistView makes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The binder exposes the service through serviceRef.
            audioService = (AudioService) ((ServiceBinder)rawBinder).serviceRef.get();
            serviceBound = true;

            // Refreshed before the playlist reconciliation, so the controls reflect what the
            // service was doing at connect time.
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // if playlist is paused in the background, start blinking the indicator
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    // no playlist yet, so set up audio service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else
                {
                    // Replace our playlist with the one from the service
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // The service's object becomes the local playlist, so later changes to
                        // either are shared.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                }
                else if (playlistRefreshPending)
                {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }

            // The indicators follow the stored preferences, not the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Called by Android when the service's process is lost; audioService keeps its last
            // reference, and bindRequested stays set until onStop.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // switchTo is called before mergeAndDelete, and both before syncCache, so the sync
            // reads the store only after both calls.
            cacheService = (AudioCacheService) ((ServiceBinder)rawBinder).serviceRef.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio439150_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Disconnecting also drops audioCacheApi.
            audioCacheApi = null;
        }
    };

	/**
	 * Acts only while the service plays this screen's playlist; every other broadcast is dropped.
	 * STATE_CHANGED parses the state with valueOf, so a missing or unknown state string throws.
	 * The other actions update position, title or error text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.zaldenex.freemusic2018tiuk.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					// Preparing resets the bar and time, shows pause and stops blinking, so a new
					// track starts from 0:00.
					case Preparing:
                        if (audioService != null)
                        {
                            // Set current track title in case it hasn't been
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
						break;
					// The seek bar is looked up again because onStop may have cleared it. The
					// title is blanked unless it already reads no_track.
					case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
						updatePlayPauseButtons(false);
                        stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// updatePlaybackUi also sets the duration and restarts the progress runnable.
					case Playing:
						// get the total duration, etc.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
					default:
						break;
				}

                // Every state change redraws the rows so the current row's marker follows the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
			else if ("com.zaldenex.freemusic2018tiuk.broadcast.POSITION_CHANGED".equals(action))
			{
                // The position is applied only once the seek bar has been looked up; a missing
                // extra counts as 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.zaldenex.freemusic2018tiuk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
			}
            else if ("com.zaldenex.freemusic2018tiuk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while the service is stopped becomes
                // blank, unless the title already reads no_track. Example: stopped with title
                // "Song A" and new text "Song B" gives a blank title.
                if (title         == null   ||
                    title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
                setTrackTitle(title);
            }
			else if ("com.zaldenex.freemusic2018tiuk.broadcast.TRACK_CHANGED".equals(action))
			{
			}
            else if ("com.zaldenex.freemusic2018tiuk.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title; a missing message leaves the title unchanged.
                String error = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
		}
	}

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, merge it into the service, refresh the list and indicators,
     * and hand it to the service again when it was "dirty". NOT_LOADED falls back to expanding the
     * resource arrays. ERROR with ERROR_EXPANDING stops the spinner; its status is parsed with
     * valueOf, so an unknown name throws.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous local list: true when the service has none or holds that
                // same playlist.
                boolean dirty = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio439150_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    // The stored modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);

                    // Replace adapter and playlist in list with loaded playlist
                    refreshPlaylistView();

                    // Initialize UI to match state of playlist in list
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, now carrying the current modes and index, is written back
                    // to the playlist file.
                    savePlaylistToService();

                    if (dirty)
                    {
                        // playlist has changed, so copy into the service as its playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The playback UI is refreshed only for a loaded list, not after an expansion.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // if playlist is paused in the background, start blinking the indicator
                        startTimeBlink();
                    }
                }
            }
            else if ("com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was stored, so the list is rebuilt from the resource arrays; the
                // answer arrives as PLAYLIST_EXPANDED.
                loadExpandedPlaylist();
            }
            else if ("com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean dirty = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio439150_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);

                    // Replace adapter and playlist in list with loaded playlist
                    refreshPlaylistView();

                    // Initialize UI to match state of playlist in list
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save is requested here, because the expansion request already asked the
                    // manager to save after expanding.
                    if (dirty)
                    {
                        // playlist has changed, so copy into the service as its playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // get status code
                String statusStr = intent.getStringExtra("com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus ps = PlaylistStatus.valueOf(statusStr);
                    switch (ps)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one track: "title (album, artist, year)" with missing parts left
     * out, then the uri when the item has a shareable URL; a track without a title uses its uri
     * alone. The result is always wrapped in the listening_to string, null item included. Example:
     * title "Song", artist "Band", year "1999", no album gives "Song (Band, 1999)".
     */
    private String describeTrack(AudioItem item)
    {
        String desc = "";
        if (item != null)
        {
            String title = item != null ? item.title : null;
            if (title != null && title.length() > 0)
            {
                String albumStr = item.album;
                String artistStr = item.artist;
                String yearStr = item.year;
                boolean hasAlbum = albumStr != null && albumStr.length() > 0;
                boolean hasArtist = artistStr != null && artistStr.length() > 0;
                boolean hasYear = yearStr != null && yearStr.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    desc = title + " (";
                    if (hasAlbum)
                    {
                        desc += albumStr;
                        if (hasArtist)
                        {
                            desc += ", " + artistStr;
                        }
                        if (hasYear)
                        {
                            desc += ", " + yearStr;
                        }
                    }
                    else if (hasArtist)
                    {
                        desc += artistStr;
                        if (hasYear)
                        {
                            desc += ", " + yearStr;
                        }
                    }
                    else // hasYear must be true
                    {
                        desc += yearStr;
                    }
                    desc += ")";
                }
                else
                {
                    desc = title;
                }

                if (item.hasShareableUrl())
                {
                    if (desc.length() > 0)
                    {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            }
            else
            {
                // desc is empty
                if (item.uri != null && item.uri.length() > 0)
                {
                    desc = item.uri;
                }
            }
        }
        // create description of media
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * A brand colour of -1 means none: the theme colour then comes from the toolbar theme's
     * foreground when that theme resolves, and otherwise keeps its current value. The icon tint is
     * the theme's secondary colour for that foreground, or the theme colour itself. Play, pause,
     * prev, next and the time and title texts get the theme colour; the shuffle and repeat
     * indicators get the icon tint, which updateShuffleIndicator and updateRepeatIndicator later
     * replace when a mode is on.
     */
    private void applyToolbarTheme(int brandColor)
    {
        if (brandColor == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                Context themeContext = ThemeUtils.getThemeContext(this, themeResId);
                themeColor = ThemeUtils.getForegroundColor(themeContext);
            }
        }
        else
        {
            themeColor = brandColor;
        }
        iconTintColor = themeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            Context themeContext = ThemeUtils.getThemeContext(this, themeResId);
            iconTintColor = ThemeUtils.getSecondaryColor(themeContext, themeColor);
        }

        ImageView playIv = (ImageView)findViewById(R.id.play);
        if (playIv != null)
        {
            playIv.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIv = (ImageView)findViewById(R.id.pause);
        if (pauseIv != null)
        {
            pauseIv.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleTv = (TextView)findViewById(R.id.track_title);
        if (titleTv != null)
        {
            titleTv.setTextColor(themeColor);
        }
        TextView timeTv = (TextView)findViewById(R.id.time_current);
        if (timeTv != null)
        {
            timeTv.setTextColor(themeColor);
        }

        ImageView prevIv = (ImageView)findViewById(R.id.prev);
        if (prevIv != null)
        {
            prevIv.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIv = (ImageView)findViewById(R.id.next);
        if (nextIv != null)
        {
            nextIv.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorIv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorIv != null)
        {
            indicatorIv.setColorFilter(iconTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        indicatorIv = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorIv != null)
        {
            indicatorIv.setColorFilter(iconTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTv = (TextView)findViewById(R.id.time_total);
        if (totalTimeTv != null)
        {
            totalTimeTv.setTextColor(themeColor);
        }
    }

    @Override
	protected void onUserLeaveHint()
	{
	}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the colours are applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int brandColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(brandColor);
    }

    /**
     * The control bar is inflated first, since the buttons, seek bar and time views looked up
     * later live inside it. Saved state is then restored, the autoplay request read, and the
     * playlist either requested from the manager or built directly; theming comes last.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio439150_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // buttons
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        // The layout must contain the recycler, which is used without a null check here and in
        // later handlers.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            appNameRes = AppNameHelper.getAppNameResId(this);
        }
        // True when a track info dialog or lookup was active at save time; it makes the load below
        // accept a saved playlist of any age.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState.
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. A requested track is played once, from
            // refreshPlaylistView or onServiceConnected.
            // A recreated screen takes the saved value, so a track already played isn't played again.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
        }
        playlistRefreshPending = false;
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist.
        if (!Audio439150_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Playlist isn't being built right now
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio439150_track_types, R.array.Audio439150_track_files);
            if (playlistExpandable)
            {
                refreshAvailable = true;

                // Load saved playlist; accept any age while track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Create playlist from the track resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio439150_track_files,
                        R.array.Audio439150_track_titles,
                        R.array.Audio439150_track_descriptions,
                        R.array.Audio439150_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start expandability is computed here; after recreation the saved value
            // stands.
            if (savedInstanceState == null)
            {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio439150_track_types, R.array.Audio439150_track_files);
            }
            // A running expansion restarts the refresh spinner, which the expanded or error
            // broadcast stops.
            if (Audio439150_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // First theming pass with no brand colour; onToolbarSwatchReady may apply it again with
        // one.
        applyToolbarTheme(-1);
    }

    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    @Override
    protected boolean isToolbarEnabled()
    {
		return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
		return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // The grant is read through canWriteSettings rather than from resultCode. With both
        // pending values set, the flow continues to the storage permission; a refusal clears them.
        if (requestCode == CODE_REQUEST_SYSTEM_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // The user denied the permission
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onStart()
    {
        // Each start binds the audio service once (a pending bind counts), binds the cache service
        // if not bound, registers the three local receivers if absent, and refreshes the controls,
        // which show no_track until the service connects.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.zaldenex.freemusic2018tiuk.audio.action.START", null, this, AudioService.class);
            // Binding uses the START action with player type 0; playback itself is started by
            // later play intents.
            intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the bind fails, leaving cacheBound false so the next
        // start tries again.
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent("com.zaldenex.freemusic2018tiuk.AudioCache.action.START", null, this, AudioCacheService.class),
                        cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio service broadcasts.
        if (audioServiceReceiver == null)
        {
            IntentFilter bf = new IntentFilter("com.zaldenex.freemusic2018tiuk.broadcast.STATE_CHANGED");
            bf.addAction("com.zaldenex.freemusic2018tiuk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bf.addAction("com.zaldenex.freemusic2018tiuk.broadcast.POSITION_CHANGED");
            bf.addAction("com.zaldenex.freemusic2018tiuk.broadcast.TRACK_CHANGED");
            bf.addAction("com.zaldenex.freemusic2018tiuk.broadcast.ERROR");
            bf.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, bf);
            }
        }

        // Register for ringtone setting broadcasts.
        if (ringtoneReceiver == null)
        {
            IntentFilter bf = new IntentFilter("com.zaldenex.freemusic2018tiuk.SetRingtoneService.RINGTONE_SET");
            bf.addAction("com.zaldenex.freemusic2018tiuk.SetRingtoneService.ERROR");
            bf.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, bf);
            }
        }

        if (playlistReceiver == null)
        {
            // Register for playlist manager events.
            IntentFilter bf = new IntentFilter("com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bf.addAction("com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bf.addAction("com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bf.addAction("com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bf.addAction("com.zaldenex.freemusic2018tiuk.Audio439150.PlaylistManager.broadcast.ERROR");
            bf.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, bf);
            }
        }

        updatePlaybackUi();
    }

    /**
     * The seek bar is looked up anew on each call, since onStop clears it. When the service plays
     * this screen's playlist, the bar is enabled and, once prepared, gets the duration, position,
     * times, title and a progress runnable; a seek listener is attached and the buttons follow
     * isPlaying. Otherwise everything is reset: bar disabled, times 0:00, title no_track, blink
     * stopped and rows redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                // Enable seek bar
                seekBar.setEnabled(true);

                // Set seek bar to current progress
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when the view isn't looked up,
                    // there is no status, or the status reads no_track, so an error message set
                    // from a broadcast stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // As in the progress runnable, -1 means no position and shows 0:00.
                    int position = audioService.getCurrentPosition();
                    String timeStr;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        // Continue updating UI while playing
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. A user drag seeks only while
                // the service still plays this playlist; the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (!fromUser)
                        {
                            // Only seek on user input
                            return;
                        }
                        if (audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Toggle play/pause buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Toggle play/pause buttons.
                updatePlayPauseButtons(false);

                // Set elapsed and total times
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Remove title and any animation
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, which
        // would write the same file.
        if (playlistExpandable && !Audio439150_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToService();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind, also while the connection is still pending.
        if (serviceBound || bindRequested)
        {
            // A pending bind is unbound too, so its later connection doesn't update a stopped
            // screen.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unregister for broadcast notifications.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped; a null seek bar also ends the progress runnable at its
        // next tick.
        titleView = null;

        seekBar = null;

        // The spinner's action view goes, and the cleared flag keeps the next menu creation from
        // restarting it.
        stopRefreshAnimation();
    }

    /**
     * Only expandable playlists reload here. After an expansion the list is expanded again; after
     * a save it is loaded with a one-day age limit; any other status reloads nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Audio439150_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                loadExpandedPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is stored on every pause, so onRestart and the refresh action can
        // restore it.
        savePlaylistState();
        activityRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when Android keeps this instance's data across a configuration change; the next
        // onPause clears it.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, and only while it is shown.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled and the references dropped, and the blink timer is
        // stopped, so neither calls back into this screen after it is gone.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first result is checked, since one permission is asked for. A denial does
        // nothing visible, and the pending values are cleared for every request code, including
        // ones passed to super.
        switch (requestCode)
        {
            case CTX_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CTX_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CTX_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Listen for click events and handle them.
     *
     * @param view The clicked object.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play)
            {
                // Play hands this screen's playlist to the service, replacing whatever it held,
                // and starts at the local current index, or 0 without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Prev and next go to the service while it plays this playlist; otherwise only the
                // local selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.TrackAdvance.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The button toggles between the two shuffle modes and shows a toast for each.
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL)
                {
                    // Turn shuffle on
                    setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    // Turn shuffle off
                    setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode)
                {
                    case OFF:
                        // Turn repeat on
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Turn repeat All Tracks on
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Turn repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        // OK and cancel both clear showingTrackInfo, so the dialog isn't reopened after
        // recreation.
        case DLG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
        // Cancelling stops the running lookup and removes the dialog so it is built fresh next
        // time; with no task running, cancelling does nothing more.
        case DLG_GETTING_INFO:
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  if (pendingTask != null)
                                  {
                                      pendingTask.cancel(true);
                                      pendingTask = null;
                                      pendingItem = null;
                                      removeDialog(DLG_GETTING_INFO);
                                  }
                              }
                          });
            return dlg;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        // Each field's heading, line and text are shown together when the field has text and
        // hidden together when it is empty; a missing title shows the no-title string.
        if (id == DLG_TRACK_INFO && showingTrackInfo && trackInfoView != null)
        {
            TextView titleTv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTv != null)
            {
                titleTv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistTv != null)
                {
                    artistTv.setText(trackInfoArtist);
                    artistTv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistTv != null) artistTv.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumTv != null)
                {
                    albumTv.setText(trackInfoAlbum);
                    albumTv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumTv != null) albumTv.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearTv != null)
                {
                    yearTv.setText(trackInfoYear);
                    yearTv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearTv != null) yearTv.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastTv != null)
                {
                    shoutcastTv.setText(trackInfoShoutcast);
                    shoutcastTv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastTv != null) shoutcastTv.setVisibility(View.GONE);
            }
            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descTv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                if (descLine != null) descLine.setVisibility(View.VISIBLE);
                if (descTv != null)
                {
                    descTv.setText(trackInfoDescription);
                    descTv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posting defers the scroll until after the pending layout pass, once the
                        // new text has its height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descHeading != null) descHeading.setVisibility(View.GONE);
                if (descLine != null) descLine.setVisibility(View.GONE);
                if (descTv != null) descTv.setVisibility(View.GONE);
            }
        }
        else if (id == DLG_GETTING_INFO)
        {
            // The lookup runs each time the progress dialog is prepared, for the track left in
            // pendingItem.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams fetch metadata from their uri unless it equals lastBadStatusUrl, in
                // which case the info dialog opens at once with an empty status.
                if (item.type.isLiveStream())
                {
                    // Metadata is fetched only when the stream location differs from lastBadStatusUrl.
                    // When it equals it, the dialog opens straight away with empty metadata.
                    if (isNewStatusUrl(item.uri))
                    {
                        // Fetch metadata for the live stream
                        pendingItem = item;
                        Audio439150StreamStatusCallback cb = new Audio439150StreamStatusCallback(this, item);
                        FetchMetadataTask task = new FetchMetadataTask(cb);
                        pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfoDialog(item, StreamStatus.empty());
                    return;
                }

                pendingItem = item;
                // The file's tags go to Audio439150TrackTagsCallback, which shows them.
                Audio439150TrackTagsCallback cb = new Audio439150TrackTagsCallback(this, item);
                // Assets are read through a file descriptor, other tracks by uri; each task
                // reports to the tags callback.
                if (item.isAsset())
                {
                    AssetInfoTask infoTask = new AssetInfoTask(cb);
                    pendingTask = infoTask;
                    try
                    {
                        String uriStr = item.uri;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        uriStr = folder != null && !"".equals(folder)
                               ? folder + "/" + uriStr
                               : uriStr;
                        // openFd throws IOException for a missing asset or one stored compressed,
                        // which leads to the fallback below.
                        infoTask.execute(getAssets().openFd(uriStr));
                        return;
                    }
                    catch (IOException e)
                    {
                        // On a missing asset the info dialog still opens, with the item's title and
                        // description. The work is posted so the progress dialog is removed after
                        // this prepare call has returned.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio439150TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask infoTask = new StreamInfoTask(cb);
                pendingTask = infoTask;
                infoTask.execute(item.uri);
                return;
            }

            // No item to get info for, so dismiss the dialog
            if (handler != null)
            {
                // There is nothing to fetch, so the progress dialog is removed and a toast says
                // that no track info could be had.
                handler.post(new Audio439150TrackInfoUnavailable(this));
            }
        }
    }

    /**
     * Created while the screen is constructed on the main thread, so posted work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * One Toast is reused and its text replaced, so quick repeated taps update one message instead
     * of queueing several; empty or null text shows nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * With a status object other than StreamStatus.empty(), the title gets the stream's song title
     * after a blank line, and the station text lists online state, current and unique listeners,
     * peak, maximum and bitrate, one per line. Otherwise only the item's title is used and the
     * station text is empty. Artist, album and year are always blanked and the description comes
     * from the item.
     */
    private void setTrackInfo(AudioItem item, StreamStatus info)
    {
        String shoutcast;
        if (info != null && info != StreamStatus.empty())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                           ? item.title + newline + newline + info.getSongTitle()
                           : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The pending lookup is cleared at once; the dialog work is posted so it runs on the main
     * thread after the current call returns: the progress dialog goes, the texts are set, the
     * scroll resets, and the info dialog opens.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamStatus info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DLG_GETTING_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                }
            });

        }
    }

    // The track-info callbacks and fallbacks reach the screen through these.
    static void showTrackInfo(Audio439150 screen, AudioItem item, StreamStatus info)
    {
        // Passes straight on to showTrackInfoDialog.
        screen.showTrackInfoDialog(item, info);
    }

    static void clearPendingTrackInfo(Audio439150 screen)
    {
        // The lookup is over, so a later cancel of the progress dialog finds no task.
        screen.pendingTask = null;
        screen.pendingItem = null;
    }

    static void resetTrackInfoScroll(Audio439150 screen)
    {
        // The new texts are shown from their top.
        screen.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Audio439150 screen)
    {
        // Dialog 2 is built again, with fresh views, when it is next shown.
        screen.removeDialog(DLG_TRACK_INFO);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is an action, the share item is shown always with its icon; otherwise it is
        // removed.
        if (shareAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem  != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when a refresh is possible; a spinner asked
        // for earlier starts now that the item exists.
        if (refreshAvailable)
        {
            // Keep a reference to the refresh menu item so its progress can be shown
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu along with a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when an options item is selected.
     *
     * @param item The selected menu item.
     * @return True if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // share description of current track
                String desc = "";
                if (audioService != null && audioService.isPrepared())
                {
                    // get currently playing track
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        desc = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl())
                    {
                        if (desc.length() > 0)
                        {
                            desc += " ";
                        }
                        desc += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    desc = describeTrack(playlist.getCurrentItem());
                }
                if (desc.length() == 0)
                {
                    desc = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.refresh:
            {
                // Save current list location so we can restore it when loading
                savePlaylistState();

                // Load new playlist
                loadExpandedPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;
            case R.id.stop:
                // stop menu item
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // off is SEQUENTIAL mode
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                // The mode is set, yet handled stays false, so the item also goes on to the base
                // class.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                // on is SHUFFLE mode
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Turn repeat off
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Turn repeat on for all tracks
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // Turn repeat on
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Mark the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                // SHUFFLE is mode on, and SEQUENTIAL is mode off
                MenuItem markItem = submenu.findItem(getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL
                                                     ? R.id.shuffle_mode_off
                                                     : R.id.shuffle_mode_on);
                if (markItem != null)
                {
                    markItem.setChecked(true);
                }
            }
        }

        // Mark the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemMarker = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatItemMarker = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemMarker = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem markItem = submenu.findItem(repeatItemMarker);
                if (markItem != null)
                {
                    markItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a list item is clicked.
     * @param index The clicked item's position in the playlist.
     */
    @Override
    public void onItemClick(int index)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called to create the context menu for a list item.
     * @param menu The menu where the commands will be placed.
     * @param index The item's position in the playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Every entry uses its action as group id and the row index as item id, which
        // onContextItemSelected reads back. An invalid index gives an empty menu; the ringtone
        // entry appears only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title); // display item's title
                menu.add(CTX_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add conditional items.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(CTX_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(CTX_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(CTX_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(CTX_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle user's context menu selections.
     *
     * @param item The selected context menu item; its item id is the track position.
     * @return Whether the selection was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int pos = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (pos == -1)
        {
            return super.onContextItemSelected(item);
        }
        int ctxId = item.getGroupId();
        if (ctxId == CTX_MENU_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(pos);
                if (audioItem != null)
                {
                    // The track info lookup continues in onPrepareDialog, which reads pendingItem.
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DLG_GETTING_INFO);
                }
            }
        }
        else if (ctxId == CTX_MENU_RINGTONE)
        {
            if (ringtoneAllowed)
            {
                // The write-settings grant comes first; storage permission follows, either at once
                // or after the settings screen returns.
                if (canWriteSettings())
                {
                    ensureStoragePermission(CTX_MENU_RINGTONE, pos);
                }
                else
                {
                    // Ask for the write settings permission, then continue in onActivityResult
                    requestWriteSettingsPermission(CTX_MENU_RINGTONE, pos);
                }
            }
        }
        else if (ctxId == CTX_MENU_NOTIFICATION)
        {
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    ensureStoragePermission(CTX_MENU_NOTIFICATION, pos);
                }
                else
                {
                    requestWriteSettingsPermission(CTX_MENU_NOTIFICATION, pos);
                }
            }
        }
        else if (ctxId == CTX_MENU_ALARM)
        {
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    ensureStoragePermission(CTX_MENU_ALARM, pos);
                }
                else
                {
                    requestWriteSettingsPermission(CTX_MENU_ALARM, pos);
                }
            }
        }
        else if (ctxId == CTX_MENU_SHARE)
        {
            if (shareAllowed)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    // Create text for share intent
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        String desc = describeTrack(audioItem);
                        if (desc.length() == 0)
                        {
                            desc = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, desc);
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
            }
        }
        else if (ctxId == CTX_MENU_DOWNLOAD)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(pos);
                if (audioItem != null &&
                    audioItem.isRemote() &&
                    !audioItem.type.isLiveStream())
                {
                    // Download the track and play it from the cache when done
                    int requestId = NotificationIds.nextId();
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.zaldenex.freemusic2018tiuk.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TRACK_INDEX", pos);
                    playIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                    {
                        playIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYLIST_MANAGER_PREFIX", Audio439150_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio439150_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.zaldenex.freemusic2018tiuk.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                    PendingIntent pi = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (pi != null)
                    {
                        // A bound cache service starts the download directly; otherwise the
                        // service is started with the same uri and the autoplay intent.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(audioItem.uri, false, true, pi);
                        }
                        else   // start caching service
                        {
                            Intent intent = new Intent("com.zaldenex.freemusic2018tiuk.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY", true);
                            intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else if (ctxId == CTX_MENU_AUTOCACHE)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(pos);
                if (audioItem != null &&
                    audioItem.isRemote() &&
                    !audioItem.type.isLiveStream())
                {
                    // Downloads without autoplay, through the bound service or by starting it.
                    if (cacheService != null)
                    {
                        cacheService.download(audioItem.uri);
                    }
                    else
                    {
                        // start caching service without autoplay
                        Intent intent = new Intent("com.zaldenex.freemusic2018tiuk.AudioCache.action.DOWNLOAD",
                                                   null, getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        }
        else if (ctxId == CTX_MENU_CANCEL_DOWNLOAD)
        {
            if (playlist != null && cacheService != null)
            {
                AudioItem audioItem = playlist.getItem(pos);
                if (audioItem != null)
                {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
        }
        else if (ctxId == CTX_MENU_PLAY || ctxId == CTX_MENU_MAKE_CURRENT)
        {
            playTrack(pos);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (ctxId == CTX_MENU_PAUSE)
        {
            // Pause and stop act only when the row is the service's current track in this
            // playlist.
            if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(pos))
            {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (ctxId == CTX_MENU_STOP)
        {
            if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(pos))
            {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (ctxId == CTX_MENU_RESET_PROGRESS)
        {
            if (audioService != null && playlist != null)
            {
                boolean refresh = false;
                // For the playing track the service seeks to 0 and the stored progress is reset;
                // other rows reset only the stored progress, which needs the cache service. The
                // rows are redrawn only when something was reset.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(pos))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);      // reset progress to beginning

                    if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(pos), 0);
                    }

                    refresh = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setProgress(playlist.getUri(pos), 0);
                    refresh = true;
                }

                if (refresh)
                {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else if (ctxId == CTX_MENU_DELETE)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(pos);
                if (audioItem != null)
                {
                    // Deletes the cached file through the bound service, or by starting the
                    // service with the delete action.
                    if (cacheService != null)
                    {
                        cacheService.deleteCached(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.zaldenex.freemusic2018tiuk.AudioCache.action.DELETE",
                                                   null, getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("com.zaldenex.freemusic2018tiuk.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
        }
        else
        {
            // Groups not handled here go to the base class.
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The ad is reloaded into the same container onCreate filled.
        super.onDelayedAdLoad();

        // Load ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Return whether telephony is supported (i.e., is a mobile phone and not just a WiFi-only device.)
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true; // assume phone if unknown
    }

}
