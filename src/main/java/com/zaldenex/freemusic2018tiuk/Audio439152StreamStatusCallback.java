/*
 * Handles the result of a FetchMetadataTask for one AudioItem. A StreamStatus is passed, with the
 * item, to Audio439152.showTrackInfo, while an error only records its url on the activity for the
 * two codes listed in onError.
 */
package com.zaldenex.freemusic2018tiuk;

final class Audio439152StreamStatusCallback implements FetchMetadataTask.ItemCallback {
    final Audio439152 outer;
    final AudioItem item;

    Audio439152StreamStatusCallback(Audio439152 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result) {
        Audio439152.showTrackInfo(this.outer, this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_PARSE and ERROR_NO_STATUS keep the url in lastBadStatusUrl. Every other code
        // is ignored.
        switch (code) {
            case FetchMetadataTask.ERROR_PARSE:
            case FetchMetadataTask.ERROR_NO_STATUS:
                this.outer.lastBadStatusUrl = url;
            default:
        }
    }
}
