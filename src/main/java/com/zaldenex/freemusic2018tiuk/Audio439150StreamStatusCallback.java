package com.zaldenex.freemusic2018tiuk;

final class Audio439150StreamStatusCallback implements FetchMetadataTask.ItemCallback {
    final Audio439150 activity;
    final AudioItem item;

    Audio439150StreamStatusCallback(Audio439150 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 metadata) {
        Audio439150.showTrackInfo(this.activity, this.item, metadata);
    }

    /**
     * Only types -3 and -1 record the failing url in lastBadHtml. Every other type is ignored and
     * leaves it unchanged.
     */
    @Override
    public final void onError(String url, int type) {
        switch (type) {
            case -3:
            case -1:
                this.activity.lastBadHtml = url;
                break;
        }
    }
}
