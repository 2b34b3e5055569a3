package com.zaldenex.freemusic2018tiuk;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable on the main thread every half second between start and stop. */
final class BlinkTimer {
    private static final long BEAT_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, BEAT_MILLIS);
            }
        };
    }

    /** A start while running keeps the beat going as it is. */
    void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
