package com.zaldenex.freemusic2018tiuk;

/**
 * Track info callback bound to one item. Results go to the activity's showTrackInfo.
 */
final class Audio439152StreamStatusCallback implements FetchMetadataTask.ItemCallback {
    final Audio439152 outer;
    final AudioItem item;

    Audio439152StreamStatusCallback(Audio439152 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 result) {
        Audio439152.showTrackInfo(this.outer, this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the html in lastBadHtml. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
            default:
        }
    }
}
