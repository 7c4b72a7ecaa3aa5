/*
 * Checks NativeSyncRuntime's stored sync interval and throttle against Robolectric's app storage
 * and JobScheduler. A fresh install reads 15 minutes, and an accepted interval schedules a pending
 * job due after that interval. An interval of 0 turns automatic sync off and cancels the job.
 * Automatic attempts wait for the interval, while manual ones do not.
 */
package com.beltavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeSyncRuntimeTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final JobScheduler scheduler = context.getSystemService(JobScheduler.class);

  @Test public void setsTheIntervalAndSchedulesOrCancelsTheJob() throws Exception {
    assertEquals(15, NativeSyncRuntime.getPreferences(context).getInt("intervalMinutes"));
    JSONObject set = NativeSyncRuntime.setPreferences(context, 5);
    assertEquals(5, set.getInt("intervalMinutes"));
    // nextSyncAt is the last attempt plus 5 × 60_000 ms, within 1000 ms.
    assertEquals(set.getLong("lastAttemptAt") + 5 * 60_000L, set.getLong("nextSyncAt"), 1000);
    long latency = scheduler.getAllPendingJobs().get(0).getMinLatencyMillis();
    // The job waits at most 5 minutes, less whatever time has already passed.
    assertTrue(latency > 4 * 60_000L && latency <= 5 * 60_000L);

    // 5 and 30 are accepted but 10 is refused, so only listed values pass. The failed call leaves
    // the stored 5 in place.
    assertThrows(IllegalArgumentException.class, () -> NativeSyncRuntime.setPreferences(context, 10));
    assertEquals(5, NativeSyncRuntime.getPreferences(context).getInt("intervalMinutes"));
    // An interval of 0 leaves no next sync time and no pending job.
    assertTrue(NativeSyncRuntime.setPreferences(context, 0).isNull("nextSyncAt"));
    assertTrue(scheduler.getAllPendingJobs().isEmpty());
  }

  @Test public void automaticAttemptsWaitForTheIntervalAndManualOnesDoNot() throws Exception {
    // The first automatic attempt is allowed and stamps lastAttemptAt; the second, moments later,
    // is refused and leaves the stamp unchanged.
    assertTrue(NativeSyncRuntime.beginAttempt(context, false).getBoolean("allowed"));
    long first = NativeSyncRuntime.getPreferences(context).getLong("lastAttemptAt");
    assertFalse(NativeSyncRuntime.beginAttempt(context, false).getBoolean("allowed"));
    assertEquals(first, NativeSyncRuntime.getPreferences(context).getLong("lastAttemptAt"));
    NativeSyncRuntime.setPreferences(context, 0);
    // Even with automatic sync off, a manual attempt goes through.
    assertTrue(NativeSyncRuntime.beginAttempt(context, true).getBoolean("allowed"));
    // A stored value outside the accepted set, written straight into the preferences, is read back
    // as the 15-minute default.
    context.getSharedPreferences("sync-runtime", Context.MODE_PRIVATE).edit().putInt("intervalMinutes", 7).commit();
    assertEquals(15, NativeSyncRuntime.getPreferences(context).getInt("intervalMinutes"));
  }
}
