/*
 * Turns BoxOffice's answers to form-encoded POSTs into a Helium server address and an encryption
 * key for one EmbeddedPushManager. lookup first runs /firstrun when no APID is stored, saving the
 * APID and secret to PushPreferences, then runs /lookup only when the cached server is missing,
 * stale or has failed too often. The cache (server, key, time) and the failure counter live in the
 * instance, and the owning manager's holdingPatternEnd is both read and set here. HTTP, IO and
 * JSON errors all leave as a BoxOfficeException or one of its two subclasses.
 */
package com.urbanairship.push.embedded;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks BoxOffice for this device's APID and secret (first run) and for a Helium server and the
 * encryption key (lookup). The lookup answer is cached.
 */
public class BoxOfficeClient {
    private EmbeddedPushManager manager;
    private String server;
    private String encryptionKey;
    /**
     * Wall-clock milliseconds of the last successful /lookup, compared with
     * Config.Helium.heliumCacheTTL to decide staleness.
     */
    private long lookupTime;
    /**
     * Atomic because increments and resets do not take this object's lock, unlike lookup, which is
     * synchronized.
     */
    private AtomicInteger failureCount = new AtomicInteger(0);

    /**
     * Plain instances come from an unreachable BoxOffice, a non-200 status outside 400 to 499, or
     * an answer that is not the expected JSON.
     */
    public static class BoxOfficeException extends Exception {
        private static final long serialVersionUID = 1L;

        public BoxOfficeException(String message) {
            super(message);
        }
    }

    /** BoxOffice refused the first run: the app key is unknown. */
    public static class FirstRunForbiddenException extends BoxOfficeException {
        private static final long serialVersionUID = 1L;

        public FirstRunForbiddenException(String message) {
            super(message);
        }
    }

    /** BoxOffice refused the request for good: retrying cannot help. */
    public static class FatalBoxOfficeException extends BoxOfficeException {
        private static final long serialVersionUID = 1L;

        public FatalBoxOfficeException(String message) {
            super(message);
        }
    }

    public BoxOfficeClient(EmbeddedPushManager manager) {
        this.manager = manager;
    }

    /**
     * Returns a Helium server as "host:port", or null in a holding pattern.
     */
    public synchronized String lookup() throws BoxOfficeException {
        // While the manager's holdingPatternEnd lies in the future nothing is posted and no cached
        // server is returned either.
        if (manager.isInHoldingPattern()) {
            Logger.info("BoxOffice holding pattern in effect, no lookup.");
            return null;
        }
        PushPreferences prefs = PushManager.shared().getPreferences();
        try {
            // A missing APID is the one first-run signal, so clearing the stored APID makes the
            // next lookup register the device again.
            boolean firstRun = prefs.getPushId() == null;
            if (firstRun) {
                JSONObject answer = post("/firstrun", "package", UAirship.getPackageName(),
                        "key", UAirship.shared().getAirshipConfigOptions().getAppKey());
                // Both fields are required; a missing one throws JSONException, which is rethrown
                // below as BoxOfficeException.
                prefs.setPushId(answer.getString("apid"));
                prefs.setPushSecret(answer.getString("secret"));
            }
            // Any one condition forces a new /lookup: a first run just now, no cached server,
            // failures at or above Config.Helium.maxFailureCount, or a cache older than
            // heliumCacheTTL ms. With a TTL of 0, a call one millisecond or more after the last
            // lookup posts again, but one in the same millisecond does not.
            if (firstRun || server == null || failureCount.get() >= Config.Helium.maxFailureCount
                    || System.currentTimeMillis() - lookupTime > Config.Helium.heliumCacheTTL) {
                // Cleared before posting, so a failed or holding-pattern answer leaves no server
                // cached and the next call looks up again.
                server = null;
                JSONObject answer = post("/lookup", "apid", prefs.getPushId(), "secret", prefs.getPushSecret());
                if (answer.has("holding_pattern")) {
                    // The answer is in seconds and capped at Config.BoxOffice.MAX_HOLDING_PATTERN;
                    // an answer of 30, if below the cap, sets the end to now plus 30000 ms.
                    long seconds = Math.min(answer.getLong("holding_pattern"), Config.BoxOffice.MAX_HOLDING_PATTERN);
                    manager.holdingPatternEnd = System.currentTimeMillis() + seconds * 1000;
                    Logger.info("BoxOffice holding pattern for " + seconds + "s.");
                    return null;
                }
                JSONArray servers = answer.getJSONArray("servers");
                encryptionKey = answer.getString("key");
                // Picks one entry uniformly: with three servers, a random 0.7 gives (int) 2.1,
                // index 2. An empty array gives index 0, whose getString throws JSONException.
                server = servers.getString((int) (Math.random() * servers.length()));
                lookupTime = System.currentTimeMillis();
                // A good lookup starts the failure count over, so earlier failures cannot force
                // another lookup straight away.
                resetFailureCount();
            }
        } catch (JSONException e) {
            throw new BoxOfficeException("Bad BoxOffice answer: " + e.getMessage());
        }
        return server;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void incrementFailureCount() {
        failureCount.incrementAndGet();
    }

    public void resetFailureCount() {
        failureCount.set(0);
    }

    /**
     * params alternate name and value, so the count must be even; values are URL-encoded as UTF-8
     * and names used as given, so ("apid", "a b") becomes apid=a+b.
     */
    private JSONObject post(String path, String... params) throws BoxOfficeException, JSONException {
        try {
            String body = "";
            for (int i = 0; i < params.length; i += 2) {
                body += (i == 0 ? "" : "&") + params[i] + "=" + URLEncoder.encode(params[i + 1], "UTF-8");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(Config.BoxOffice.url + path).openConnection();
            // A BoxOffice that never answers makes the call fail with an IOException, and so
            // release lookup's lock, instead of waiting forever.
            connection.setConnectTimeout(HeliumConnection.CONNECTION_TIMEOUT);
            connection.setReadTimeout(HeliumConnection.CONNECTION_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            // Checked before the general 4xx branch so a 403 on /firstrun keeps its own type; a
            // 403 on /lookup falls through to FatalBoxOfficeException.
            if (status == 403 && path.equals("/firstrun")) {
                throw new FirstRunForbiddenException("BoxOffice refused the first run for this app key.");
            } else if (status >= 400 && status < 500) {
                throw new FatalBoxOfficeException("BoxOffice " + path + " refused: " + status);
            } else if (status != 200) {
                throw new BoxOfficeException("BoxOffice " + path + " failed: " + status);
            }
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body gives "", which new JSONObject rejects with
            // JSONException.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return new JSONObject(scanner.hasNext() ? scanner.next() : "");
        } catch (IOException e) {
            // Refused connections, timeouts and encoding failures all arrive here as IOException
            // and leave as a plain BoxOfficeException.
            throw new BoxOfficeException("BoxOffice " + path + " unreachable: " + e.getMessage());
        }
    }
}
