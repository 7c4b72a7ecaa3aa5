/*
 * Drives AccountSession against an in-memory store, a scripted transport and a prefix codec, to
 * check how it treats incomplete, mismatched or failing replies. Each test queues replies in call
 * order; the transport removes one per call and throws it if it is an Exception. state holds
 * whatever the session last wrote, so a test can compare it before and after a refused call or
 * corrupt it directly.
 */
package com.beltavel.app;

import static com.beltavel.app.AccountSessionTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;

import org.json.JSONObject;
import org.junit.Test;

/** The session rules against replies that the backend should never send. */
public class AccountSessionRulesTest {
  private JSONObject state = new JSONObject();
  private final ArrayDeque<Object> replies = new ArrayDeque<>();
  private boolean guardFails;

  private final AccountSession session = new AccountSession(new AccountSession.Store() {
    // read parses a copy from text, so the session can change state only through write.
    @Override public JSONObject read() throws Exception { return new JSONObject(state.toString()); }
    @Override public void write(JSONObject next) { state = next; }
  }, (route, method, body, token) -> {
    Object reply = replies.remove();
    if (reply instanceof Exception) throw (Exception) reply;
    return (JSONObject) reply;
  }, new AccountSession.Codec() {
    @Override public String encrypt(String value) { return "enc:" + value; }
    @Override public String decrypt(String value) throws Exception {
      // Any stored value without the enc: prefix throws, the same way a value the real codec
      // cannot open does.
      if (!value.startsWith("enc:")) throw new Exception("codec");
      return value.substring(4);
    }
  }, userId -> { if (guardFails) throw new Exception("guard"); });

  private static JSONObject signedIn(String userId, long expiresAt) throws Exception {
    // The access token joins the user id and expiry, for example u1 with 4000000000 gives
    // a-u14000000000, so a test can tell which reply a token came from.
    return new JSONObject().put("ok", true).put("accessToken", "a-" + userId + expiresAt)
        .put("refreshToken", "r-" + userId).put("expiresAt", expiresAt)
        .put("user", new JSONObject().put("id", userId).put("firstName", "Ana"));
  }

  private void signIn(String userId, long expiresAt) throws Exception {
    replies.add(signedIn(userId, expiresAt));
    session.request("login", new JSONObject());
  }

  @Test public void anIncompleteOrGuardedSignInStoresNothing() throws Exception {
    // A reply with an empty refresh token, then one with an empty user id, must both be refused as
    // SERVER_ERROR and leave no session behind.
    replies.add(signedIn("u1", 99).put("refreshToken", ""));
    assertEquals("SERVER_ERROR", refused(() -> session.request("login", new JSONObject())).code);
    replies.add(signedIn("", 99));
    assertEquals("SERVER_ERROR", refused(() -> session.request("verify", new JSONObject())).code);
    assertFalse(session.hasSession());
    signIn("u1", Long.MAX_VALUE / 2000);
    guardFails = true;
    replies.add(signedIn("u2", 99));
    // The guard's own exception reaches the caller as it was thrown, and u1 stays the stored user.
    assertEquals("guard", assertThrows(Exception.class, () -> session.request("login", new JSONObject())).getMessage());
    assertEquals("u1", session.user().getString("userId"));
  }

  @Test public void profileFieldsCarryOverOnlyForTheSameAccount() throws Exception {
    signIn("u1", 4_000_000_000L);
    // A new sign-in for u1 without a first name keeps Ana, while the next one, for u2, clears it
    // to an empty string.
    replies.add(signedIn("u1", 4_000_000_001L).put("user", new JSONObject().put("id", "u1")));
    session.request("login", new JSONObject());
    assertEquals("Ana", session.user().getString("firstName"));
    replies.add(signedIn("u2", 4_000_000_001L).put("user", new JSONObject().put("id", "u2")));
    session.request("login", new JSONObject());
    assertEquals("", session.user().getString("firstName"));
    // A profile reply for another user id, u9, is refused while u2 is signed in.
    replies.add(new JSONObject().put("user", new JSONObject().put("id", "u9")));
    assertEquals("SERVER_ERROR", refused(() -> session.request("profile", new JSONObject())).code);
  }

  @Test public void aRefreshForAnotherOrNoAccountKeepsTheOldSession() throws Exception {
    // Expiry 1 is long past, so each token(false) below must refresh and consumes one queued
    // reply.
    signIn("u1", 1);
    String before = state.toString();
    replies.add(signedIn("u2", 4_000_000_000L));
    assertEquals("UNAUTHORIZED", refused(() -> session.token(false)).code);
    // A blank user id counts as no account, and neither refused refresh writes to state.
    replies.add(signedIn("u1", 4_000_000_000L).put("user", new JSONObject().put("id", " ")));
    assertEquals("SERVER_ERROR", refused(() -> session.token(false)).code);
    assertEquals(before, state.toString());
    replies.add(signedIn("u1", 4_000_000_000L));
    assertEquals("a-u14000000000", session.token(false));
  }

  @Test public void logoutKeepsTheSessionWhenTheCallFails() throws Exception {
    signIn("u1", 4_000_000_000L);
    replies.add(new AccountSession.Failure("sin red", "NETWORK"));
    assertEquals("NETWORK", refused(() -> session.request("logout", new JSONObject())).code);
    assertTrue(session.hasSession());
    // With a corrupt stored session, user() reports STORAGE and leaves the bad value in place
    // rather than clearing it.
    state.put("session", "basura");
    assertEquals("STORAGE", refused(() -> session.user()).code);
    assertEquals("basura", state.getString("session"));
  }
}
