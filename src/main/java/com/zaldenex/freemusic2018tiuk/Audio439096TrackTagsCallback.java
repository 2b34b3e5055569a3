/*
 * Receives TrackMetadata for an AudioItem and fills the Audio439096 track-info fields before
 * showing dialog 2. Title and uri always come from the item, and comment is always blank. Artist,
 * album and genre come from the metadata, or are blank when it is null. Dialog 3 and the pending
 * lookup are cleared first, while the track-info dialog is removed only after the fields are set.
 */
package com.zaldenex.freemusic2018tiuk;

final class Audio439096TrackTagsCallback implements TrackInfoCallback
{
    final Audio439096 audio;
    final AudioItem item;
    
    Audio439096TrackTagsCallback(final Audio439096 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        Audio439096.clearPendingTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoGenre = trackMetadata.genre;
        }
        else {
            this.audio.trackInfoGenre = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoArtist = "";
        }
        this.audio.trackInfoComment = "";
        this.audio.trackInfoUrl = this.item.uri;
        Audio439096.resetTrackInfoScroll(this.audio);
        this.audio.showTrackInfo = true;
        Audio439096.removeTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
