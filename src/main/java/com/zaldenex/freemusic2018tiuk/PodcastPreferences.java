/*
 * Reads the chosen PlayerType, stored in default shared preferences as its constant's index; an
 * unset value gives the first constant.
 */
package com.zaldenex.freemusic2018tiuk;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.values()[PreferenceManager.getDefaultSharedPreferences(context).getInt("player_type", 0)];
    }
}
