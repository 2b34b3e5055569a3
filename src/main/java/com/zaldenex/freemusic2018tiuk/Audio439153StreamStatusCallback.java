/*
 * Receives a stream metadata fetch result for one item and passes it to Audio439153.showTrackInfo,
 * or, on a parse or no-status error, records the url on the activity as its last bad status url.
 */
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
	public final void onResult( StreamStatus metadata )
	{
		Audio439153.showTrackInfo( audio, item, metadata );
	}

	@Override
	public final void onError( String url, int code )
	{
		switch( code )
		{
			// Only ERROR_PARSE and ERROR_NO_STATUS keep the url. Every other code is ignored.
			case FetchMetadataTask.ERROR_PARSE:
			case FetchMetadataTask.ERROR_NO_STATUS:
				audio.lastBadStatusUrl = url;
				break;
		}
	}
}
