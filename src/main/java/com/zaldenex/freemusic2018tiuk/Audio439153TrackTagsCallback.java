/*
 * Receives tag metadata for one item and shows it in the track info dialog. The title and
 * description always come from the item, and artist, album and year come from the metadata. The
 * shoutcast field is always cleared.
 */
package com.zaldenex.freemusic2018tiuk;

final class Audio439153TrackTagsCallback implements TrackInfoCallback
{
	final Audio439153		audio;
	final AudioItem		item;
	
	Audio439153TrackTagsCallback( Audio439153 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	// Fills in the track info fields from the retrieved metadata and shows the track info dialog
	@Override
	public final void onTrackInfo( TrackMetadata metadata )
	{
		audio.removeDialog( Audio439153.DIALOG_WAITING_FOR_TRACK_INFO );
		Audio439153.clearPendingTrackInfo( audio );
		audio.infoTitle = item.title;
		// A null result still opens the dialog, with empty strings so no values from an earlier
		// track remain.
		if( metadata!=null )
		{
			audio.infoArtist = metadata.artist;
			audio.infoAlbum = metadata.album;
			audio.infoYear = metadata.year;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio439153.resetTrackInfoScroll( audio );
		audio.showingTrackInfo = true;
		// Removing the dialog right before showDialog makes the activity rebuild it with the new
		// fields instead of reusing a cached one.
		Audio439153.removeTrackInfoDialog( audio );
		audio.showDialog( Audio439153.DIALOG_TRACK_INFO );
	}
}
