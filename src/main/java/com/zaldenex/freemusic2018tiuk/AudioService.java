/*
 * Plays one playlist's tracks with MediaPlayer and reports each change as a local broadcast with
 * CATEGORY_DEFAULT. A PLAY action leads to play, which builds a new player for the track, picks an
 * asset, a cached file or the URL as its source, and calls prepareAsync; onPrepared then starts
 * it, onCompletion advances through the list, and onError ends in fail. The playback state is kept
 * both here and in the playlist's playbackState. A PLAY that comes with a load intent for a list
 * the service does not hold is parked in the pending fields until onPlaylistLoaded, reached
 * through the static instance, posts it to the main thread.
 */
package com.zaldenex.freemusic2018tiuk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. The screens bind to it for its state and
 * start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; every change is sent as a local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Moves Stopped to Preparing in play, to Playing in onPrepared, and to Paused on PAUSE; stop
	 * returns it to Stopped. State broadcasts carry it by name().
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.zaldenex.freemusic2018tiuk.";

	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** The cache file the screens switch AudioCacheService to. */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_playback";

	/**
	 * The running instance, for the managers' static hooks. They run on a manager's worker
	 * thread, so the hooks hand their work to the main thread.
	 */
	private static AudioService instance;

	/** Where the next prepared track starts, in milliseconds. */
	public int startPosition;

	/**
	 * One-shot flag: play reads it and resets it to true on every call, so a false set here
	 * affects only the next play.
	 */
	private boolean resumePlayback = true;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;
	/**
	 * Set in onPrepared and cleared in releasePlayer; position, duration and seek use the player
	 * only while it is true.
	 */
	private boolean prepared;
	private boolean streaming;

	MediaPlayer mediaPlayer;

	/** A download-and-play request that waits for its playlist to be loaded by its manager. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private PendingIntent pendingLoadIntent;

	private LocalBroadcastManager broadcastManager;
	private Handler handler;

	/**
	 * Another list's load is ignored, and clearing pendingPlaylistId keeps a second load of the
	 * same list from playing again; a pending index of -1 plays the list's current track.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null || loaded == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.playlist = loaded;
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	/** Gets the expanded list; a request waiting for that list plays from it. */
	static void onPlaylistExpanded(final Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	/** False makes the next PLAY start its track afresh rather than resume a paused one. */
	public void setResumePlayback(final boolean resumePlayback) {
		this.resumePlayback = resumePlayback;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public int getCurrentPosition() {
		// -1 until the new player has called onPrepared, since the track has no position before
		// then.
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	/** True while the track comes from its URL rather than from the assets or the cache. */
	public boolean isStreaming() {
		return streaming;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seekTo(final int position) {
		if (prepared) {
			mediaPlayer.seekTo(position);
			final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaylistShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The handler is tied to the main looper so that hooks called from other threads can post
		// their work to it.
		handler = new Handler(Looper.getMainLooper());
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// On API 26 and later the notification channel must exist before startForeground uses
		// CHANNEL_ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			// -1 when the extra is absent, which play takes as the list's current track.
			final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Fired from a download when the screen may be gone: its list is asked from its
			// manager unless this service holds it, and onPlaylistLoaded plays the track.
			if (loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, playlistId))) {
				// For example, with list "a" held and a PLAY for "b" carrying a load intent, track
				// index 3 is remembered here and is played when "b" arrives through
				// onPlaylistLoaded.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				pendingLoadIntent = loadIntent;
				setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
				sendLoadIntent();
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				// stopForeground(false) keeps the notification visible while the track is paused.
				mediaPlayer.pause();
				setState(PlaybackState.Paused);
				stopForeground(false);
			} else if (state == PlaybackState.Preparing) {
				// A track that is still starting has nothing to pause: its start is called off.
				stop();
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
			stopSelf();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.TrackAdvance.MANUAL)) {
				// Forces a fresh start: in a one-track list that repeats, advance can land on the
				// same, paused item, which play would otherwise only resume.
				resumePlayback = false;
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				resumePlayback = false;
				play(playlist.getCurrentIndex());
			}
		}
		// The service is not restarted with a null intent after the system kills it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared first so the static hooks no longer post to a dying service.
		instance = null;
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		prepared = true;
		// startPosition is reset after the seek, so only the first track prepared after it was set
		// starts there.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
		startForeground(R.id.audio_playback_notification, buildNotification());
	}

	/** At a track's end the list's repeat and shuffle rules pick the next track, if any. */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
			resumePlayback = false;
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/**
	 * Plays the track at index (the list's current track for -1). A paused track asked for again
	 * resumes where it was, unless setResumePlayback(false) came first.
	 */
	private void play(final int index) {
		// The flag is reset before any early return, so an ignored call still uses up a pending
		// false.
		final boolean resume = resumePlayback;
		resumePlayback = true;
		if (playlist == null) {
			return;
		}
		final int trackIndex = index < 0 ? playlist.getCurrentIndex() : index;
		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		// The index is stored before the resume check, so the list's current track follows the
		// request even when playback only resumes.
		playlist.setCurrentIndex(trackIndex);
		// Resumes only a paused player that holds the same track (same uri and title); anything
		// else releases the player and prepares a new one.
		if (resume && state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
			mediaPlayer.start();
			setState(PlaybackState.Playing);
			startForeground(R.id.audio_playback_notification, buildNotification());
			return;
		}
		releasePlayer();
		currentItem = item;
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		// Falls back to the uri when the track has no title.
		setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			// Null while that cache is not loaded, in which case a remote track streams from its
			// URL.
			final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
			if (item.isAsset()) {
				// Asset names are relative to the list's folder: folder "rock" and uri "a.mp3"
				// open "rock/a.mp3".
				final AssetFileDescriptor afd = getAssets().openFd(
						TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else if (cache != null && cache.isCached(item.uri)) {
				mediaPlayer.setDataSource(cache.getPath(item.uri));
			} else {
				streaming = true;
				mediaPlayer.setDataSource(item.uri);
			}
			// State and notification change before prepareAsync; onPrepared later moves the track
			// to Playing.
			setState(PlaybackState.Preparing);
			startForeground(R.id.audio_playback_notification, buildNotification());
			mediaPlayer.prepareAsync();
		} catch (final IOException e) {
			e.printStackTrace();
			fail();
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
	}

	private void fail() {
		// Stops first, so the error broadcast follows a Stopped state broadcast and names the
		// track that failed.
		stop();
		final Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error_playing, nowPlayingText));
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		// Both flags are reset even when there is no player, so a fresh play starts from false.
		prepared = false;
		streaming = false;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void sendLoadIntent() {
		try {
			// A cancelled intent is only logged; the request stays pending until a matching list
			// arrives.
			pendingLoadIntent.send();
		} catch (final PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	private void setState(final PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			// Copied into the playlist so that the list itself also records how its playback
			// stands.
			playlist.playbackState = state;
		}
		final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void setNowPlayingText(final String text) {
		// Null becomes "", so receivers and the notification never see a null text.
		nowPlayingText = text != null ? text : "";
		final Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(final String action) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** Opens the screen that owns the list, which reads the fromNotification extra. */
	private android.app.Notification buildNotification() {
		// Reads the playlist's owner class and title, so it needs a playlist to be set.
		final Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
		intent.putExtra("fromNotification", true);
		// With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused and only
		// its extras are replaced.
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_audio_service)
				.setContentTitle(nowPlayingText)
				.setContentText(playlist.title)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(true)
				.build();
	}
}
