package com.urbanairship.push;

import com.urbanairship.push.embedded.EmbeddedPushManager;

/**
 * The application's handle on push. Pushes and registration results reach the application as
 * broadcasts to its own package, with the actions and extras named here.
 */
public class PushManager {
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
    public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_PUSH_ID = "com.urbanairship.push.PUSH_ID";
    public static final String EXTRA_APID = "com.urbanairship.push.APID";
    public static final String EXTRA_REGISTRATION_VALID = "com.urbanairship.push.REGISTRATION_VALID";

    private static final PushManager instance = new PushManager();

    private PushPreferences preferences = new PushPreferences();

    public static PushManager shared() {
        return instance;
    }

    public PushPreferences getPreferences() {
        return preferences;
    }

    public void enablePush() {
        preferences.setPushEnabled(true);
        EmbeddedPushManager.shared().start();
    }

    /**
     * Aborts the connection. The heartbeat keeps running until stopHeartBeat() is called, but
     * starts no new connection.
     */
    public static void stopService() {
        EmbeddedPushManager.shared().stop();
    }
}
