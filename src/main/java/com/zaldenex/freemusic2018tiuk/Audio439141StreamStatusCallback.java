package com.zaldenex.freemusic2018tiuk;

final class Audio439141StreamStatusCallback implements FetchMetadataTask.ItemCallback {
    final Audio439141 activity;
    final AudioItem item;

    Audio439141StreamStatusCallback(Audio439141 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus metadata) {
        Audio439141.showTrackInfo(this.activity, this.item, metadata);
    }

    /**
     * Only ERROR_PARSE and ERROR_NO_STATUS record the failing url in lastBadStatusUrl. Every other
     * code is ignored and leaves it unchanged.
     */
    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case FetchMetadataTask.ERROR_PARSE:
            case FetchMetadataTask.ERROR_NO_STATUS:
                this.activity.lastBadStatusUrl = url;
                break;
        }
    }
}
