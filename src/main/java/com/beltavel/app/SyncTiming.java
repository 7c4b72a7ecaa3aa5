/*
 * Pure timing rules for the sync interval, measured with the monotonic clock when possible and
 * wall-clock time otherwise.
 */
package com.beltavel.app;

final class SyncTiming {
    private SyncTiming() {}

    /**
     * 0 means manual only.
     */
    static boolean validInterval(int minutes) {
        return minutes == 0 || minutes == 5 || minutes == 15 || minutes == 30 || minutes == 60;
    }

    static long intervalMillis(int minutes) { return minutes * 60_000L; }

    static long remaining(int intervalMinutes, long lastAttemptAt, long lastAttemptElapsed,
                          long now, long elapsedNow) {
        // Manual only is never due; an attempt never recorded is due at once.
        if (intervalMinutes == 0) return Long.MAX_VALUE;
        if (lastAttemptAt <= 0) return 0;
        long elapsed = lastAttemptElapsed >= 0 && elapsedNow >= lastAttemptElapsed
                ? elapsedNow - lastAttemptElapsed
                // Falls back to wall-clock time when the monotonic clock has reset, e.g. after a reboot.
                : Math.max(0, now - lastAttemptAt);
        // Example: 15 minutes is 900,000 ms; 600,000 ms since the last attempt leaves 300,000 ms,
        // and anything past the interval gives 0.
        long interval = intervalMillis(intervalMinutes);
        return Math.max(0, interval - elapsed);
    }

    /**
     * Automatic attempts with the manual-only interval get Long.MAX_VALUE and so are never
     * allowed.
     */
    static boolean allowed(int intervalMinutes, long lastAttemptAt, long lastAttemptElapsed,
                           long now, long elapsedNow, boolean manual) {
        return manual || remaining(intervalMinutes, lastAttemptAt, lastAttemptElapsed,
                now, elapsedNow) == 0;
    }
}
