/*
 * Shows the track info dialog with only the item's title and description, setting artist, album,
 * year and shoutcast to empty strings, after removing the waiting dialog and the pending track
 * info request.
 */
package com.zaldenex.freemusic2018tiuk;

final class Audio439153TrackInfoFallback implements Runnable
{
	final Audio439153		audio;
	final AudioItem		item;
	
	Audio439153TrackInfoFallback( Audio439153 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run( )
	{
		audio.removeDialog( Audio439153.DIALOG_WAITING_FOR_TRACK_INFO );
		Audio439153.clearPendingTrackInfo( audio );
		// Removing the dialog makes the following showDialog build it anew from these fields
		// instead of reusing the cached one.
		Audio439153.removeTrackInfoDialog( audio );
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio439153.resetTrackInfoScroll( audio );
		audio.showingTrackInfo = true;
		audio.showDialog( Audio439153.DIALOG_TRACK_INFO );
	}
}
