/*
 * Keeps one process-wide instance that takeOff builds, replacing any earlier one. Until takeOff
 * has run, shared returns null and getPackageName throws NullPointerException, so every caller of
 * either needs takeOff to come first.
 */
package com.urbanairship;

import android.content.Context;

/**
 * The library's entry point. The application calls takeOff once, before any other call.
 */
public class UAirship {
    private static UAirship sharedAirship;

    private Context applicationContext;
    private AirshipConfigOptions airshipConfigOptions;

    private UAirship(Context applicationContext, AirshipConfigOptions options) {
        this.applicationContext = applicationContext;
        this.airshipConfigOptions = options;
    }

    public static void takeOff(Context context, AirshipConfigOptions options) {
        // Only the application context is kept, so the singleton does not hold on to the Activity
        // or other short-lived context it was handed.
        sharedAirship = new UAirship(context.getApplicationContext(), options);
    }

    public static UAirship shared() {
        return sharedAirship;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return airshipConfigOptions;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public static String getPackageName() {
        return sharedAirship.applicationContext.getPackageName();
    }
}
