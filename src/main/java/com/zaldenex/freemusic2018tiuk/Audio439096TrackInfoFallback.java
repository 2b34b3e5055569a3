/*
 * Shows the track-info dialog using only what the AudioItem itself holds: title and uri are
 * copied, while artist, album, genre and comment are set to empty strings. Dialog 3, any pending
 * lookup and the track-info dialog are cleared first. Then the shared fields on the Audio439096
 * instance are filled and the scroll is reset. Dialog 2 is shown last, after all the values are in
 * place.
 */
package com.zaldenex.freemusic2018tiuk;

final class Audio439096TrackInfoFallback implements Runnable
{
    final Audio439096 audio;
    final AudioItem item;
    
    Audio439096TrackInfoFallback(final Audio439096 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio439096.clearPendingTrackInfo(this.audio);
        Audio439096.removeTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoComment = "";
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoUrl = this.item.uri;
        Audio439096.resetTrackInfoScroll(this.audio);
        this.audio.showTrackInfo = true;
        this.audio.showDialog(2);
    }
}
