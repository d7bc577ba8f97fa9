package com.cyrevik.Al_Shatri;

import android.content.Context;

/**
 * Player settings of the app.
 */
public class PodcastPreferences {

    /**
     * The app offers one player type, so this is always STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
