/*
 * Runnable for a failed track-info lookup on an Audio439096 activity, which tells the user through
 * a long toast built from the unable_to_get_track_info string resource.
 */
package com.zaldenex.freemusic2018tiuk;

import android.widget.Toast;

final class Audio439096TrackInfoUnavailable implements Runnable
{
    final Audio439096 audio;
    
    Audio439096TrackInfoUnavailable(final Audio439096 audio) {
        super();
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
