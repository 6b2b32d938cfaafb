/*
 * Reports the player type; the context argument is ignored and the answer is fixed.
 */
package com.mivorio.dev130378.app295281;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public class PodcastPreferences {

    /**
     * @return The player type; tracks are always streamed.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
