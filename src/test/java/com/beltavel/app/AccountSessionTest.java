/*
 * Runs account flows end to end through the AccountSession that MainActivity builds and its real
 * HttpsTransport, against a backend started once for the class. Each test launches a fresh
 * activity and destroys it afterwards, and verification codes are read back with backend.lastCode.
 * The backend keeps its accounts across tests, so each test signs up with its own address.
 */
package com.beltavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackendStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The account jobs through MainActivity's own session and the real transport. */
@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest {
  /**
   * Static because it outlives single tests; anUnreachableBackendIsANetworkFailure stops it and
   * puts a new one here.
   */
  private static BackendStandIn backend;
  private ActivityController<MainActivity> controller;
  private AccountSession session;

  @BeforeClass public static void startBackend() throws Exception {
    backend = BackendStandIn.start();
  }

  @AfterClass public static void stopBackend() {
    backend.stop();
  }

  @Before public void launch() {
    // Reset to an hour before each test because renewsTheTokenNearExpiryAndWhenForced lowers it.
    backend.sessionSeconds = 3600;
    // setup runs onCreate, so the session and vault exist before the test body starts.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    session = controller.get().session;
  }

  @After public void leave() {
    controller.destroy();
  }

  private static JSONObject account(String email) throws Exception {
    return new JSONObject().put("email", email).put("password", "secreto123");
  }

  /**
   * Signs up, then confirms with the latest code sent to that address; the verify reply is
   * returned, and it signs the account in.
   */
  private JSONObject signUp(String email) throws Exception {
    session.request("signup", account(email));
    return session.request("verify", new JSONObject().put("email", email).put("code", backend.lastCode(email)));
  }

  /**
   * Package-visible so AccountSessionRulesTest can reuse it; returns the Failure so the caller can
   * check its code.
   */
  static AccountSession.Failure refused(ThrowingRunnable call) {
    return assertThrows(AccountSession.Failure.class, call);
  }

  @Test public void signsUpVerifiesAndSignsInWithTheSessionStoredEncrypted() throws Exception {
    JSONObject verified = signUp("ana@example.com");
    assertTrue(verified.getBoolean("signedIn"));
    assertTrue(verified.getBoolean("needsWorkshop"));
    assertEquals("INVALID_CREDENTIALS", refused(() -> session.request("login",
        account("ana@example.com").put("password", "equivocada"))).code);
    JSONObject summary = session.request("login", account("ana@example.com"));
    assertEquals(summary.getJSONObject("user").getString("id"), session.user().getString("userId"));
    assertEquals("ana@example.com", session.user().getString("email"));
    // Reads the raw preference the session writes; finding the email or the current access token
    // in it would mean the session is stored as plain text.
    String stored = RuntimeEnvironment.getApplication()
        .getSharedPreferences("account-session", Context.MODE_PRIVATE).getString("session", "");
    assertFalse(stored.contains("ana@example.com"));
    assertFalse(stored.contains(session.token(false)));
    // A code of the wrong shape is refused as INVALID_CODE.
    assertEquals("INVALID_CODE", refused(() -> session.request("verify",
        new JSONObject().put("email", "ana@example.com").put("code", "000000x"))).code);
  }

  @Test public void recoversAccessWithACode() throws Exception {
    signUp("rita@example.com");
    // clear drops the local session first, so recovery runs while signed out.
    session.clear();
    session.request("recover", new JSONObject().put("email", "rita@example.com"));
    // The code returns a resetToken, which recoverFinish then spends together with the new
    // password.
    String reset = session.request("recoverVerify", new JSONObject().put("email", "rita@example.com")
        .put("code", backend.lastCode("rita@example.com"))).getString("resetToken");
    session.request("recoverFinish", new JSONObject().put("resetToken", reset).put("password", "nueva12345"));
    assertTrue(session.request("login", account("rita@example.com").put("password", "nueva12345"))
        .getBoolean("signedIn"));
  }

  @Test public void renewsTheTokenNearExpiryAndWhenForced() throws Exception {
    // With 30-second sessions every token(false) renews, and the renewal is again 30 seconds long,
    // so the call after switching to an hour renews once more; from then on token(false) returns
    // the same token until token(true) forces a new one.
    backend.sessionSeconds = 30;
    signUp("beto@example.com");
    String renewed = session.token(false);
    backend.sessionSeconds = 3600;
    String lasting = session.token(false);
    assertNotEquals(renewed, lasting);
    assertEquals(lasting, session.token(false));
    assertNotEquals(lasting, session.token(true));
  }

  @Test public void readsAndSavesTheProfile() throws Exception {
    signUp("caro@example.com");
    // A new account has no names, so its profile is incomplete until profile/save stores them, and
    // the local user reflects them too.
    assertFalse(session.request("profile", new JSONObject()).getJSONObject("user").getBoolean("complete"));
    session.request("profile/save", new JSONObject().put("firstName", "Carolina").put("lastName", "Paz"));
    assertEquals("Carolina", session.user().getString("firstName"));
    assertTrue(session.user().getBoolean("complete"));
    assertEquals("us-east-2", session.request("config", new JSONObject()).getString("region"));
  }

  @Test public void teamCallsCarryTheBearerToken() throws Exception {
    signUp("duenio@example.com");
    String workshopId = session.request("workshops/create", new JSONObject().put("name", "Taller Centro"))
        .getJSONObject("workshop").getString("workshopId");
    // invite is changed in place: put swaps its email before the second invitation, which is then
    // revoked.
    JSONObject invite = new JSONObject().put("workshopId", workshopId).put("email", "socio@example.com");
    session.request("invitations/create", invite);
    String code = backend.lastCode("socio@example.com");
    String revoked = session.request("invitations/create", invite.put("email", "otro@example.com"))
        .getJSONObject("invitation").getString("invitationId");
    session.request("invitations/revoke", new JSONObject().put("invitationId", revoked));
    // Both invitations are still listed, the revoked one included.
    assertEquals(2, session.request("invitations", new JSONObject()).getJSONArray("invitations").length());

    // Signing up as the partner replaces the owner's session, so the next calls act as the
    // partner.
    String partner = signUp("socio@example.com").getJSONObject("user").getString("id");
    // The partner, not yet a member, may not remove anyone from the workshop.
    assertEquals("FORBIDDEN", refused(() -> session.request("members/remove",
        new JSONObject().put("workshopId", workshopId).put("userId", partner))).code);
    session.request("workshops/join", new JSONObject().put("code", code));
    assertEquals("member", session.request("bootstrap", new JSONObject())
        .getJSONArray("workshops").getJSONObject(0).getString("role"));

    // Signing in again as the owner switches the session back; members then lists owner and
    // partner.
    session.request("login", account("duenio@example.com"));
    assertEquals(2, session.request("members", new JSONObject()).getJSONArray("members").length());
    session.request("members/remove", new JSONObject().put("workshopId", workshopId).put("userId", partner));
    JSONArray left = session.request("members", new JSONObject()).getJSONArray("members");
    assertEquals(1, left.length());
    assertEquals("Taller Centro", session.request("workshops", new JSONObject())
        .getJSONArray("workshops").getJSONObject(0).getString("name"));
    session.clear();
    // With no stored session, an authenticated call fails as UNAUTHORIZED.
    assertEquals("UNAUTHORIZED", refused(() -> session.request("workshops", new JSONObject())).code);
  }

  @Test public void securityCallsPasswordChangeAndLogout() throws Exception {
    signUp("eli@example.com");
    session.request("phoneStart", new JSONObject().put("phone", "+5491155551234"));
    session.request("phoneVerify", new JSONObject().put("phone", "+5491155551234")
        .put("code", backend.lastCode("+5491155551234")));
    assertEquals("+5491155551234", session.user().getString("phone"));
    session.request("alternateStart", new JSONObject().put("email", "eli.alt@example.com"));
    session.request("alternateVerify", new JSONObject().put("email", "eli.alt@example.com")
        .put("code", backend.lastCode("eli.alt@example.com")));
    assertEquals("eli.alt@example.com", session.request("security", new JSONObject()).getString("alternateEmail"));

    // A password change demands a new sign-in: afterwards the session needs authentication and
    // token refuses to hand out a token.
    assertTrue(session.request("password", new JSONObject().put("currentPassword", "secreto123")
        .put("newPassword", "otraClave99")).getBoolean("signInRequired"));
    assertTrue(session.needsAuthentication());
    assertEquals("UNAUTHORIZED", refused(() -> session.token(false)).code);

    session.request("login", account("eli@example.com").put("password", "otraClave99"));
    assertFalse(session.needsAuthentication());
    session.request("logout", new JSONObject());
    assertFalse(session.hasSession());
    // An unknown route is refused as VALIDATION.
    assertEquals("VALIDATION", refused(() -> session.request("borrarTodo", new JSONObject())).code);
  }

  @Test public void anUnreachableBackendIsANetworkFailure() throws Exception {
    // With the backend stopped, the connection fails with an IOException, which HttpsTransport
    // reports as NETWORK; the finally block starts a new backend for the tests that follow.
    backend.stop();
    try {
      assertEquals("NETWORK", refused(() -> session.request("config", new JSONObject())).code);
    } finally {
      backend = BackendStandIn.start();
    }
  }
}
