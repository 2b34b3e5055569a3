/*
 * Shows dialog 2 for an AudioItem using only the item's own title and description, with artist,
 * album, year and shoutcast set to empty strings. It first removes dialog 3 and calls
 * clearPendingTrackInfo.
 */
package com.zaldenex.freemusic2018tiuk;

final class Audio439152TrackInfoFallback implements Runnable {
    final Audio439152 outer;
    final AudioItem item;

    Audio439152TrackInfoFallback(Audio439152 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio439152.clearPendingTrackInfo(this.outer);
        // Here the old info dialog is removed before the fields are filled and before
        // showingTrackInfo is set.
        Audio439152.removeTrackInfoDialog(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Empty strings, not null, are stored for the fields this path has no data for.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio439152.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
