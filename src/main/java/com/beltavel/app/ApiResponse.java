/*
 * Turns an HTTP status and body into a checked JSON envelope or a Failure. The body must be a JSON
 * object with a boolean "ok". Anything else, or ok=true on a non-2xx status, becomes a
 * status-based fallback Failure. ok=false results are returned with a normalized "code", so
 * callers must check ok themselves.
 */
package com.beltavel.app;

import org.json.JSONObject;

final class ApiResponse {
  static final class Failure extends Exception {
    final String code;

    Failure(String message, String code) {
      super(message);
      this.code = code;
    }
  }

  private ApiResponse() {}

  static JSONObject envelope(int status, String body) throws Failure {
    String fallbackCode = status == 429 ? "RATE_LIMIT" : "SERVER_ERROR";
    String fallbackMessage = status == 429
        ? "El servidor recibió muchas solicitudes. Esperá un momento y volvé a intentar."
        : "El servidor no está disponible temporalmente. Tus cambios siguen guardados en este teléfono.";
    try {
      JSONObject response = new JSONObject(body == null ? "" : body);
      Object ok = response.opt("ok");
      if (!(ok instanceof Boolean)
          || (Boolean.TRUE.equals(ok) && (status < 200 || status >= 300))) {
        throw new Failure(fallbackMessage, fallbackCode);
      }
      if (Boolean.FALSE.equals(ok)) {
        if (!(response.opt("error") instanceof String)) {
          throw new Failure(fallbackMessage, fallbackCode);
        }
        Object rawCode = response.opt("code");
        String code = rawCode instanceof String ? (String) rawCode : "";
        // A code must be 2 to 64 uppercase letters or underscores starting with a letter;
        // otherwise the status decides, e.g. 409 gives CONFLICT.
        if (!code.matches("[A-Z][A-Z_]{1,63}")) {
          code = status == 401 ? "UNAUTHORIZED" : status == 409 ? "CONFLICT" : "SERVER_ERROR";
        }
        // 429 is always RATE_LIMIT, and a 5xx keeps its code only if isTransient accepts it, so
        // 503 with CONFLICT becomes SERVER_ERROR.
        if (status == 429) code = "RATE_LIMIT";
        else if (status >= 500 && !isTransient(code)) code = "SERVER_ERROR";
        response.put("code", code);
      }
      return response;
    } catch (Failure error) {
      // Rethrown as is so the generic catch below does not replace the specific message.
      throw error;
    } catch (Exception ignored) {
      // JSON parse errors, including a null or empty body, end here with the fallback.
      throw new Failure(fallbackMessage, fallbackCode);
    }
  }

  /**
   * Codes that a 5xx response may keep in envelope instead of being collapsed to SERVER_ERROR.
   */
  static boolean isTransient(String code) {
    return "NETWORK".equals(code)
        || "TIMEOUT".equals(code)
        || "SERVER_ERROR".equals(code)
        || "SERVER".equals(code)
        || "RATE_LIMIT".equals(code)
        || "AUTH_UNAVAILABLE".equals(code)
        || "AUTH_NOT_CONFIGURED".equals(code)
        || "NOT_CONFIGURED".equals(code)
        || "BILLING_UNAVAILABLE".equals(code)
        || "BILLING_NOT_CONFIGURED".equals(code)
        || "PAYMENT_UNAVAILABLE".equals(code);
  }
}
