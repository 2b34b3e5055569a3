/*
 * Fills the activity's track info fields from a TrackMetadata result and then shows dialog 2. The
 * title and description always come from the item. Artist, album and year come from the metadata,
 * and the shoutcast field is always cleared.
 */
package com.zaldenex.freemusic2018tiuk;

final class Audio439152TrackTagsCallback implements TrackInfoCallback {
    final Audio439152 outer;
    final AudioItem item;

    Audio439152TrackTagsCallback(Audio439152 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackDetails) {
        this.outer.removeDialog(3);
        Audio439152.clearPendingTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result is treated like the fallback path: empty strings, not null, go into the
        // three metadata fields.
        if (trackDetails != null) {
            this.outer.trackInfoArtist = trackDetails.artist;
            this.outer.trackInfoAlbum = trackDetails.album;
            this.outer.trackInfoYear = trackDetails.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio439152.resetTrackInfoScroll(this.outer);
        // showingTrackInfo is set before removeTrackInfoDialog and before dialog 2 is shown.
        this.outer.showingTrackInfo = true;
        Audio439152.removeTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
