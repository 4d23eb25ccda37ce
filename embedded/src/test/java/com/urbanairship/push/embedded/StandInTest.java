/*
 * Base for the Robolectric tests: before each test it starts a StandIn server knowing two app
 * keys, points Config.BoxOffice.url at it, calls UAirship.takeOff and registers a receiver for
 * both PushManager actions; after each test it stops the connection and heartbeat and restores
 * shared state. Tests poll with a time limit through await and waitFor.
 */
package com.urbanairship.push.embedded;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/** Starts the stand-in servers and the app as takeOff does, and collects the app's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    static final String APP_KEY = "app-key";
    static final String OTHER_APP_KEY = "other-app-key";

    StandIn standIn;
    Context context = RuntimeEnvironment.getApplication();
    List<Intent> received = new ArrayList<>();
    PushPreferences prefs = PushManager.shared().getPreferences();
    EmbeddedPushManager manager = EmbeddedPushManager.shared();

    @Before
    public void startStandIn() throws Exception {
        // APP_KEY is bound to this app's package and OTHER_APP_KEY to a different one, so a relier
        // registered with OTHER_APP_KEY is invalid.
        standIn = new StandIn(APP_KEY + "=" + context.getPackageName(), OTHER_APP_KEY + "=com.example.other");
        // Keepalives every 100 ms keep a connection busy between heartbeat ticks.
        standIn.keepaliveMillis = 100;
        Config.BoxOffice.url = standIn.boxOfficeUrl();
        takeOff(APP_KEY);
        IntentFilter filter = new IntentFilter(PushManager.ACTION_PUSH_RECEIVED);
        filter.addAction(PushManager.ACTION_REGISTRATION_FINISHED);
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stop() throws Exception {
        // stopService comes first so the heartbeat cannot start a new connection, and closing
        // StandIn ends open sockets so the join can finish. The singleton manager and the static
        // Config fields outlive a test, so their values are put back.
        PushManager.stopService();
        manager.stopHeartBeat();
        standIn.close();
        if (manager.connection != null) {
            manager.connection.join(5000);
        }
        manager.boxOffice = null;
        manager.holdingPatternEnd = 0;
        Config.Helium.max_keepalive_interval = 1000 * 60 * 5;
        Config.Helium.heliumCacheTTL = Config.Helium.MAX_HELIUM_CACHE_TTL_MS;
    }

    void takeOff(String appKey) {
        UAirship.takeOff(context, new AirshipConfigOptions(appKey));
    }

    /** Waits until the app has received this many broadcasts. */
    List<Intent> await(int count) throws InterruptedException {
        waitFor(() -> {
            // Robolectric does not run the main looper on its own; idling it delivers queued
            // broadcasts to the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            return received.size() >= count;
        });
        return received;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks 20 ms apart, about 10 s, before failing.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out");
    }

    static boolean logged(String message) {
        // ShadowLog keeps the messages sent to android.util.Log; the match is on the exact text.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }
}
