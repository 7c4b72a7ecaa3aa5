/*
 * Keeps the signed-in account on the device and sends every account call to the backend. State is
 * a small JSON object with an encrypted "session" string and a "reauthenticate" flag, loaded and
 * saved through a Store, with SharedPreferences as the default. The session string holds the
 * tokens, an expiry in epoch seconds and a user profile. request maps an action to a route and
 * gets a bearer through token, which refreshes near expiry. It then folds returned profiles or new
 * tokens back into storage via updateProfile or accept. The public methods are synchronized on the
 * instance, and the private helpers are only reached from code already holding that lock.
 */
package com.beltavel.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class AccountSession {
  /**
   * read returns the whole state object and write replaces it, so callers read, modify and write
   * the full object back.
   */
  static interface Store {
    JSONObject read() throws Exception;
    void write(JSONObject state) throws Exception;
  }

  /**
   * An empty bearerToken is passed for routes that need no sign-in, and a null body for GET
   * requests.
   */
  static interface Transport {
    JSONObject call(String route, String method, JSONObject body, String bearerToken) throws Exception;
  }

  static interface Codec {
    String encrypt(String value) throws Exception;
    String decrypt(String value) throws Exception;
  }

  /**
   * Called with the incoming user id before any new tokens are stored; throwing from it aborts
   * accept and leaves the saved session untouched.
   */
  static interface IdentityGuard {
    void beforeAccept(String userId) throws Exception;
  }

  /**
   * code carries a short uppercase category such as UNAUTHORIZED, SERVER_ERROR, STORAGE or
   * VALIDATION alongside the user-facing message.
   */
  static final class Failure extends Exception {
    final String code;

    Failure(String message, String code) {
      super(message);
      this.code = code;
    }
  }

  private final Store store;
  private final Transport transport;
  private final Codec codec;
  private final IdentityGuard guard;

  AccountSession(Context context, Transport transport, Codec codec, IdentityGuard guard) {
    // Uses an app-private preference file, so instances built from the same Context share one
    // stored session.
    this(new PreferenceStore(context.getSharedPreferences("account-session", Context.MODE_PRIVATE)), transport, codec, guard);
  }

  AccountSession(SharedPreferences preferences, Transport transport, Codec codec, IdentityGuard guard) {
    this(new PreferenceStore(preferences), transport, codec, guard);
  }

  AccountSession(Store store, Transport transport, Codec codec, IdentityGuard guard) {
    this.store = store;
    this.transport = transport;
    this.codec = codec;
    this.guard = guard;
  }

  /**
   * Checks only that an encrypted blob exists without decrypting it, so a blob that later fails to
   * open still counts as a session here.
   */
  synchronized boolean hasSession() throws Exception {
    return store.read().has("session");
  }

  synchronized boolean needsAuthentication() throws Exception {
    return store.read().optBoolean("reauthenticate", false);
  }

  /**
   * Returns a copy of the stored profile with every display field present, defaulting to empty
   * strings and complete=false, or an empty object when signed out; editing the result does not
   * change storage.
   */
  synchronized JSONObject user() throws Exception {
    JSONObject session = read();
    if (session == null) return new JSONObject();
    JSONObject user = new JSONObject(session.getJSONObject("user").toString());
    user.put("userId", user.optString("id", ""));
    for (String key : new String[] {"firstName", "lastName", "displayName", "email", "phone"}) {
      if (!user.has(key)) user.put(key, "");
    }
    if (!user.has("complete")) user.put("complete", false);
    return user;
  }

  /**
   * Keeps the tokens but sets the flag that makes token() refuse them until a new sign-in passes
   * through accept.
   */
  synchronized void invalidate() throws Exception {
    JSONObject state = store.read();
    state.put("reauthenticate", true);
    store.write(state);
  }

  synchronized void clear() throws Exception {
    store.write(new JSONObject());
  }

  /**
   * Validates a sign-in or refresh response, merges the profile and replaces the whole stored
   * state with the new session.
   */
  private JSONObject accept(JSONObject response) throws Exception {
    String accessToken = response.optString("accessToken", "");
    String refreshToken = response.optString("refreshToken", "");
    JSONObject user = response.optJSONObject("user");
    // Missing tokens, tokens over the length caps, a user without id and a missing or non-positive
    // expiresAt are rejected before anything is written.
    if (accessToken.isEmpty() || refreshToken.isEmpty() || accessToken.length() > 16000 || refreshToken.length() > 4096
        || user == null || user.optString("id", "").isEmpty() || response.optLong("expiresAt", 0L) <= 0L) {
      throw new Failure("El servicio devolvió una sesión incompleta.", "SERVER_ERROR");
    }
    guard.beforeAccept(user.getString("id"));
    JSONObject profile = new JSONObject()
        .put("id", user.getString("id"))
        .put("userId", user.getString("id"))
        .put("email", user.optString("email", ""))
        .put("phone", user.optString("phone", ""));
    // Profile fields are layered: response values win, then values from the previous session when
    // it is the same user, then the email and phone seeded above. A refresh that omits firstName
    // keeps the stored "Ana", while a sign-in as a different user drops it.
    JSONObject previous = read();
    if (previous != null && user.getString("id").equals(previous.getJSONObject("user").optString("id", ""))) {
      JSONObject oldUser = previous.getJSONObject("user");
      for (String key : new String[] {"firstName", "lastName", "displayName", "email", "phone", "complete"}) {
        if (oldUser.has(key)) profile.put(key, oldUser.get(key));
      }
    }
    for (String key : new String[] {"firstName", "lastName", "displayName", "email", "phone", "complete"}) {
      if (user.has(key)) profile.put(key, user.get(key));
    }
    JSONObject session = new JSONObject()
        .put("accessToken", accessToken)
        .put("refreshToken", refreshToken)
        .put("expiresAt", response.getLong("expiresAt"))
        .put("user", profile);
    // Writing a fresh object discards other state keys and clears reauthenticate, which is how a
    // new sign-in lifts invalidate().
    store.write(new JSONObject().put("session", codec.encrypt(session.toString())).put("reauthenticate", false));
    // needsWorkshop is always true here, and the caller gets the merged profile rather than the
    // raw server response.
    return new JSONObject().put("signedIn", true).put("user", session.getJSONObject("user")).put("needsWorkshop", true);
  }

  /**
   * Refreshes first when forced or when expiresAt is within 60 seconds of now; for example,
   * expiresAt 1000 with the clock at 945 seconds triggers a refresh.
   */
  synchronized String token(boolean forceRefresh) throws Exception {
    JSONObject session = read();
    if (session == null || needsAuthentication()) {
      throw new Failure("Volvé a ingresar con tu correo y contraseña. Los cambios pendientes siguen guardados.", "UNAUTHORIZED");
    }
    if (forceRefresh || session.optLong("expiresAt") <= System.currentTimeMillis() / 1000L + 60L) {
      // The refresh sends the refresh token in the body with an empty bearer, so it does not
      // recurse into token().
      JSONObject refreshed = transport.call("/api/account/refresh", "POST",
          new JSONObject().put("refreshToken", session.getString("refreshToken")), "");
      JSONObject refreshedUser = refreshed == null ? null : refreshed.optJSONObject("user");
      Object refreshedUserId = refreshedUser == null ? null : refreshedUser.opt("id");
      // The refreshed user id must be a non-blank string equal to the stored id; otherwise nothing
      // is stored and the old session stays as it was.
      if (!(refreshedUserId instanceof String)
          || ((String) refreshedUserId).trim().isEmpty()) {
        throw new Failure("El servidor devolvió una sesión incompleta. Los cambios siguen guardados.", "SERVER_ERROR");
      }
      if (!session.getJSONObject("user").optString("id", "").equals(refreshedUserId)) {
        throw new Failure("La sesión renovada pertenece a otra cuenta. Los cambios se conservaron.", "UNAUTHORIZED");
      }
      accept(refreshed);
      // Re-read because accept stored the new tokens encrypted while the local copy still holds
      // the old ones.
      session = read();
    }
    return session.getString("accessToken");
  }

  /**
   * Applies a server profile to the stored session; a null session or profile is a no-op, and an
   * empty or foreign id throws without writing.
   */
  private void updateProfile(JSONObject profile) throws Exception {
    JSONObject session = read();
    if (session == null || profile == null) return;
    JSONObject user = session.getJSONObject("user");
    // Prefers "userId" and falls back to "id".
    String userId = profile.optString("userId", profile.optString("id", ""));
    if (userId.isEmpty() || !userId.equals(user.optString("id", ""))) {
      throw new Failure("El perfil recibido pertenece a otra cuenta.", "SERVER_ERROR");
    }
    for (String key : new String[] {"firstName", "lastName", "displayName", "email", "phone", "complete"}) {
      if (profile.has(key)) user.put(key, profile.get(key));
    }
    user.put("userId", userId);
    // write keeps the current reauthenticate flag, unlike accept, which resets it.
    write(session);
  }

  synchronized JSONObject request(String action, JSONObject payload) throws Exception {
    // Works on a copy so the caller's payload keeps its "action" key while the server body does
    // not get it.
    JSONObject request = new JSONObject(payload.toString());
    request.remove("action");
    String route;
    String method = "POST";
    boolean authenticated = true;
    // Unknown actions fail with VALIDATION before any network call; every route not marked public
    // is sent with a bearer.
    switch (action) {
      case "config":
        route = "/config"; method = "GET"; authenticated = false; break;
      case "signup":
        route = "/signup"; authenticated = false; break;
      case "login":
        route = "/login"; authenticated = false; break;
      case "verify":
        route = "/verify"; authenticated = false; break;
      case "recover":
        route = "/recover"; authenticated = false; break;
      case "recoverVerify":
        route = "/recover/verify"; authenticated = false; break;
      case "recoverFinish":
        route = "/recover/finish"; authenticated = false; break;
      case "bootstrap":
        route = "/bootstrap"; break;
      case "profile":
      case "workshops":
      case "members":
      case "invitations":
        route = "/" + action; method = "GET"; break;
      case "profile/save":
      case "workshops/create":
      case "workshops/join":
      case "members/remove":
      case "invitations/create":
      case "invitations/revoke":
        route = "/" + action; break;
      case "security":
        route = "/security"; method = "GET"; break;
      case "password":
        route = "/password"; break;
      case "phoneStart":
        route = "/phone/start"; break;
      case "phoneVerify":
        route = "/phone/verify"; break;
      case "alternateStart":
        route = "/alternate/start"; break;
      case "alternateVerify":
        route = "/alternate/verify"; break;
      case "logout":
        route = "/logout"; break;
      default:
        throw new Failure("La operación de cuenta no está disponible.", "VALIDATION");
    }
    JSONObject response = transport.call("/api/account" + route, method,
        method.equals("GET") ? null : request, authenticated ? token(false) : "");
    // login and verify return accept's summary instead of the server response.
    if ("login".equals(action) || "verify".equals(action)) return accept(response);
    if ("profile".equals(action) || "profile/save".equals(action)) {
      // Profile endpoints may return the profile under "user", under "profile" or as the body
      // itself, checked in that order.
      updateProfile(response.optJSONObject("user") != null ? response.getJSONObject("user")
          : response.optJSONObject("profile") != null ? response.getJSONObject("profile") : response);
    } else if (response.optJSONObject("user") != null) {
      updateProfile(response.getJSONObject("user"));
    }
    // A password change that asks for a new sign-in keeps the tokens but blocks them; logout wipes
    // stored state only after the server call returns.
    if ("password".equals(action) && response.optBoolean("signInRequired")) invalidate();
    if ("logout".equals(action)) clear();
    return response;
  }

  /**
   * Returns null when nothing is stored; a blob that cannot be decrypted or parsed becomes a
   * STORAGE failure and is left in place, not cleared.
   */
  private JSONObject read() throws Exception {
    String encrypted = store.read().optString("session", "");
    if (encrypted.isEmpty()) return null;
    try {
      return new JSONObject(codec.decrypt(encrypted));
    } catch (Exception ignored) {
      throw new Failure("No se pudo abrir la sesión guardada. Los registros locales se conservaron.", "STORAGE");
    }
  }

  private void write(JSONObject session) throws Exception {
    JSONObject state = store.read();
    state.put("session", codec.encrypt(session.toString()));
    store.write(state);
  }

  private static final class PreferenceStore implements Store {
    private final SharedPreferences prefs;

    PreferenceStore(SharedPreferences prefs) {
      this.prefs = prefs;
    }

    @Override public JSONObject read() throws Exception {
      JSONObject state = new JSONObject();
      if (prefs.contains("session")) state.put("session", prefs.getString("session", ""));
      state.put("reauthenticate", prefs.getBoolean("reauthenticate", false));
      return state;
    }

    @Override public void write(JSONObject state) throws Exception {
      // Clearing the editor first removes any key other than session and reauthenticate on every
      // write; commit is synchronous, so a failed save surfaces as STORAGE.
      SharedPreferences.Editor editor = prefs.edit().clear();
      if (state.has("session")) editor.putString("session", state.getString("session"));
      editor.putBoolean("reauthenticate", state.optBoolean("reauthenticate", false));
      if (!editor.commit()) {
        throw new Failure("No se pudo guardar la sesión en el teléfono.", "STORAGE");
      }
    }
  }
}
