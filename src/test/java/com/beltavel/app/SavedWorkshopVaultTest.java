/*
 * Drives the SavedWorkshopVault owned by a live MainActivity and checks it against the two live
 * preference files it keeps in step with, "workshop" and "account-session". signIn() runs a real
 * AccountSession through a transport that answers every request with a session for the given user
 * id. install() adds an account workshop, whose vault id becomes account:uid:workshopId. queue()
 * writes an encrypted offline queue file, so pending counts and forced removal can be seen.
 */
package com.beltavel.app;

import static com.beltavel.app.AccountSessionTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The saved workshops of MainActivity's vault, with sessions signed in through AccountSession. */
@RunWith(RobolectricTestRunner.class)
public class SavedWorkshopVaultTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences liveWorkshop = context.getSharedPreferences("workshop", Context.MODE_PRIVATE);
  private final SharedPreferences liveAccount = context.getSharedPreferences("account-session", Context.MODE_PRIVATE);
  private ActivityController<MainActivity> controller;
  private SavedWorkshopVault vault;
  private StoredKeyCodec codec;

  @Before public void launch() throws Exception {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    vault = controller.get().vault;
    codec = new StoredKeyCodec(context);
  }

  @After public void leave() {
    controller.destroy();
  }

  private void signIn(String uid) throws Exception {
    // The transport ignores route, method, body and token, so any request gets the same reply. The
    // last argument is called with a user id, and here it makes the vault capture the active
    // workshop.
    new AccountSession(context, (route, method, body, token) -> new JSONObject().put("accessToken", "a-" + uid)
        .put("refreshToken", "r").put("expiresAt", 4_000_000_000L)
        .put("user", new JSONObject().put("id", uid).put("email", uid + "@example.com")),
        codec, userId -> vault.captureActive()).request("login", new JSONObject());
  }

  private static String scope(String owner) throws Exception {
    // Uses an unsaved connection with an empty endpoint, so only the owner varies; install()
    // passes uid + workshopId, for example "u1w1".
    return OfflineScope.forConnection(false, "", owner, "anonimo");
  }

  private void install(String uid, String workshopId) throws Exception {
    vault.installAccountWorkshop(new JSONObject().put("accountMode", true).put("accountUid", uid)
        .put("workshopId", workshopId).put("offlineScope", scope(uid + workshopId)).put("name", "Taller " + workshopId));
  }

  private JSONObject listed(String id) throws Exception {
    // Gives null when the id is not listed, so a later getBoolean on the result throws.
    JSONArray workshops = vault.list().getJSONArray("workshops");
    for (int index = 0; index < workshops.length(); index++) {
      if (workshops.getJSONObject(index).getString("id").equals(id)) return workshops.getJSONObject(index);
    }
    return null;
  }

  private File queue(String scope, int changes) throws Exception {
    // The vault finds a scope's queue by the name offline-<scope>.enc in the app's files
    // directory, encrypted with the same StoredKeyCodec. The queue holds 0 to changes − 1, so two
    // entries read back as a pendingCount of 2.
    File file = new File(context.getFilesDir(), "offline-" + scope + ".enc");
    JSONArray queue = new JSONArray();
    for (int index = 0; index < changes; index++) queue.put(index);
    Files.write(file.toPath(), codec.encrypt(new JSONObject().put("queue", queue).toString())
        .getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test public void installsListsSelectsAndForgetsWorkshops() throws Exception {
    signIn("u1");
    install("u1", "w1");
    install("u1", "w2");
    // The latest install becomes active, both in the live preferences and in the vault's activeId.
    assertEquals("w2", liveWorkshop.getString("workshopId", ""));
    assertEquals("account:u1:w2", vault.list().getString("activeId"));
    assertFalse(listed("account:u1:w1").getBoolean("requiresLogin"));
    assertEquals(scope("u1w1"), vault.accountWorkshopScope("u1", "w1"));
    File pending = queue(scope("u1w1"), 2);
    assertEquals(2, listed("account:u1:w1").getInt("pendingCount"));

    vault.select("account:u1:w1");
    assertEquals("w1", liveWorkshop.getString("workshopId", ""));
    // Pending offline changes block a plain forget; refused() returns what the call threw so its
    // code can be checked.
    assertEquals("PENDING_CHANGES", refused(() -> vault.forget("account:u1:w1", false)).code);
    // Forcing removes the entry and its queue file and clears the live workshop, but the live
    // account session stays.
    assertTrue(vault.forget("account:u1:w1", true).getBoolean("removedActive"));
    assertFalse(pending.exists());
    assertFalse(liveWorkshop.contains("workshopId"));
    assertTrue(liveAccount.contains("session"));
    // Forgetting the last entry returns an empty list.
    assertEquals(0, vault.forget("account:u1:w2", false).getJSONArray("workshops").length());
    // A forgotten id can no longer be selected.
    assertEquals("NOT_FOUND", refused(() -> vault.select("account:u1:w1")).code);
  }

  @Test public void beginsAndCancelsAnAddAndForgetsTheActiveOne() throws Exception {
    signIn("u1");
    install("u1", "w1");
    // While an add is in progress the live workshop is cleared, and cancelAdd puts the active one
    // back.
    vault.beginAdd();
    assertTrue(vault.list().getBoolean("adding"));
    assertFalse(liveWorkshop.contains("workshopId"));
    vault.cancelAdd();
    assertEquals("w1", liveWorkshop.getString("workshopId", ""));
    vault.forgetActive();
    // Once the active entry is forgotten, cancelling an add has nothing to restore and the vault
    // is empty.
    vault.cancelAdd();
    assertFalse(liveWorkshop.contains("workshopId"));
    assertEquals(0, vault.list().getJSONArray("workshops").length());
  }

  @Test public void anotherAccountKeepsTheOpenWorkshopAndSignOutLocksIt() throws Exception {
    signIn("u1");
    install("u1", "w1");
    // Signing in as u2 locks u1's workshop: it now needs a login, and selecting it is refused as
    // UNAUTHORIZED.
    signIn("u2");
    assertTrue(listed("account:u1:w1").getBoolean("requiresLogin"));
    assertEquals("UNAUTHORIZED", refused(() -> vault.select("account:u1:w1")).code);
    // Signing u2 out removes the live account session.
    vault.signOutAccount("u2");
    assertFalse(liveAccount.contains("session"));
    signIn("u1");
    // Once u1 signs in again, the selected entry shows that account's e-mail.
    vault.select("account:u1:w1");
    assertEquals("u1@example.com", listed("account:u1:w1").getString("accountEmail"));
    // Signing out the account of the active workshop clears the live workshop and locks the entry
    // again.
    vault.signOutAccount("u1");
    assertFalse(liveWorkshop.contains("workshopId"));
    assertTrue(listed("account:u1:w1").getBoolean("requiresLogin"));
  }

  @Test public void backgroundEntriesWriteBackIntoTheVaultAndTheLiveWorkshop() throws Exception {
    liveWorkshop.edit().putString("workshopId", "L1").putString("token", "t").commit();
    // A workshop with no account is captured under its own workshop id.
    vault.captureActive();
    assertEquals("L1", vault.backgroundEntries().get(0).id);
    signIn("u1");
    install("u1", "w1");
    List<SavedWorkshopVault.BackgroundEntry> entries = vault.backgroundEntries();
    // After u1's install, only the account workshop is offered for background sync, and L1 is not
    // found by id.
    assertEquals(1, entries.size());
    SavedWorkshopVault.BackgroundEntry entry = entries.get(0);
    assertNull(vault.backgroundEntry("L1"));

    // The entry's workshop preferences write through: a commit updates the live preferences, since
    // the entry is active, and also the vault's listing.
    assertTrue(entry.workshop.edit().putString("name", "Taller Nuevo").commit());
    assertEquals("Taller Nuevo", liveWorkshop.getString("name", ""));
    assertEquals("Taller Nuevo", listed("account:u1:w1").getString("name"));
    // Changing the workshop id is refused, and commit returns false.
    assertFalse(entry.workshop.edit().putString("workshopId", "w9").commit());
    String other = codec.encrypt(new JSONObject().put("user", new JSONObject().put("id", "u2")).toString());
    // A session belonging to another user id is refused the same way.
    assertFalse(entry.account.edit().putString("session", other).commit());
    // The refused commits left the name written earlier in place.
    assertEquals("Taller Nuevo", entry.workshop.getString("name", ""));

    // A session renewed outside the vault reaches the saved entries on sync.
    new AccountSession(context, (route, method, body, token) -> new JSONObject().put("accessToken", "b")
        .put("refreshToken", "r2").put("expiresAt", 4_000_000_001L).put("user", new JSONObject().put("id", "u1")),
        codec, userId -> { }).request("login", new JSONObject());
    // Copies the session now in the live preferences into the saved entry of that same user.
    vault.syncAccountSession();
    assertEquals(liveAccount.getString("session", ""),
        vault.backgroundEntry("account:u1:w1").account.getString("session", ""));
  }
}
