/*
 * Answers whether the active network is connected, using a context stored once by init.
 */
package com.pelbenor.siddiqalminshawi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. AudioCacheService hands it the application context.
 */
public final class ConnectivityUtil {
    private static Context context;

    static void init(Context aContext) {
        // Keeping the application context rather than the caller's context keeps no activity alive
        // in this static field.
        context = aContext.getApplicationContext();
    }

    public static boolean isAvailable() {
        // Before init has run, this reports no network instead of failing.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
