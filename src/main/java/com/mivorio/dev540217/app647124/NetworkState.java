package com.mivorio.dev540217.app647124;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity: whether a network is up, and whether it is one that
 * downloads may run on by themselves (not metered). AudioCacheService gives it the context in
 * onCreate; before that it knows of no network.
 */
public final class NetworkState {

    private static Context context;

    private NetworkState() {
    }

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /** True when the active network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager manager = connectivity();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True when the active network is connected and not metered, so queued downloads may run. */
    public static boolean isDownloadAllowed() {
        return isAvailable() && !connectivity().isActiveNetworkMetered();
    }
}
