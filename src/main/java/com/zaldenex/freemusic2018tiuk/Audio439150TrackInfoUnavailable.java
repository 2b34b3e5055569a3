package com.zaldenex.freemusic2018tiuk;

import android.widget.Toast;

final class Audio439150TrackInfoUnavailable implements Runnable {
    final Audio439150 activity;

    Audio439150TrackInfoUnavailable(Audio439150 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast saying that track info is
        // unavailable.
        this.activity.removeDialog(Audio439150.DLG_GETTING_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
