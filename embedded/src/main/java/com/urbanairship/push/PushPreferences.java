/*
 * Reads and writes a private SharedPreferences file through UAirship's application context on
 * every call, so UAirship.takeOff must come first; the class keeps no fields of its own. Push is
 * off by default, and a null APID is what BoxOfficeClient takes as a first run.
 */
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.UAirship;

/**
 * Push settings and the APID and secret from BoxOffice's first run, kept in SharedPreferences.
 */
public class PushPreferences {
    private static final String FILE = "com.urbanairship.push";
    private static final String PUSH_ENABLED = "push_enabled";
    private static final String APID = "apid";
    private static final String SECRET = "secret";

    private SharedPreferences preferences() {
        return UAirship.shared().getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean isPushEnabled() {
        return preferences().getBoolean(PUSH_ENABLED, false);
    }

    public void setPushEnabled(boolean enabled) {
        // commit writes synchronously, so the value is stored by the time the setter returns.
        preferences().edit().putBoolean(PUSH_ENABLED, enabled).commit();
    }

    public String getPushId() {
        return preferences().getString(APID, null);
    }

    public void setPushId(String apid) {
        preferences().edit().putString(APID, apid).commit();
    }

    public String getPushSecret() {
        return preferences().getString(SECRET, null);
    }

    public void setPushSecret(String secret) {
        preferences().edit().putString(SECRET, secret).commit();
    }
}
