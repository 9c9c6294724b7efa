/*
 * Asks the system connectivity service for the active network on each call; nothing is cached.
 */
package com.siemens.configapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.siemens.configapp.MyApplication;

/**
 * The app is offline while the phone has no network connection.
 */
public class OfflineMode {

    public static boolean isActive() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = (cm != null) ? cm.getActiveNetworkInfo() : null;
        // A network still connecting counts as online; a missing service or network counts as
        // offline.
        return activeNetwork == null || !activeNetwork.isConnectedOrConnecting();
    }
}
