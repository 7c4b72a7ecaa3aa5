/*
 * Stores the automatic sync interval and the last-attempt times in private shared preferences and
 * keeps one JobScheduler job in step with them. Activities count themselves in and out; when the
 * count reaches zero the job is scheduled on a new background thread. The public entry points that
 * touch the preferences, and the scheduling, hold the shared LOCK, so checking an attempt and
 * recording its time cannot interleave with an interval change. Timing decisions are delegated to
 * SyncTiming.
 */
package com.beltavel.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class NativeSyncRuntime {
    /**
     * Package-visible monitor guarding the preference file and the job.
     */
    static final Object LOCK = new Object();
    /**
     * Fixed id, so each schedule call replaces the one pending job and cancel removes it.
     */
    private static final int JOB_ID = 42812;
    /**
     * Number of activities currently between enterActivity and leaveActivity.
     */
    private static final AtomicInteger ACTIVITIES = new AtomicInteger();

    private NativeSyncRuntime() {}

    static void enterActivity() { ACTIVITIES.incrementAndGet(); }
    static boolean hasActivity() { return ACTIVITIES.get() > 0; }

    static void leaveActivity(Context context) {
        int remaining = ACTIVITIES.decrementAndGet();
        // Unbalanced calls cannot leave the count below zero; a reset from a negative value still
        // leads to scheduling.
        if (remaining < 0) ACTIVITIES.set(0);
        if (remaining <= 0) {
            Context appContext = context.getApplicationContext();
            // Scheduling reads preferences, so it runs off the calling thread.
            new Thread(() -> schedule(appContext), "BeltaVel-sync-schedule").start();
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("sync-runtime", Context.MODE_PRIVATE);
    }

    /**
     * A missing or unsupported stored value falls back to 15 minutes.
     */
    private static int interval(SharedPreferences preferences) {
        int minutes = preferences.getInt("intervalMinutes", 15);
        return SyncTiming.validInterval(minutes) ? minutes : 15;
    }

    static JSONObject getPreferences(Context context) throws Exception {
        synchronized (LOCK) {
            return describe(preferences(context));
        }
    }

    /**
     * nextSyncAt is null for manual only and otherwise now plus the remaining wait, so it equals
     * now when no attempt was ever recorded or the interval has already passed.
     */
    private static JSONObject describe(SharedPreferences preferences) throws Exception {
        int intervalMinutes = interval(preferences);
        long now = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        long lastAttemptAt = preferences.getLong("lastAttemptAt", 0);
        long remaining = SyncTiming.remaining(intervalMinutes, lastAttemptAt,
                preferences.getLong("lastAttemptElapsed", -1), now, elapsed);
        return new JSONObject()
                .put("intervalMinutes", intervalMinutes)
                .put("lastAttemptAt", lastAttemptAt)
                .put("nextSyncAt", intervalMinutes == 0 ? JSONObject.NULL : now + remaining);
    }

    /**
     * Rejects intervals outside 0, 5, 15, 30 and 60. Saving also stamps the current time as the
     * last attempt, so the next automatic sync is a full new interval away, e.g. choosing 30
     * schedules the job 30 minutes out.
     */
    static JSONObject setPreferences(Context context, int intervalMinutes) throws Exception {
        if (!SyncTiming.validInterval(intervalMinutes)) {
            throw new IllegalArgumentException("Elegí 5, 15, 30 o 60 minutos, o Solo manual.");
        }
        synchronized (LOCK) {
            SharedPreferences preferences = preferences(context);
            if (!preferences
                    .edit()
                    .putInt("intervalMinutes", intervalMinutes)
                    .putLong("lastAttemptAt", System.currentTimeMillis())
                    .putLong("lastAttemptElapsed", SystemClock.elapsedRealtime())
                    .commit()) {
                // commit so a failed write is reported instead of assumed persisted.
                throw new Exception("No se pudo guardar el intervalo de sincronización.");
            }
            // Runs after the commit, still under the lock, so the job is built from the values
            // just saved.
            reschedule(context);
            return describe(preferences);
        }
    }

    /**
     * Manual attempts are always allowed; automatic ones only once the interval has fully passed.
     * Only an allowed attempt is stamped, so a refused one leaves the timer untouched; the result
     * adds allowed to the describe() fields.
     */
    static JSONObject beginAttempt(Context context, boolean manual) throws Exception {
        synchronized (LOCK) {
            SharedPreferences preferences = preferences(context);
            long now = System.currentTimeMillis();
            long elapsed = SystemClock.elapsedRealtime();
            boolean allowed = SyncTiming.allowed(interval(preferences), preferences.getLong("lastAttemptAt", 0),
                    preferences.getLong("lastAttemptElapsed", -1), now, elapsed, manual);
            if (allowed && !preferences
                    .edit()
                    .putLong("lastAttemptAt", now)
                    .putLong("lastAttemptElapsed", elapsed)
                    // Records the attempt before the sync itself starts.
                    .commit()) {
                throw new Exception("No se pudo preparar la sincronización.");
            }
            return describe(preferences).put("allowed", allowed);
        }
    }

    static void schedule(Context context) { schedule(context, false); }

    static void reschedule(Context context) { schedule(context, true); }

    /**
     * With manual only the job is cancelled; otherwise it waits the remaining time, needs any
     * network, is persisted across reboots and backs off linearly by one interval. Example: 15
     * minutes with the last attempt 10 minutes ago gives a 5-minute latency. Runtime exceptions
     * from the scheduler are dropped so they do not reach the caller, including the background
     * thread.
     */
    private static void schedule(Context context, boolean force) {
        synchronized (LOCK) {
            try {
                JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (scheduler == null) return;
                SharedPreferences preferences = preferences(context);
                int interval = interval(preferences);
                if (interval == 0) { scheduler.cancel(JOB_ID); return; }
                long delay = SyncTiming.remaining(interval, preferences.getLong("lastAttemptAt", 0),
                        preferences.getLong("lastAttemptElapsed", -1), System.currentTimeMillis(),
                        SystemClock.elapsedRealtime());
                JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context.getApplicationContext(), BackgroundSyncService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(delay)
                        .setPersisted(true)
                        .setBackoffCriteria(SyncTiming.intervalMillis(interval), JobInfo.BACKOFF_POLICY_LINEAR);
                scheduler.schedule(builder.build());
            } catch (RuntimeException ignored) {
            }
        }
    }
}
