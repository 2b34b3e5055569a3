/*
 * Receives the result of a track tag lookup and shows it in the DLG_TRACK_INFO dialog. It closes
 * DLG_GETTING_INFO and clears the pending lookup, copies title and description from the item and
 * artist, album and year from the tags, then reopens the track info dialog.
 */
package com.zaldenex.freemusic2018tiuk;

final class Audio439150TrackTagsCallback implements TrackInfoCallback {
    final Audio439150 activity;
    final AudioItem item;

    Audio439150TrackTagsCallback(Audio439150 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // Dialog 3 is removed and clearPendingTrackInfo runs before any field is written, so the values
        // set below are the ones bound to dialog 2.
        this.activity.removeDialog(Audio439150.DLG_GETTING_INFO);
        Audio439150.clearPendingTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the track info dialog, with the three tag fields set to empty
        // strings rather than null.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is cleared on both paths, so a value left from an earlier stream lookup does
        // not show on this dialog.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio439150.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio439150.removeTrackInfoDialog(this.activity);
        this.activity.showDialog(Audio439150.DLG_TRACK_INFO);
    }
}
