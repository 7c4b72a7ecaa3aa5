/*
 * Runs MainActivity under Robolectric and checks the work it does when it starts and when it is
 * left. It seeds the saved-workshop vault from the live "workshop" preferences and finishes a
 * workshop switch left in the encrypted vault file. Once the activity is gone it schedules
 * BackgroundSyncService through JobScheduler, and its AccountSession signs an account in. The
 * HTTPS backend is started once for the whole class, so accounts it holds outlive a single test.
 */
package com.beltavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import backend.BackendStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
public class MainActivityTest {
  /**
   * Shared by all tests; signsInAgainstTheBackend reads the verification code from it.
   */
  private static BackendStandIn backend;

  @BeforeClass public static void startBackend() throws Exception {
    backend = BackendStandIn.start();
  }

  @AfterClass public static void stopBackend() {
    backend.stop();
  }

  @Test public void startsReconcilesAndSchedulesTheJobWhenLeaving() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Committed before setup so that startup() already finds a live workshop to save.
    context.getSharedPreferences("workshop", Context.MODE_PRIVATE).edit()
        .putString("workshopId", "w1").putString("name", "Taller Sur").commit();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    assertTrue(NativeSyncRuntime.hasActivity());
    // startup() saved the live workshop into the vault.
    JSONObject listed = activity.vault.list();
    assertEquals("w1", listed.getString("activeId"));
    assertEquals("Taller Sur", listed.getJSONArray("workshops").getJSONObject(0).getString("name"));
    // A 30-minute interval makes the job's latency easy to recognise below.
    NativeSyncRuntime.setPreferences(context, 30);

    controller.pause().stop().destroy();
    // Leaving the activity clears the runtime's link to it.
    assertFalse(NativeSyncRuntime.hasActivity());
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    JobInfo job = BackgroundSyncServiceTest.awaitJob(scheduler);
    assertNotNull(job);
    assertEquals(BackgroundSyncService.class.getName(), job.getService().getClassName());
    // The latency is what remains of the 30 minutes after the time already spent since the
    // interval was set, so it lies just under 30 minutes and above 29.
    assertTrue(job.getMinLatencyMillis() > 29 * 60_000L && job.getMinLatencyMillis() <= 30 * 60_000L);
  }

  @Test public void startupFinishesAJournalledSwitch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    JSONObject entry = new JSONObject().put("workshop", new JSONObject().put("workshopId", "w7")
        .put("name", "Taller Oeste")).put("account", new JSONObject());
    // Describes an unfinished switch: the vault file already names w7 as active, and the
    // transition journal still holds w7's entry with an empty previous scope.
    JSONObject saved = new JSONObject().put("version", 2).put("entries", new JSONObject().put("w7", entry))
        .put("activeId", "w7").put("lastId", "w7").put("adding", false)
        .put("transition", new JSONObject().put("previousScope", "").put("entry", entry));
    // Written with the same StoredKeyCodec and file name the vault reads, and before the activity
    // starts, so startup() meets the journal.
    Files.write(new File(context.getFilesDir(), "saved-workshops.enc").toPath(),
        new StoredKeyCodec(context).encrypt(saved.toString()).getBytes(StandardCharsets.UTF_8));
    Robolectric.buildActivity(MainActivity.class).setup().destroy();
    // Finishing the switch copies the journalled workshop into the live "workshop" preferences.
    assertEquals("Taller Oeste", context.getSharedPreferences("workshop", Context.MODE_PRIVATE).getString("name", ""));
  }

  @Test public void signsInAgainstTheBackend() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    JSONObject account = new JSONObject().put("email", "ana@example.com").put("password", "secreto123");
    // The account must be verified with the code the backend recorded for that e-mail before login
    // succeeds.
    activity.session.request("signup", account);
    activity.session.request("verify", new JSONObject().put("email", "ana@example.com")
        .put("code", backend.lastCode("ana@example.com")));
    JSONObject summary = activity.session.request("login", account);
    assertTrue(summary.getBoolean("signedIn"));
    assertEquals("ana@example.com", activity.session.user().getString("email"));
    controller.destroy();
  }
}
