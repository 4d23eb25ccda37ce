/*
 * Runs on its own thread and keeps a connection to a Helium server. Each pass asks BoxOffice for a
 * "host:port", opens a socket whose read timeout equals the keepalive interval, creates a
 * HeliumClient, registers, then reads frames until it is stopped or an error occurs. After a
 * failure it closes the socket. If the network is connected and the manager is not in a holding
 * pattern, it counts the failure and sleeps with exponential backoff before retrying; otherwise
 * the thread ends. The running flag and lastSocketActivity are shared with other threads, which
 * use abort() and the staleness checks to force the blocking read to fail.
 */
package com.urbanairship.push.embedded;

import com.google.protobuf.InvalidProtocolBufferException;
import com.urbanairship.Logger;
import com.urbanairship.push.PushManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class HeliumConnection extends Thread {
    /**
     * Set true when run() starts and cleared by abort() or by a terminal error; both the outer
     * loop and the read loop test it.
     */
    private AtomicBoolean running;
    private EmbeddedPushManager manager;
    private BoxOfficeClient boxOffice;
    private HeliumClient helium;
    private Socket socket;
    /**
     * Time in milliseconds of the last connect attempt or frame read. It is atomic because
     * isSocketStale reads it from other threads.
     */
    private AtomicLong lastSocketActivity;
    public static final int CONNECTION_TIMEOUT = 60000;
    
    
    /**
     * Kept across attempts so that each backoff step builds on the previous one.
     */
    private long retryInterval = Config.Helium.initialRetryInterval;

    public HeliumConnection(EmbeddedPushManager pushManager, BoxOfficeClient boxOfficeClient) {
        running = new AtomicBoolean(false);
        manager = pushManager;
        boxOffice = boxOfficeClient;
        lastSocketActivity = new AtomicLong(0);
        this.setName("HeliumConnectionThread");
    }

    public void run() {
        Logger.verbose("HeliumConnection - run");
        running.set(true);
        
        while (running.get()) {
            String connectionInfo = null;
            String network_type = Network.typeName();
            
            try {
                // Returns a "host:port" string, or null when no server is available.
                connectionInfo = boxOffice.lookup();
                if (connectionInfo == null) {
                    throw new BoxOfficeClient.BoxOfficeException("No Helium servers available for connection.");
                }
                
                // Bail if we are interrupted on lookup.
                if (Thread.interrupted()) {
                    Logger.debug("Thread interrupted during lookup.");
                    running.set(false);
                    return;
                }
            } catch (BoxOfficeClient.FirstRunForbiddenException e) {
                // A forbidden first run stops the heartbeat and the push service and ends this
                // thread without retrying.
                Logger.error(e.getMessage());
                EmbeddedPushManager.shared().stopHeartBeat();
                PushManager.stopService();
                running.set(false);
                return;
            } catch (BoxOfficeClient.FatalBoxOfficeException e) {
                Logger.error(e.getMessage());
                PushManager.stopService();
                running.set(false);
                return;
            } catch (BoxOfficeClient.BoxOfficeException e) {
                Logger.error(e.getMessage());
                // The start time passed is now, so the elapsed time is below the reset threshold
                // and the interval doubles, for example from 10000 to 20000 ms.
                if (!sleepForRetryInterval(System.currentTimeMillis())) {
                    running.set(false);
                    return;
                }
                continue;
            }
            
            // For example, "h:5223" gives host "h" and port 5223.
            String[] split = connectionInfo.split(":");
            String host = split[0];
            int port = Integer.parseInt(split[1]);

            // If the service has stopped while doing the lookup, then stop entirely.
            if (!running.get()) {
                Logger.debug("Connection sequence aborted. Ending prior to opening Helium connection.");
                return;
            }
            Logger.debug("Connecting to " + host + ":" + port);
            long connectionStartTime = System.currentTimeMillis();
            
            try {
                socket = new Socket();
                socket.setTcpNoDelay(false);
                // 300000 ms. A server silent for longer makes the blocked read throw
                // SocketTimeoutException, which the InterruptedIOException handler below catches.
                socket.setSoTimeout((int)Config.Helium.max_keepalive_interval);
                // Stamped before connecting, so the staleness check measures from the start of the
                // attempt until the first frame arrives.
                lastSocketActivity.set(System.currentTimeMillis());
                socket.connect(new InetSocketAddress(host, port), CONNECTION_TIMEOUT);

                Logger.info("Connection established to " + socket.getInetAddress() + ":" + port + " on network type " + network_type);

                // A new client per connection, so the duplicate-message record starts fresh on
                // each reconnect.
                helium = new HeliumClient(socket, boxOffice);
                
                helium.register();

                while (running.get()) {
                    // Keepalive frames also return normally, so they refresh the activity stamp as
                    // well.
                    helium.readResponse();
                    lastSocketActivity.set(System.currentTimeMillis());
                    Thread.sleep(Config.Helium.readSleep);
                }
            } catch (InterruptedException e) {
                Logger.debug("Connection thread interrupted.");
                running.set(false);
            } catch (InvalidProtocolBufferException e) {
                // Expected.  When we close the socket we will get this.
                Logger.debug("Invalid protobuf exception (Expected, likely due to socket interruption).");
            } catch (InterruptedIOException e) {
                // No data or keepalive arrived within the socket read timeout.
                Logger.debug("Socket timed out.");
            } catch (IOException e) {
                // Expected.  When we close the socket we will get this.
                Logger.debug("IOException (Expected following restart or connectivity change).");
            } catch (HeliumClient.HeliumInvalidPackageException e) {
                // Caught before HeliumException because it is a subclass. A rejected package stops
                // the heartbeat and the service, reports the failed registration, and ends the
                // thread for good.
                Logger.error(e.getMessage());
                EmbeddedPushManager.shared().stopHeartBeat();
                PushManager.stopService();
                EmbeddedPushManager.sendRegistrationResponse(false);
                running.set(false);
            } catch (HeliumClient.HeliumException e) {
                // This handler also catches the missing-key HeliumException from readResponse.
                Logger.debug("Helium exception - secret not set.");
            } catch (Exception e) {
                Logger.debug("Exception in Helium connection. Network type="+network_type+" "+e.getMessage());
            } finally {
                // Fail hard, but keep trying.
                if (!running.get()) {
                    Logger.debug("Connection aborted, shutting down. Network type=" + network_type);
                } else {
                    // The finally block runs on every exit from the try. When running is already
                    // false, nothing is closed here and the loop simply ends.
                    close(socket);
                    // Backoff is measured from connectionStartTime, so a connection that lived at
                    // least 180000 ms retries after the initial 10000 ms. If the network is down
                    // or the manager is in a holding pattern, running is cleared instead and the
                    // thread ends.
                    if (Network.isConnected() && !manager.isInHoldingPattern()) {
                        boxOffice.incrementFailureCount();
                        if (!sleepForRetryInterval(connectionStartTime)) {
                            running.set(false);
                            return;
                        }
                        continue;
                    } else {
                        running.set(false);
                    }
                }
            }
        }
    }
    
    /**
     * Doubles the interval when the elapsed time is under 180000 ms, capped at 640000 ms. Starting
     * from 10000 ms, repeated quick failures wait 20000, 40000 and so on up to 640000. Otherwise
     * the interval resets to 10000 ms. Returns false if the sleep is interrupted, and the caller
     * then ends the thread.
     */
    private boolean sleepForRetryInterval(long connectionStartTime) {
        /*
         * If sufficient time has elapsed where reasonably confident it wasn't a connection storm, start from the beginning.
         * Not a perfect metric, but for most failure cases, if the time before failing to connect (or dropping connect) took more than
         * this we can safely reset the connection time.
         */
        long newRetryInterval;
        
        if (System.currentTimeMillis() - connectionStartTime < Config.Helium.retryResetThreshold) { // If the connection dropped in less than this, consider it a failure.
            newRetryInterval = Math.min(retryInterval * Config.Helium.backoffFactor, Config.Helium.maxRetryInterval);
        } else {
            newRetryInterval = Config.Helium.initialRetryInterval;
        }
        
        Logger.debug("Rescheduling connection in " + newRetryInterval + "ms.");
        retryInterval = newRetryInterval;
        try {
            Thread.sleep(retryInterval);
        } catch (InterruptedException e) {
            return false;
        }
        
        return true;
    }

    /**
     * Closes the socket only when it is connected and still open; a failure to close is only
     * logged.
     */
    private void close(Socket socket) {
        try {
            if (socket != null && socket.isConnected() && !socket.isClosed()) {
                socket.close();
            }
            // TODO: We need to ensure that both this socket is not null
            // (and maybe re-add the isConnected check), while also
            // ensuring that if the socket refers to an older socket, we
            // don't close it and harm the new socket.
            
        } catch (IOException e) {
            Logger.warn("Error closing socket.");
        }
    }

    /**
     * Meant to be called from another thread. Clearing running before closing the socket makes the
     * blocked read fail while run() sees running as false, so it ends instead of retrying.
     */
    public void abort() {
        Logger.debug("Connection aborting.");
        
        running.set(false);
        
        Logger.debug("Closing socket.");
        if (socket != null) {
            close(socket);
        }
        
        Logger.debug("Service stopped, socket closed successfully.");
    }

    public boolean isRunning() {
        return running.get();
    }
    
    public boolean isConnected() {
        if (socket != null) {
            return socket.isConnected() && !socket.isClosed();
        } else {
            return false;
        }
    }

    public long getRetryInterval() {
        return retryInterval;
    }
    
    public void setRetryInterval(long interval) {
        // Capped at maxRetryInterval with no lower bound; sleepForRetryInterval may double this
        // value before the next wait.
        retryInterval = Math.min(interval, Config.Helium.maxRetryInterval);
    }

    /**
     * True only when the thread is running, the socket is connected and open, and more than 300000
     * ms have passed since the last activity. For example, activity 301000 ms ago makes the socket
     * stale.
     */
    public boolean isSocketStale() {

        boolean stale = false;

        Logger.verbose("Checking socket status:");
        
        if(!isRunning()) {
            Logger.verbose("The connection is not running.");
        }

        else if(socket == null) {
            Logger.verbose("Socket is null.");
        }

        else if(!socket.isConnected()) {
            Logger.verbose("Socket is not connected.");
        }
        
        else if(socket.isClosed()) {
            Logger.verbose("Socket is closed.");
        }
        
        else if (System.currentTimeMillis() - lastSocketActivity.get() > Config.Helium.max_keepalive_interval) {
            stale = true;
            
        } 
        
        else {
            Logger.verbose("Connected to Helium with a healthy socket.");
        }

        return stale;
    }

    public void resetStaleConnection() {

        // Closing the socket makes the read in run() throw while running is still true, so the
        // finally block counts a failure and reconnects after backoff.
        if(isSocketStale()) {
            Logger.verbose("Helium connection is stale. Closing socket to force retry.");
            close(socket);
        }
    }

}
