package com.zaldenex.freemusic2018tiuk;

final class Audio439153StreamStatusCallback implements FetchMetadataTask.ItemCallback
{
	final Audio439153		audio;
	final AudioItem		item;
	
	Audio439153StreamStatusCallback( Audio439153 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult( TrackMetadata2 metadata )
	{
		// Hands the metadata straight on to the activity.
		Audio439153.showTrackInfo( audio, item, metadata );
	}

	@Override
	public final void onError( String lastBadHtml, int callbackStatus )
	{
		switch( callbackStatus )
		{
			// Only callback statuses -3 and -1 keep the HTML. Every other status is ignored.
			case -3:
			case -1:
				audio.lastBadHtml = lastBadHtml;
				break;
		}
	}
}
