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
    public final void onResult(final TrackMetadata2 trackMetadata2) {
        Audio439096.showTrackInfo(this.audio, this.item, trackMetadata2);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 record the message. Every other code is ignored.
        switch (n) {
            default: break;
            case -3:
            case -1: {
                this.audio.lastFetchError = s;
            }
        }
    }
}
