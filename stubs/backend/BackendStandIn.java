// Stand-in for the app's account and workshop backend, an outside sign-in service that can't be
// had here. An HTTPS server on 127.0.0.1:443 with the self-signed certificate for backend.example
// in stubs/backend.p12; it keeps users, sessions, workshops, members, invitations and the codes it
// hands out in memory, and answers the /api/account routes in the envelope ApiResponse checks.
// The codes it "sends" are read back with lastCode(address), as a person reads a message.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStandIn {
  private static final List<String> GET_ROUTES =
      Arrays.asList("/config", "/profile", "/workshops", "/members", "/invitations", "/security");
  private static final List<String> POST_ROUTES = Arrays.asList("/signup", "/verify", "/login",
      "/refresh", "/recover", "/recover/verify", "/recover/finish", "/bootstrap", "/profile/save",
      "/workshops/create", "/workshops/join", "/members/remove", "/invitations/create",
      "/invitations/revoke", "/password", "/phone/start", "/phone/verify", "/alternate/start",
      "/alternate/verify", "/logout");
  private static final List<String> PUBLIC_ROUTES = Arrays.asList("/config", "/signup", "/verify",
      "/login", "/refresh", "/recover", "/recover/verify", "/recover/finish");

  /** Lifetime of the sessions it hands out; a run may shorten it to see a renewal. */
  public long sessionSeconds = 3600;

  private final HttpsServer server;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, JSONObject> usersByEmail = new HashMap<>();
  private final Map<String, JSONObject> usersById = new HashMap<>();
  private final Map<String, Grant> grantsByAccess = new HashMap<>();
  private final Map<String, Grant> grantsByRefresh = new HashMap<>();
  private final Map<String, String> codes = new HashMap<>();
  private final Map<String, String> outbox = new HashMap<>();
  private final Map<String, String> resetTokens = new HashMap<>();
  private final Map<String, JSONObject> workshops = new LinkedHashMap<>();
  private final Map<String, Map<String, String>> members = new HashMap<>();
  private final Map<String, JSONObject> invitations = new LinkedHashMap<>();

  private static final class Grant {
    final String userId, access, refresh;
    final long expiresAt;
    Grant(String userId, String access, String refresh, long expiresAt) {
      this.userId = userId; this.access = access; this.refresh = refresh; this.expiresAt = expiresAt;
    }
  }

  private static final class Refusal extends Exception {
    final int status;
    final String code;
    Refusal(int status, String code, String message) {
      super(message);
      this.status = status;
      this.code = code;
    }
  }

  private BackendStandIn() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/backend.p12"))) {
      keys.load(input, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    // Made at once, before another security provider can be put first (Robolectric's Conscrypt).
    context.createSSLEngine();
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", this::handle);
  }

  public static BackendStandIn start() throws Exception {
    BackendStandIn standIn = new BackendStandIn();
    standIn.server.start();
    return standIn;
  }

  public void stop() {
    server.stop(0);
  }

  /** The last code sent to an e-mail address or phone number. */
  public synchronized String lastCode(String address) {
    return outbox.get(address);
  }

  private void handle(HttpExchange exchange) {
    int status = 200;
    JSONObject reply;
    try {
      try (InputStream input = exchange.getRequestBody()) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        input.transferTo(bytes);
        String text = bytes.toString(StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        int at = path.indexOf("/api/account/");
        String route = at < 0 ? "" : path.substring(at + "/api/account".length());
        synchronized (this) {
          reply = answer(exchange.getRequestMethod(), route,
              exchange.getRequestHeaders().getFirst("Authorization"),
              exchange.getRequestHeaders().getFirst("x-region"),
              text.isEmpty() ? new JSONObject() : new JSONObject(text));
        }
      }
    } catch (Refusal refusal) {
      status = refusal.status;
      reply = failure(refusal.code, refusal.getMessage());
    } catch (Exception broken) {
      status = 400;
      reply = failure("VALIDATION", "La solicitud no es válida.");
    }
    try (OutputStream output = exchange.getResponseBody()) {
      byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(status, body.length);
      output.write(body);
    } catch (Exception ignored) {
      // The client went away.
    }
  }

  private static JSONObject failure(String code, String message) {
    try {
      return new JSONObject().put("ok", false).put("error", message).put("code", code);
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private static JSONObject ok() throws Exception {
    return new JSONObject().put("ok", true);
  }

  private JSONObject answer(String method, String route, String authorization, String region, JSONObject body)
      throws Exception {
    boolean get = GET_ROUTES.contains(route);
    if (!get && !POST_ROUTES.contains(route)) throw new Refusal(404, "NOT_FOUND", "La ruta no existe.");
    if (!method.equals(get ? "GET" : "POST")) {
      throw new Refusal(405, "METHOD_NOT_ALLOWED", "Método no permitido.");
    }
    JSONObject user = PUBLIC_ROUTES.contains(route) ? null : authenticate(authorization);
    String email = body.optString("email", "").trim().toLowerCase();
    switch (route) {
      case "/config":
        return ok().put("region", region == null ? "" : region).put("passwordMinLength", 8);
      case "/signup": {
        String password = body.optString("password", "");
        if (!email.contains("@") || password.length() < 8) {
          throw new Refusal(400, "VALIDATION", "Ingresá un correo válido y una contraseña de al menos 8 caracteres.");
        }
        JSONObject existing = usersByEmail.get(email);
        if (existing != null && existing.getBoolean("verified")) {
          throw new Refusal(409, "EMAIL_TAKEN", "Ya existe una cuenta con ese correo.");
        }
        JSONObject created = existing != null ? existing : new JSONObject()
            .put("id", "u-" + token(6)).put("email", email).put("verified", false).put("phone", "")
            .put("firstName", "").put("lastName", "").put("displayName", "").put("alternateEmail", "");
        created.put("password", password);
        usersByEmail.put(email, created);
        usersById.put(created.getString("id"), created);
        issue("verify", email, email);
        return ok().put("verificationRequired", true).put("email", email);
      }
      case "/verify": {
        JSONObject pending = usersByEmail.get(email);
        redeem("verify", email, body.optString("code"));
        pending.put("verified", true);
        return session(pending);
      }
      case "/login": {
        JSONObject known = usersByEmail.get(email);
        if (known == null || !known.getString("password").equals(body.optString("password"))) {
          throw new Refusal(401, "INVALID_CREDENTIALS", "El correo o la contraseña no son correctos.");
        }
        if (!known.getBoolean("verified")) {
          throw new Refusal(403, "EMAIL_NOT_VERIFIED", "Confirmá tu correo con el código que te enviamos.");
        }
        return session(known);
      }
      case "/refresh": {
        Grant old = grantsByRefresh.remove(body.optString("refreshToken"));
        if (old == null) throw new Refusal(401, "INVALID_REFRESH_TOKEN", "La sesión ya no es válida.");
        grantsByAccess.remove(old.access);
        return session(usersById.get(old.userId));
      }
      case "/recover":
        if (usersByEmail.containsKey(email)) issue("recover", email, email);
        // Says the same whether the account exists or not.
        return ok().put("sent", true);
      case "/recover/verify": {
        redeem("recover", email, body.optString("code"));
        String reset = token(16);
        resetTokens.put(reset, usersByEmail.get(email).getString("id"));
        return ok().put("resetToken", reset);
      }
      case "/recover/finish": {
        String password = body.optString("password", "");
        if (password.length() < 8) throw new Refusal(400, "VALIDATION", "La contraseña debe tener al menos 8 caracteres.");
        String userId = resetTokens.remove(body.optString("resetToken"));
        if (userId == null) throw new Refusal(400, "INVALID_CODE", "El código venció. Pedí uno nuevo.");
        usersById.get(userId).put("password", password).put("verified", true);
        revokeAll(userId);
        return ok();
      }
      case "/bootstrap":
        return ok().put("user", publicUser(user)).put("workshops", workshopsOf(user));
      case "/profile":
        return ok().put("user", publicUser(user));
      case "/profile/save":
        for (String key : new String[] {"firstName", "lastName", "displayName"}) {
          if (body.has(key)) user.put(key, body.optString(key).trim());
        }
        return ok().put("user", publicUser(user));
      case "/workshops":
        return ok().put("workshops", workshopsOf(user));
      case "/workshops/create": {
        String name = body.optString("name", "").trim();
        if (name.isEmpty()) throw new Refusal(400, "VALIDATION", "Poné un nombre al taller.");
        String id = "w-" + token(6);
        workshops.put(id, new JSONObject().put("workshopId", id).put("name", name));
        members.put(id, new LinkedHashMap<>(Map.of(user.getString("id"), "owner")));
        return ok().put("workshop", workshop(id, user));
      }
      case "/workshops/join": {
        for (JSONObject invitation : invitations.values()) {
          if ("pending".equals(invitation.getString("status"))
              && invitation.getString("code").equals(body.optString("code"))
              && invitation.getString("email").equals(user.getString("email"))) {
            invitation.put("status", "accepted");
            String id = invitation.getString("workshopId");
            members.get(id).put(user.getString("id"), "member");
            return ok().put("workshop", workshop(id, user));
          }
        }
        throw new Refusal(400, "INVALID_CODE", "La invitación no es válida para esta cuenta.");
      }
      case "/members": {
        JSONArray list = new JSONArray();
        for (String id : workshops.keySet()) {
          if (!members.get(id).containsKey(user.getString("id"))) continue;
          for (Map.Entry<String, String> member : members.get(id).entrySet()) {
            list.put(new JSONObject().put("workshopId", id).put("userId", member.getKey())
                .put("email", usersById.get(member.getKey()).getString("email")).put("role", member.getValue()));
          }
        }
        return ok().put("members", list);
      }
      case "/members/remove": {
        Map<String, String> team = owned(user, body.optString("workshopId"));
        String role = team.get(body.optString("userId"));
        if (role == null) throw new Refusal(404, "NOT_FOUND", "Esa persona no es parte del taller.");
        if ("owner".equals(role)) throw new Refusal(409, "CONFLICT", "No se puede quitar al dueño del taller.");
        team.remove(body.optString("userId"));
        return ok();
      }
      case "/invitations": {
        JSONArray list = new JSONArray();
        for (JSONObject invitation : invitations.values()) {
          if ("owner".equals(members.get(invitation.getString("workshopId")).get(user.getString("id")))) {
            list.put(shown(invitation));
          }
        }
        return ok().put("invitations", list);
      }
      case "/invitations/create": {
        String workshopId = body.optString("workshopId");
        owned(user, workshopId);
        if (!email.contains("@")) throw new Refusal(400, "VALIDATION", "Ingresá un correo válido.");
        String id = "i-" + token(6);
        JSONObject invitation = new JSONObject().put("invitationId", id).put("workshopId", workshopId)
            .put("email", email).put("status", "pending").put("code", issue("invite", id, email));
        invitations.put(id, invitation);
        return ok().put("invitation", shown(invitation));
      }
      case "/invitations/revoke": {
        JSONObject invitation = invitations.get(body.optString("invitationId"));
        if (invitation == null) throw new Refusal(404, "NOT_FOUND", "La invitación no existe.");
        owned(user, invitation.getString("workshopId"));
        invitation.put("status", "revoked");
        return ok().put("invitation", shown(invitation));
      }
      case "/security": {
        int sessions = 0;
        for (Grant grant : grantsByAccess.values()) if (grant.userId.equals(user.getString("id"))) sessions++;
        return ok().put("email", user.getString("email")).put("phone", user.getString("phone"))
            .put("alternateEmail", user.getString("alternateEmail")).put("sessions", sessions);
      }
      case "/password": {
        if (!user.getString("password").equals(body.optString("currentPassword"))) {
          throw new Refusal(400, "INVALID_PASSWORD", "La contraseña actual no es correcta.");
        }
        String password = body.optString("newPassword", "");
        if (password.length() < 8) throw new Refusal(400, "VALIDATION", "La contraseña debe tener al menos 8 caracteres.");
        user.put("password", password);
        revokeAll(user.getString("id"));
        return ok().put("signInRequired", true);
      }
      case "/phone/start": {
        String phone = body.optString("phone", "").trim();
        if (phone.isEmpty()) throw new Refusal(400, "VALIDATION", "Ingresá un teléfono.");
        issue("phone", user.getString("id") + "|" + phone, phone);
        return ok().put("sent", true);
      }
      case "/phone/verify": {
        String phone = body.optString("phone", "").trim();
        redeem("phone", user.getString("id") + "|" + phone, body.optString("code"));
        user.put("phone", phone);
        return ok().put("user", publicUser(user));
      }
      case "/alternate/start":
        if (!email.contains("@")) throw new Refusal(400, "VALIDATION", "Ingresá un correo válido.");
        issue("alternate", user.getString("id") + "|" + email, email);
        return ok().put("sent", true);
      case "/alternate/verify":
        redeem("alternate", user.getString("id") + "|" + email, body.optString("code"));
        user.put("alternateEmail", email);
        return ok().put("alternateEmail", email);
      default: {
        // "/logout": ends only the session that calls.
        Grant grant = grantsByAccess.remove(authorization.substring("Bearer ".length()));
        grantsByRefresh.remove(grant.refresh);
        return ok();
      }
    }
  }

  private JSONObject authenticate(String authorization) throws Exception {
    Grant grant = authorization == null || !authorization.startsWith("Bearer ")
        ? null : grantsByAccess.get(authorization.substring("Bearer ".length()));
    if (grant == null) throw new Refusal(401, "UNAUTHORIZED", "Volvé a ingresar con tu cuenta.");
    if (grant.expiresAt <= System.currentTimeMillis() / 1000L) {
      throw new Refusal(401, "TOKEN_EXPIRED", "La sesión venció.");
    }
    return usersById.get(grant.userId);
  }

  private JSONObject session(JSONObject user) throws Exception {
    Grant grant = new Grant(user.getString("id"), token(32), token(32),
        System.currentTimeMillis() / 1000L + sessionSeconds);
    grantsByAccess.put(grant.access, grant);
    grantsByRefresh.put(grant.refresh, grant);
    return ok().put("accessToken", grant.access).put("refreshToken", grant.refresh)
        .put("expiresAt", grant.expiresAt).put("user", publicUser(user));
  }

  private void revokeAll(String userId) {
    grantsByAccess.values().removeIf(grant -> grant.userId.equals(userId));
    grantsByRefresh.values().removeIf(grant -> grant.userId.equals(userId));
  }

  private static JSONObject publicUser(JSONObject user) throws Exception {
    String first = user.getString("firstName");
    String last = user.getString("lastName");
    return new JSONObject().put("id", user.getString("id")).put("email", user.getString("email"))
        .put("phone", user.getString("phone")).put("firstName", first).put("lastName", last)
        .put("displayName", user.getString("displayName"))
        .put("complete", !first.isEmpty() && !last.isEmpty());
  }

  private JSONObject workshop(String id, JSONObject user) throws Exception {
    return new JSONObject(workshops.get(id).toString()).put("role", members.get(id).get(user.getString("id")));
  }

  private JSONArray workshopsOf(JSONObject user) throws Exception {
    JSONArray list = new JSONArray();
    for (String id : workshops.keySet()) {
      if (members.get(id).containsKey(user.getString("id"))) list.put(workshop(id, user));
    }
    return list;
  }

  private Map<String, String> owned(JSONObject user, String workshopId) throws Exception {
    Map<String, String> team = members.get(workshopId);
    if (team == null || !"owner".equals(team.get(user.getString("id")))) {
      throw new Refusal(403, "FORBIDDEN", "Solo el dueño del taller puede hacer esto.");
    }
    return team;
  }

  private static JSONObject shown(JSONObject invitation) throws Exception {
    JSONObject copy = new JSONObject(invitation.toString());
    copy.remove("code");
    return copy;
  }

  /** Hands out a six-digit code for purpose and subject, "sent" to address. */
  private String issue(String purpose, String subject, String address) {
    String code = String.format("%06d", random.nextInt(1_000_000));
    codes.put(purpose + "|" + subject, code);
    outbox.put(address, code);
    return code;
  }

  private void redeem(String purpose, String subject, String code) throws Refusal {
    if (code.isEmpty() || !code.equals(codes.get(purpose + "|" + subject))) {
      throw new Refusal(400, "INVALID_CODE", "El código no es correcto.");
    }
    codes.remove(purpose + "|" + subject);
  }

  private String token(int bytes) {
    byte[] value = new byte[bytes];
    random.nextBytes(value);
    StringBuilder text = new StringBuilder();
    for (byte item : value) text.append(String.format("%02x", item & 0xff));
    return text.toString();
  }
}
