/*
 * Runnable for a failed track-info lookup on an Audio439153 activity, whose failure toast uses the
 * activity as its Context and lasts LENGTH_LONG.
 */
package com.zaldenex.freemusic2018tiuk;

import android.widget.Toast;

final class Audio439153TrackInfoUnavailable implements Runnable
{
	final Audio439153		audio;
	
	Audio439153TrackInfoUnavailable( Audio439153 audio )
	{
		this.audio = audio;
	}
	
	@Override
	public final void run( )
	{
		// Dialog 3 is closed before the failure toast is shown.
		audio.removeDialog( Audio439153.DIALOG_WAITING_FOR_TRACK_INFO );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show( );
	}
}
