package com.zaldenex.freemusic2018tiuk;

import android.widget.Toast;

final class Audio439141TrackInfoUnavailable implements Runnable {
    final Audio439141 activity;

    Audio439141TrackInfoUnavailable(Audio439141 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast saying that track info is
        // unavailable.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
