/*
 * Asks ConnectivityManager, through UAirship's application context, for the active network on each
 * call, so UAirship.takeOff must have run; no active network counts as not connected, with type
 * name "none".
 */
package com.urbanairship.push.embedded;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.urbanairship.UAirship;

/**
 * The state of the active network, as ConnectivityManager reports it.
 */
public class Network {

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) UAirship.shared().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static String typeName() {
        NetworkInfo info = activeNetwork();
        return info == null ? "none" : info.getTypeName();
    }
}
