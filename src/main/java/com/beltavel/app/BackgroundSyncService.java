package com.beltavel.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The job that NativeSyncRuntime schedules. It renews the sessions of saved workshops that
 * background work may use, then schedules the next run.
 */
public final class BackgroundSyncService extends JobService {
  @Override public boolean onStartJob(JobParameters params) {
    // The open app syncs itself.
    if (NativeSyncRuntime.hasActivity()) return false;
    new Thread(() -> {
      try {
        if (NativeSyncRuntime.beginAttempt(this, false).getBoolean("allowed")) renewSessions();
      } catch (Exception ignored) {
        // The next run tries again.
      }
      NativeSyncRuntime.schedule(this);
      jobFinished(params, false);
    }, "BeltaVel-sync").start();
    return true;
  }

  private void renewSessions() throws Exception {
    StoredKeyCodec codec = new StoredKeyCodec(this);
    SavedWorkshopVault vault = new SavedWorkshopVault(this, codec);
    HttpsTransport transport = new HttpsTransport(this);
    vault.syncAccountSession();
    for (SavedWorkshopVault.BackgroundEntry entry : vault.backgroundEntries()) {
      AccountSession session = new AccountSession(entry.account, transport, codec, userId -> vault.captureActive());
      try {
        // Renews a session close to expiry and writes it back through the entry's preferences.
        if (session.hasSession()) session.token(false);
      } catch (Exception ignored) {
        // One entry's failure does not stop the others.
      }
    }
  }

  @Override public boolean onStopJob(JobParameters params) {
    return true;
  }
}
