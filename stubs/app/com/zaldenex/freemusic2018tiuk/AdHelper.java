package com.zaldenex.freemusic2018tiuk;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: the screens call it where an ad would load
 * into their contentAdLayout, and it shows nothing.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void resume() {
    }
}
