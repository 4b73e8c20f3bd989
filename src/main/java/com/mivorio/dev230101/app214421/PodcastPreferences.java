/*
 * Looks up which PlayerType the user saved in the app's private shared preferences and hands back
 * the matching constant.
 */
package com.mivorio.dev230101.app214421;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saved playback preferences.
 */
final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.dev230101.app214421.PodcastPreferences";
    private static final String PLAYER_TYPE_KEY = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    // The saved player type; STREAM when none, or an unknown name, is saved.
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(PLAYER_TYPE_KEY, null);
        if (name != null) {
            // Names are compared one by one rather than passed to valueOf, so a name saved by
            // another build that no longer exists falls through to STREAM instead of throwing.
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}
