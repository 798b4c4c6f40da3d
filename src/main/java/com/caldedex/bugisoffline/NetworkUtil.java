/*
 * Reports whether the device has a connected network, reaching the connectivity service through
 * the current application so callers need no Context.
 */
package com.caldedex.bugisoffline;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {

    private NetworkUtil() {
    }

    /** True while the platform reports a connected network. */
    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
