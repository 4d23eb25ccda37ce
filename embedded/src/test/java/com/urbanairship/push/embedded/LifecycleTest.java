/*
 * Checks the connection lifecycle against a StandIn server: BoxOffice refusals and outages, when
 * lookups are reused, capped holding patterns, keepalive and stale connections, reconnecting after
 * network loss, and stopping. Several tests shorten Config.Helium values, which StandInTest puts
 * back after each test.
 */
package com.urbanairship.push.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Jobs 2, 5, 6 and 7: BoxOffice failures, lookup cache, holding pattern, keepalive, reconnect, stop. */
public class LifecycleTest extends StandInTest {

    @Test
    public void forbiddenFirstRunStopsWithoutRetry() throws Exception {
        // StandIn answers /firstrun for an unknown key with 403, so the connection must end with
        // no APID saved and no /lookup made.
        takeOff("unknown-app-key");
        PushManager.shared().enablePush();
        manager.connection.join(5000);
        assertFalse(manager.connection.isAlive());
        assertNull(prefs.getPushId());
        assertEquals(0, standIn.lookups.get());
    }

    @Test
    public void refusedLookupStopsWithoutRetry() throws Exception {
        // An APID and secret StandIn never issued get 401 on /lookup, a fatal refusal: exactly one
        // lookup, then the thread ends.
        prefs.setPushId("unknown-apid");
        prefs.setPushSecret("wrong");
        PushManager.shared().enablePush();
        manager.connection.join(5000);
        assertFalse(manager.connection.isAlive());
        assertEquals(1, standIn.lookups.get());
    }

    @Test
    public void unreachableBoxOfficeIsRetriedWithDoublingWait() throws Exception {
        // Port 1 on localhost is expected to refuse connections, giving plain BoxOfficeExceptions;
        // starting at 1, reaching 16 takes at least four doublings (1, 2, 4, 8, 16).
        Config.BoxOffice.url = "http://localhost:1";
        HeliumConnection connection = new HeliumConnection(manager, new BoxOfficeClient(manager));
        connection.setRetryInterval(1);
        connection.start();
        waitFor(() -> connection.getRetryInterval() >= 16);
        connection.abort();
        connection.join(5000);
        assertFalse(connection.isAlive());
    }

    @Test
    public void lookupIsReusedWhileFreshWithFewFailures() throws Exception {
        BoxOfficeClient boxOffice = new BoxOfficeClient(manager);
        // The first call does a first run plus one /lookup. Two failures keep the cache, a third
        // forces lookup 2, and a TTL of 0 with a 5 ms pause makes the cache stale for lookup 3.
        String server = boxOffice.lookup();
        assertNotNull(server);
        boxOffice.incrementFailureCount();
        boxOffice.incrementFailureCount();
        assertEquals(server, boxOffice.lookup());
        assertEquals(1, standIn.lookups.get());
        boxOffice.incrementFailureCount();
        boxOffice.lookup();
        assertEquals(2, standIn.lookups.get());
        Config.Helium.heliumCacheTTL = 0;
        Thread.sleep(5);
        boxOffice.lookup();
        assertEquals(3, standIn.lookups.get());
    }

    @Test
    public void holdingPatternIsCappedAndSkipsLookups() throws Exception {
        // Asks for far more than the cap; the second lookup must return null without posting, and
        // the end must not pass the capped time.
        standIn.holdSeconds = 1000 * Config.BoxOffice.MAX_HOLDING_PATTERN;
        BoxOfficeClient boxOffice = new BoxOfficeClient(manager);
        assertNull(boxOffice.lookup());
        assertNull(boxOffice.lookup());
        assertEquals(1, standIn.lookups.get());
        assertTrue(manager.isInHoldingPattern());
        assertTrue(manager.holdingPatternEnd <= System.currentTimeMillis() + Config.BoxOffice.MAX_HOLDING_PATTERN * 1000);
    }

    @Test
    public void keepalivesKeepTheSocketAndAStaleOneIsReplaced() throws Exception {
        // The heartbeat fires every 400 ms while StandIn sends keepalives every 100 ms, so in 1.5
        // s no reconnect may happen. Raising StandIn's interval to a minute silences the sockets,
        // and each silent connection is expected to be replaced, shown by registrations reaching
        // 4.
        Config.Helium.max_keepalive_interval = 400;
        PushManager.shared().enablePush();
        await(1);
        // Shortens the connection's retry interval so the replacements come quickly enough for
        // waitFor.
        manager.connection.setRetryInterval(10);
        Thread.sleep(1500);
        assertEquals(1, standIn.registrations.get());
        standIn.keepaliveMillis = 60000;
        // Three drops in a row: each registration reply resets the failure count, so no new lookup.
        waitFor(() -> standIn.registrations.get() == 4);
        assertEquals(1, standIn.lookups.get());
    }

    @Test
    public void heartbeatReconnectsOnceNetworkIsBackAndHoldIsOver() throws Exception {
        Config.Helium.max_keepalive_interval = 300;
        PushManager.shared().enablePush();
        await(1);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        // With no active network and no keepalives the connection is expected to end, and the
        // heartbeat may not start another.
        shadow.setActiveNetworkInfo(null);
        standIn.keepaliveMillis = 60000;
        manager.connection.join(5000);
        assertFalse(manager.connection.isAlive());

        // A direct lookup with TTL 0 posts again and gets a 1 s holding pattern. After the network
        // returns, 600 ms is still inside the hold, so no new registration; once the hold ends the
        // heartbeat reconnects.
        standIn.holdSeconds = 1;
        Config.Helium.heliumCacheTTL = 0;
        assertNull(manager.boxOffice.lookup());
        standIn.holdSeconds = 0;
        shadow.setActiveNetworkInfo(network);
        Thread.sleep(600);
        assertEquals(1, standIn.registrations.get());
        waitFor(() -> standIn.registrations.get() == 2);
    }

    @Test
    public void stopServiceEndsTheConnectionWithoutRetry() throws Exception {
        Config.Helium.max_keepalive_interval = 300;
        PushManager.shared().enablePush();
        await(1);
        // stopService aborts the connection but the heartbeat keeps firing every 300 ms; for a
        // full second it must neither replace the stopped connection nor register again.
        PushManager.stopService();
        HeliumConnection stopped = manager.connection;
        stopped.join(5000);
        assertFalse(stopped.isAlive());
        Thread.sleep(1000);
        assertSame(stopped, manager.connection);
        assertEquals(1, standIn.registrations.get());
    }
}
