/*
 * Runnable for a failed track-info lookup on an Audio439152 activity, whose toast uses the
 * activity held in outer as its Context.
 */
package com.zaldenex.freemusic2018tiuk;

import android.widget.Toast;

final class Audio439152TrackInfoUnavailable implements Runnable {
    final Audio439152 outer;

    Audio439152TrackInfoUnavailable(Audio439152 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3, then shows a toast.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
