package com.quavelio.souqy;

import android.content.Context;

/**
 * Player preferences of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
