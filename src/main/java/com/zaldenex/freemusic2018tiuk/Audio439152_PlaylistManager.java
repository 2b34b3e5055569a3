/*
 * Runs playlist loads, saves and expansions one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: loads go through loadPlaylist, which checks the header's age before reading the tracks,
 * and saves go through savePlaylist. An expansion builds a new playlist from the current one plus
 * four string-array resources, publishes it and can then save it. Each status change goes through
 * setStatus, which mirrors it to shared preferences for the static readStatus helpers. The loaded
 * playlist lives in a static field shared across instances, and cancel intents act in
 * onStartCommand on the main thread while the worker may still be busy, which is why the flags and
 * worker references are volatile.
 */
package com.zaldenex.freemusic2018tiuk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio439152_PlaylistManager extends IntentService
{
	
	/**
	 * Prefix for the action and broadcast names, exposed by getPrefix; the EXTRA_ keys use a
	 * different string and do not start with it.
	 */
	private final static String	PREFIX	= "com.zaldenex.freemusic2018tiuk.Audio439152.PlaylistManager.";
	
	/**
	 * Preferences file holding the "STATUS" key that setStatus writes and readStatus reads.
	 */
	private final static String	PREFS_NAME	= "com.zaldenex.freemusic2018tiuk.Audio439152.PlaylistManager";
	
	public final static String	EXTRA_FILENAME					= "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILENAME";
	public final static String	EXTRA_STATUS					= "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.STATUS";
	public final static String	EXTRA_PLAYLIST_ID				= "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.PLAYLIST_ID";
	public final static String	EXTRA_FILES_RES_ID				= "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.FILES_RES_ID";
	public final static String	EXTRA_TITLES_RES_ID				= "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.TITLES_RES_ID";
	public final static String	EXTRA_DESCRIPTIONS_RES_ID		= "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String	EXTRA_TRACK_TYPES_RES_ID		= "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String	EXTRA_SAVE_AFTER_EXPANDING		= "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String	EXTRA_MAX_AGE_MILLISECS			= "com.zaldenex.freemusic2018tiuk.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public final static String	ACTION_LOAD			= PREFIX + "action.LOAD";
	public final static String	ACTION_SAVE			= PREFIX + "action.SAVE";
	public final static String	ACTION_EXPAND		= PREFIX + "action.EXPAND";
	public final static String	ACTION_CANCEL		= PREFIX + "action.CANCEL";
	
	public final static String	BROADCAST_PLAYLIST_LOADED		= PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String	BROADCAST_PLAYLIST_NOT_LOADED	= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String	BROADCAST_PLAYLIST_SAVED		= PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String	BROADCAST_PLAYLIST_EXPANDED		= PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String	BROADCAST_ERROR					= PREFIX + "broadcast.ERROR";
	
	/**
	 * broadcastError and the NOT_LOADED broadcast send this value's name, so setStatus must run
	 * before either is sent.
	 */
	private volatile PlaylistStatus	status				= PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each load and each save; onDestroy and onStartCommand mark it CANCELLED from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistBuilder	expander;
	/**
	 * Set by a cancel intent and never reset in this instance, so any later load or expand it
	 * handles also ends as cancelled.
	 */
	private volatile boolean			cancelled;

	/**
	 * Static so it outlives the service instance; SAVE and EXPAND both work on it, and it changes
	 * only on a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager	broadcastManager;
	
	public Audio439152_PlaylistManager( )
	{
		super( "Audio439152_PlaylistManager" );
	}
	
	@Override
	public void onCreate( )
	{
		super.onCreate( );
		// Must be set before onHandleIntent runs, since every outcome is reported through it.
		broadcastManager = LocalBroadcastManager.getInstance( (Context)this );
	}
	
	@Override
	public void onDestroy( )
	{
		// While status is SAVING the loader is left alone so a write in progress is not marked
		// cancelled; reads and other writes are stopped.
		if( status!=PlaylistStatus.SAVING && loader!=null && ( loader.isReading( ) || loader.isWriting( ) ) )
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if( expander!=null && ( expander.isParsing( ) || expander.isBuilding( ) ) )
			expander.cancel( );
		super.onDestroy( );
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra gets a one-day limit.
	 */
	static Intent createLoadIntent( Context context, String playlistFilename )
	{
		Intent loadIntent = new Intent( ACTION_LOAD, null, context, Audio439152_PlaylistManager.class );
		loadIntent.putExtra( EXTRA_FILENAME, playlistFilename );
		loadIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0l );
		return loadIntent;
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent==null )
			return;
		String action = intent.getAction( );
		if( ACTION_LOAD.equals( action ) )
		{
			setStatus( PlaylistStatus.LOADING );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
			if( filename!=null && !"".equals( filename ) )
			{
				Playlist playlist = loadPlaylist( filename, maxAge );
				// A cancel can arrive mid-load through the flag or either worker's state; the
				// result is then dropped and reported as CANCELLED_LOADING.
				if( !cancelled && !( loader!=null && loader.isCancelled( ) ) && !( expander!=null && expander.isCancelled( ) ) )
				{
					if( playlist==null )
					{
						Intent upIntent = new Intent( );
						upIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						upIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status name tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING. If readHeader() failed without throwing, it is still LOADING.
						upIntent.putExtra( EXTRA_STATUS, status.name( ) );
						upIntent.putExtra( EXTRA_FILENAME, filename );
						broadcastManager.sendBroadcast( upIntent );
						return;
					}
					if( playlist!=null ) 
					{
						Intent upIntent = new Intent( );
						upIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						upIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						upIntent.putExtra( EXTRA_FILENAME, filename );
						upIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( upIntent );
					}
				}
				else
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}
			}
			else
			{
				// A null or empty filename never reaches the loader; broadcastError leaves the
				// filename extra out when it is null.
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
			}
		}
		else if( ACTION_SAVE.equals( action ) )
		{
			setStatus( PlaylistStatus.SAVING );
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING
			// without writing.
			savePlaylist( getCurrentPlaylist( ), filename );
		}
		else if( ACTION_EXPAND.equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );
			Playlist newPlaylist = null;
			Playlist currPlaylist = getCurrentPlaylist( );
			if( currPlaylist==null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			// Captured before building so the error broadcasts below can name the playlist being
			// expanded.
			String playlistId = ( ( currPlaylist!=null ) ? currPlaylist.id : null );
			// A missing extra gives id 0, so callers must supply all four resource ids for the
			// lookups below to succeed.
			int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			// An empty filename forces no save even if one was requested; a null filename passes
			// through, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = ( "".equals( filename ) ? false : intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );
			if( cancelled )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, ( currPlaylist!=null ? currPlaylist.id : null ) );
			}
			else if( currPlaylist!=null )
			{
				Resources resources = getResources( );
				if( resources!=null )
				{
					// Kept in the field so a cancel on the main thread can stop parsing or
					// building; the new builder keeps the current id and title, and the copied
					// metadata follows.
					expander = new Playlist.PlaylistBuilder( currPlaylist.id, currPlaylist.title );
					if( expander!=null )
					{
						String[] files		= resources.getStringArray( filesResId );
						String[] titles 	= resources.getStringArray( titlesResId );
						String[] descr 		= resources.getStringArray( descriptionsResId );
						String[] trackTypes = resources.getStringArray( trackTypesResId );
						expander.description	= currPlaylist.description;
						expander.source 	= currPlaylist.source;
						expander.author	= currPlaylist.author;
						expander.imageUrl 	= currPlaylist.imageUrl;
						expander.ownerClassName = currPlaylist.ownerClassName;
						newPlaylist = expander.addTracks( files, titles, descr, trackTypes ).build( );
					}
				}
			}
			// Cancellation is checked first, so a playlist built before the cancel took effect is
			// discarded.
			if( expander!=null && expander.isCancelled( ) )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlistId );
			}
			else if( newPlaylist!=null )
			{
				setStatus( PlaylistStatus.EXPANDED );
	
				// AudioService receives the new playlist before the broadcast and before it
				// replaces the current one.
				AudioService.onPlaylistExpanded( newPlaylist );

				if( newPlaylist!=null ) 
				{
					Intent upIntent = new Intent( );
					upIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
					upIntent.addCategory( Intent.CATEGORY_DEFAULT );
					
					// From here on, ACTION_SAVE and the next ACTION_EXPAND work on the expanded
					// playlist.
					currentPlaylist = newPlaylist;
					upIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
					broadcastManager.sendBroadcast( upIntent );
				}
				
				// savePlaylist sets SAVING and then SAVED and sends its own broadcast, after the
				// EXPANDED one.
				if( saveAfterExpanding )
					savePlaylist( newPlaylist, filename );
			}
			else
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlistId );
			}
		}
		else if( ACTION_CANCEL.equals( action ) )
		{
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value; setStatus stores enum names, which
	 * valueOf maps back.
	 */
	static PlaylistStatus readStatus( ContextWrapper cw )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if( sp!=null && sp.contains( "STATUS" ) )
			status = PlaylistStatus.valueOf( sp.getString( "STATUS", PlaylistStatus.UNKNOWN.name( ) ) );
		return status;
	}
	
	static boolean isExpanding( ContextWrapper cw )
	{
		PlaylistStatus status = readStatus( cw );
		return ( status==PlaylistStatus.EXPANDING ) ;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper cw )
	{
		PlaylistStatus status = readStatus( cw );
		return ( status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING ) ;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper cw )
	{
		PlaylistStatus status = readStatus( cw );
		return ( status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING ); // EXPANDING since may save after
	}
	
	public static String getPrefix( )
	{
		return PREFIX;
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread as each intent arrives, so a cancel takes effect at once even
		// while another intent is being handled; the cancel intent is still queued and
		// onHandleIntent ignores it.
		if( intent!=null && ACTION_CANCEL.equals( intent.getAction( ) ) )
		{
			cancelled = true;
			if( loader!=null )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if( expander!=null )
				expander.cancel( );
			stopSelf( );
		}
		return super.onStartCommand( intent, flags, startId );
	}
	
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader( );
		if( loader!=null )
		{
			try
			{	
				// Time is taken before reading the header, so the read itself does not count
				// toward the age.
				long ageMillisecs, currTimeMillisecs = System.currentTimeMillis( );
				loader.readHeader( this, filename );
				// If the header read was cancelled or failed without throwing, the tracks are not
				// read and the playlist stays null.
				if( !loader.isCancelled( ) && !loader.hasFailed( ) )
				{
					// With a one-day limit of 86,400,000 ms and a timestamp 25 hours old, the age
					// is 90,000,000 ms and the playlist is STALE; a timestamp in the future gives
					// a negative age, which is stale too.
					ageMillisecs = currTimeMillisecs - loader.timestamp;
					/*
					 * A playlist older than the allowed max age (if any) counts as stale.
					 */
					if( maxAgeMillisecs>0 && ( ageMillisecs<0 || ageMillisecs>maxAgeMillisecs ) )
					{
						setStatus( PlaylistStatus.STALE );
						return ( null );
					}
					// A FileNotFoundException from readHeader or readPlaylist ends as NOT_FOUND. Any other
					// IOException ends as ERROR_LOADING, and the playlist stays null.
					playlist = loader.readPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
					// AudioService receives the playlist before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded( playlist );
				}
			}
			catch( FileNotFoundException fnfe )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException ioe )
			{
				ioe.printStackTrace( );
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return( playlist );
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		// Nothing is written without both a playlist and a non-empty filename.
		if( playlist==null || filename==null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		setStatus( PlaylistStatus.SAVING );
		if( playlist!=null )
		{
			// The loader field now holds this writer, which onDestroy leaves running while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			if( loader==null )
				return;
			try
			{
				loader.write( this, filename );
				// SAVED is stored before the broadcast, so a receiver calling readStatus sees it.
				setStatus( PlaylistStatus.SAVED );
				Intent upIntent = new Intent( );
				upIntent.setAction( BROADCAST_PLAYLIST_SAVED );
				upIntent.addCategory( Intent.CATEGORY_DEFAULT );
				upIntent.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.sendBroadcast( upIntent );
			}
			catch( IOException ioe )
			{
				ioe.printStackTrace( );
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
	}

	static Playlist getCurrentPlaylist( )
	{
		return( currentPlaylist );
	}

	/**
	 * Lets other code replace the playlist that later SAVE and EXPAND intents work on.
	 */
	static void setCurrentPlaylist( Playlist p )
	{
		currentPlaylist = p;
	}

	/**
	 * commit writes synchronously, so the stored status is current by the time the caller sends
	 * its broadcast.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if( sp!=null )
		{
			SharedPreferences.Editor editor = sp.edit( );
			if( editor!=null )
			{
				editor.putString( "STATUS", status.name( ) );
				editor.commit( );
			}
		}
	}
	
	/**
	 * The status name tells receivers which step failed; the filename and playlist id extras are
	 * added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent upIntent = new Intent( );
		upIntent.setAction( BROADCAST_ERROR );
		upIntent.addCategory( Intent.CATEGORY_DEFAULT );
		upIntent.putExtra( EXTRA_STATUS, status.name( ) );
		if( filename!=null )
			upIntent.putExtra( EXTRA_FILENAME, filename );
		if( playlistId!=null )
			upIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( upIntent );
	}
	
}
