package com.cyrevik.Al_Shatri;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the active network. The application context is handed over once by
 * AudioCacheService; until then nothing counts as online.
 */
public final class ConnectionUtils {

    private static Context context;

    public static void setContext(Context context) {
        ConnectionUtils.context = context.getApplicationContext();
    }

    public static boolean isOnline() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isDownloadAllowed() {
        return isOnline();
    }
}
