/*
 * Keeps one process-wide push controller: start creates the BoxOfficeClient once, a daemon Timer
 * that calls heartBeat, and a HeliumConnection thread given this manager and that client. The
 * stopped flag, shared under this object's lock by start, stop and heartBeat, decides whether the
 * heartbeat may replace a dead connection; stop aborts only the connection, and the timer keeps
 * firing until stopHeartBeat. deliverPush and sendRegistrationResponse turn results into
 * broadcasts limited to the application's own package.
 */
package com.urbanairship.push.embedded;

import android.content.Intent;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.proto.Messages;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Owns the BoxOffice client, the Helium connection thread and the heartbeat that watches it.
 */
public class EmbeddedPushManager {
    private static final EmbeddedPushManager instance = new EmbeddedPushManager();

    BoxOfficeClient boxOffice;
    HeliumConnection connection;
    private Timer heartBeat;
    /**
     * Starts true and only start clears it; while it is set the heartbeat leaves a dead connection
     * alone.
     */
    private boolean stopped = true;
    /** End of the holding pattern that BoxOffice set, in milliseconds. */
    volatile long holdingPatternEnd;

    public static EmbeddedPushManager shared() {
        return instance;
    }

    /**
     * Starts the heartbeat and a connection, unless one is already running.
     */
    public synchronized void start() {
        if (boxOffice == null) {
            boxOffice = new BoxOfficeClient(this);
        }
        if (heartBeat == null) {
            // A daemon thread, so the timer alone does not keep the process alive. The first tick
            // and the period both use Config.Helium.max_keepalive_interval as read now; a later
            // change does not affect a running timer.
            heartBeat = new Timer("HeliumHeartBeat", true);
            heartBeat.schedule(new TimerTask() {
                public void run() {
                    heartBeat();
                }
            }, Config.Helium.max_keepalive_interval, Config.Helium.max_keepalive_interval);
        }
        // A stopped manager gets a new connection even if the old thread is still alive, since
        // stop only asked it to abort.
        if (stopped || connection == null || !connection.isAlive()) {
            startConnection();
        }
        stopped = false;
    }

    /**
     * Aborts the connection. The heartbeat starts no new one until start() is called again.
     */
    public synchronized void stop() {
        stopped = true;
        if (connection != null) {
            connection.abort();
        }
    }

    public synchronized void stopHeartBeat() {
        if (heartBeat != null) {
            heartBeat.cancel();
            heartBeat = null;
        }
    }

    private synchronized void heartBeat() {
        // Runs on the timer thread. A live connection is handed to resetStaleConnection; a dead
        // one is replaced only when not stopped, the network is connected and no holding pattern
        // is in effect.
        if (connection.isAlive()) {
            connection.resetStaleConnection();
        } else if (!stopped && Network.isConnected() && !isInHoldingPattern()) {
            Logger.debug("Heartbeat starting a new Helium connection.");
            startConnection();
        }
    }

    /**
     * Callers already hold the lock, as start and heartBeat are both synchronized.
     */
    private void startConnection() {
        connection = new HeliumConnection(this, boxOffice);
        connection.start();
    }

    public boolean isInHoldingPattern() {
        // holdingPatternEnd is 0 until BoxOffice sets one, so by default this is false.
        return System.currentTimeMillis() < holdingPatternEnd;
    }

    public static void deliverPush(Messages.PushNotification push) {
        // setPackage limits delivery to receivers in the application's own package.
        Intent intent = new Intent(PushManager.ACTION_PUSH_RECEIVED)
                .setPackage(UAirship.getPackageName())
                .putExtra(PushManager.EXTRA_ALERT, push.getAlert())
                .putExtra(PushManager.EXTRA_PUSH_ID, push.getMessageId());
        UAirship.shared().getApplicationContext().sendBroadcast(intent);
    }

    public static void sendRegistrationResponse(boolean valid) {
        Intent intent = new Intent(PushManager.ACTION_REGISTRATION_FINISHED)
                .setPackage(UAirship.getPackageName())
                .putExtra(PushManager.EXTRA_APID, PushManager.shared().getPreferences().getPushId())
                .putExtra(PushManager.EXTRA_REGISTRATION_VALID, valid);
        UAirship.shared().getApplicationContext().sendBroadcast(intent);
    }
}
