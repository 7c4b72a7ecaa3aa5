package com.beltavel.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * The start: makes the codec, the saved-workshop vault and the account session, and counts itself
 * in so that the last activity leaving schedules the background job.
 */
public final class MainActivity extends Activity {
  SavedWorkshopVault vault;
  AccountSession session;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NativeSyncRuntime.enterActivity();
    try {
      StoredKeyCodec codec = new StoredKeyCodec(this);
      vault = new SavedWorkshopVault(this, codec);
      // The live workshop is saved under its own account before another session replaces it.
      session = new AccountSession(this, new HttpsTransport(this), codec, userId -> vault.captureActive());
      vault.startup();
    } catch (Exception failure) {
      Toast.makeText(this, failure.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  @Override protected void onDestroy() {
    NativeSyncRuntime.leaveActivity(this);
    super.onDestroy();
  }
}
