/*
 * Runnable that shows the track info dialog for an item with no tags available. It removes the
 * getting-info dialog and any pending lookup, fills the activity's track fields from the item's
 * title and description with the tag fields blank, and shows DLG_TRACK_INFO.
 */
package com.zaldenex.freemusic2018tiuk;

final class Audio439150TrackInfoFallback implements Runnable {
    final Audio439150 activity;
    final AudioItem item;

    Audio439150TrackInfoFallback(Audio439150 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio439150.DLG_GETTING_INFO);
        Audio439150.clearPendingTrackInfo(this.activity);
        Audio439150.removeTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        // Only title and description come from the item; all other track fields become empty
        // strings, never null.
        this.activity.trackInfoDescription = this.item.description;
        Audio439150.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio439150.DLG_TRACK_INFO);
    }
}
