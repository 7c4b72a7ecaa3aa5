/*
 * Runs BackgroundSyncService under Robolectric as JobScheduler would: creating and destroying an
 * activity schedules the job, then the test takes that pending job, cancels it, starts the service
 * and waits for jobFinished. The tests check the recorded attempt, the delay before the next run,
 * the early return while an activity is open, and the renewal of a saved account's session.
 */
package com.beltavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import backend.BackendStandIn;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncServiceTest {
  private static BackendStandIn backend;
  private final Context context = RuntimeEnvironment.getApplication();
  private final JobScheduler scheduler = context.getSystemService(JobScheduler.class);

  @BeforeClass public static void startBackend() throws Exception {
    backend = BackendStandIn.start();
  }

  @AfterClass public static void stopBackend() {
    backend.stop();
  }

  /**
   * Polls up to 200 times at 10 ms, about two seconds, because the job may be scheduled from
   * another thread; get(0) throws if none arrives.
   */
  static JobInfo awaitJob(JobScheduler scheduler) throws Exception {
    for (int tries = 0; tries < 200 && scheduler.getAllPendingJobs().isEmpty(); tries++) Thread.sleep(10);
    return scheduler.getAllPendingJobs().get(0);
  }

  /** Runs the job that JobScheduler holds, as the system would, and returns the next one. */
  private JobInfo runScheduledJob() throws Exception {
    assertEquals(BackgroundSyncService.class.getName(), awaitJob(scheduler).getService().getClassName());
    // Cancelling first means the job found afterwards must be the one the service scheduled.
    scheduler.cancelAll();
    BackgroundSyncService service = Robolectric.setupService(BackgroundSyncService.class);
    // Null params are accepted here, since the service only passes them back to jobFinished.
    assertTrue(service.onStartJob(null));
    // Waits up to five seconds for the worker thread to call jobFinished.
    for (int tries = 0; tries < 500 && !shadowOf(service).getIsJobFinished(); tries++) Thread.sleep(10);
    assertTrue(shadowOf(service).getIsJobFinished());
    return awaitJob(scheduler);
  }

  @Test public void theScheduledJobRecordsAnAttemptAndSchedulesTheNext() throws Exception {
    Robolectric.buildActivity(MainActivity.class).setup().destroy();
    JobInfo next = runScheduledJob();
    assertTrue(NativeSyncRuntime.getPreferences(context).getLong("lastAttemptAt") > 0);
    // The next run is expected about 15 minutes out, strictly more than 14.
    assertTrue(next.getMinLatencyMillis() > 14 * 60_000L && next.getMinLatencyMillis() <= 15 * 60_000L);
  }

  @Test public void doesNothingWhileTheAppIsOpen() throws Exception {
    ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
    assertFalse(Robolectric.setupService(BackgroundSyncService.class).onStartJob(null));
    // Zero means no attempt was recorded, because the job returned before beginAttempt.
    assertEquals(0, NativeSyncRuntime.getPreferences(context).getLong("lastAttemptAt"));
    open.destroy();
  }

  @Test public void renewsAnExpiringSessionOfASavedAccountWorkshop() throws Exception {
    ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = open.get();
    backend.sessionSeconds = 30;
    JSONObject account = new JSONObject().put("email", "fede@example.com").put("password", "secreto123");
    activity.session.request("signup", account);
    String uid = activity.session.request("verify", account.put("code", backend.lastCode("fede@example.com")))
        .getJSONObject("user").getString("id");
    // Saves the live workshop under account:uid:w1 so the job finds it among the background
    // entries.
    activity.vault.installAccountWorkshop(new JSONObject().put("accountMode", true).put("accountUid", uid)
        .put("workshopId", "w1").put("offlineScope", OfflineScope.forConnection(false, "", uid, "anonimo")));
    // Forces a fresh 30-second token before the activity leaves, so the stored session is close to
    // expiry when the job runs.
    activity.session.token(true);
    SharedPreferences live = context.getSharedPreferences("account-session", Context.MODE_PRIVATE);
    String before = live.getString("session", "");
    open.destroy();
    // The job's renewal then gets an hour, which the expiry check below relies on.
    backend.sessionSeconds = 3600;

    runScheduledJob();
    String after = live.getString("session", "");
    assertNotEquals(before, after);
    long expiresAt = new JSONObject(new StoredKeyCodec(context).decrypt(after)).getLong("expiresAt");
    // More than 3000 seconds ahead can only come from the hour-long renewal.
    assertTrue(expiresAt > System.currentTimeMillis() / 1000L + 3000);
    // The renewed session is written both to the live preferences and to the saved entry's copy.
    assertEquals(after, activity.vault.backgroundEntry("account:" + uid + ":w1").account.getString("session", ""));
  }
}
