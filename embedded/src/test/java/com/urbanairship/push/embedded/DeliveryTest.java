/*
 * Enables push through PushManager against a StandIn server and checks, through the broadcasts
 * StandInTest collects, the registration result and which pushes reach the application.
 */
package com.urbanairship.push.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.urbanairship.push.PushManager;

import org.junit.Test;

import java.util.List;

/** Jobs 1 to 4: start, first run and lookup, registration and push delivery, against the stand-in. */
public class DeliveryTest extends StandInTest {

    @Test
    public void startRegistersAndDeliversEachPushOnce() throws Exception {
        PushManager.shared().enablePush();
        // The first broadcast is the registration result, sent after exactly one lookup.
        Intent registration = await(1).get(0);
        assertEquals(PushManager.ACTION_REGISTRATION_FINISHED, registration.getAction());
        assertTrue(registration.getBooleanExtra(PushManager.EXTRA_REGISTRATION_VALID, false));
        String apid = prefs.getPushId();
        assertEquals(apid, registration.getStringExtra(PushManager.EXTRA_APID));
        assertEquals(1, standIn.lookups.get());

        assertTrue(standIn.push(apid, "first", "1"));
        // Message id 1 is sent twice; await(3) and the indexes expect only its first copy, then
        // message 2, after the registration.
        standIn.push(apid, "repeat", "1");
        standIn.push(apid, "second", "2");
        List<Intent> pushes = await(3);
        assertEquals(PushManager.ACTION_PUSH_RECEIVED, pushes.get(1).getAction());
        assertEquals("first", pushes.get(1).getStringExtra(PushManager.EXTRA_ALERT));
        assertEquals("1", pushes.get(1).getStringExtra(PushManager.EXTRA_PUSH_ID));
        assertEquals("second", pushes.get(2).getStringExtra(PushManager.EXTRA_ALERT));
    }

    @Test
    public void pushWhileDisabledIsNotDeliveredButMarkedSeen() throws Exception {
        PushManager.shared().enablePush();
        await(1);
        prefs.setPushEnabled(false);
        standIn.push(prefs.getPushId(), "off", "1");
        // Waiting for this log line makes sure message 1 was handled while push was off; after
        // re-enabling, the resent id 1 must stay undelivered, so the second broadcast is message
        // 2.
        waitFor(() -> logged("Message 1 received."));
        prefs.setPushEnabled(true);
        standIn.push(prefs.getPushId(), "resent", "1");
        standIn.push(prefs.getPushId(), "on", "2");
        assertEquals("on", await(2).get(1).getStringExtra(PushManager.EXTRA_ALERT));
    }

    @Test
    public void invalidRelierReportsFailureAndStops() throws Exception {
        // StandIn binds OTHER_APP_KEY to another package, so the relier is reported invalid; the
        // connection thread is then expected to end within five seconds.
        takeOff(OTHER_APP_KEY);
        PushManager.shared().enablePush();
        Intent registration = await(1).get(0);
        assertFalse(registration.getBooleanExtra(PushManager.EXTRA_REGISTRATION_VALID, true));
        manager.connection.join(5000);
        assertFalse(manager.connection.isAlive());
    }
}
