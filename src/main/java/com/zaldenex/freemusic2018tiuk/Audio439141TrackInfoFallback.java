/*
 * Runnable that opens the track info dialog for an item when no tags are available. It drops
 * dialog 3 and any pending lookup, then fills the activity's track fields from the item alone
 * before showing dialog 2.
 */
package com.zaldenex.freemusic2018tiuk;

final class Audio439141TrackInfoFallback implements Runnable {
    final Audio439141 activity;
    final AudioItem item;

    Audio439141TrackInfoFallback(Audio439141 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio439141.clearPendingTrackInfo(this.activity);
        Audio439141.removeTrackInfoDialog(this.activity);
        // Only title and description come from the item; artist, album, year and shoutcast are set
        // to empty strings, never null.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio439141.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
