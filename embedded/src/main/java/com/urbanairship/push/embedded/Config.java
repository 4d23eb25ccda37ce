package com.urbanairship.push.embedded;

/**
 * Timing and endpoint settings for the Helium socket and BoxOffice lookup. Fields that are not
 * final can be changed at runtime.
 */
public class Config {
    
    public static class Helium {
        public static final long initialRetryInterval = 1000 * 10; // On dropped connection, wait 10s.
        public static final long backoffFactor = 2; // Upon repeated failures, backoff by a factor of 2.
        /**
         * Doubling from the 10s start reaches this cap after six steps: 20, 40, 80, 160, 320, 640
         * seconds.
         */
        public static final long maxRetryInterval = 640000; // 10m Max wait time between socket connection attempts.
        /**
         * A connection that lasted at least this long resets the retry wait to the initial value
         * instead of doubling it.
         */
        public static final long retryResetThreshold = 180000; // 3m
        /**
         * Also used as the socket read timeout and as the limit after which a silent socket counts
         * as stale.
         */
        public static long max_keepalive_interval = 1000 * 60 * 5; // 5 minutes
        public static final long readSleep = 100; // About to read from the socket
        public static final long MAX_HELIUM_CACHE_TTL_MS = 1000 * 60 * 60 * 24; // 24 hours
        public static long heliumCacheTTL = MAX_HELIUM_CACHE_TTL_MS; // 24 hours
        public static long minHeliumCacheTTL = 1000 * 60 * 60; // 1 hour
        public static final int maxFailureCount = 3;
        public static final long postLookupDelay = 3 * 1000; // 3s
        public static final long postFirstRunDelay = 3 * 1000; // 3s
    }

    public static class BoxOffice {
        public static String url = "https://boxoffice.urbanairship.com";
        public static final long MAX_HOLDING_PATTERN = 60 * 60 * 24 * 7; // 7 days
    }
}
