/*
 * Routes the outcome of a stream-status fetch for one item back to its Audio439096 activity: a
 * status goes to showTrackInfo, and a parse or no-status error stores the url.
 */
package com.zaldenex.freemusic2018tiuk;

final class Audio439096StreamStatusCallback implements FetchMetadataTask.ItemCallback
{
    final Audio439096 audio;
    final AudioItem item;
    
    Audio439096StreamStatusCallback(final Audio439096 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamStatus status) {
        Audio439096.showTrackInfo(this.audio, this.item, status);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only ERROR_PARSE and ERROR_NO_STATUS record the url. Every other code is ignored.
        switch (code) {
            // Default coming first changes nothing; the two codes below still jump straight to the
            // assignment.
            default: break;
            case FetchMetadataTask.ERROR_PARSE:
            case FetchMetadataTask.ERROR_NO_STATUS: {
                this.audio.lastBadStatusUrl = url;
            }
        }
    }
}
