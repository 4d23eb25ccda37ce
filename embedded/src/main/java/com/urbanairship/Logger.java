/*
 * Sends each message unchanged to android.util.Log at the level the method is named for, always
 * under the tag UALib, so filtering the log by that tag shows everything logged through this
 * class.
 */
package com.urbanairship;

import android.util.Log;

/**
 * Writes the library's messages to the Android log under one tag.
 */
public class Logger {
    private static final String TAG = "UALib";

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
