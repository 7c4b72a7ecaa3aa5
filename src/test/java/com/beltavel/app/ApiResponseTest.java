package com.beltavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks how ApiResponse.envelope reads a status and body: a valid envelope is returned with its
 * code normalised, and anything else throws a Failure whose code comes from the status.
 */
public class ApiResponseTest {
  private static String code(int status, String body) throws Exception {
    return ApiResponse.envelope(status, body).getString("code");
  }

  /**
   * The Failure's code when the body is not a usable envelope for the status.
   */
  private static String fallback(int status, String body) {
    return assertThrows(ApiResponse.Failure.class, () -> ApiResponse.envelope(status, body)).code;
  }

  @Test public void acceptsAnOkEnvelopeOnlyWithA2xxStatus() throws Exception {
    assertTrue(ApiResponse.envelope(200, "{\"ok\":true,\"user\":{}}").has("user"));
    assertEquals("SERVER_ERROR", fallback(500, "{\"ok\":true}"));
    // ok must be a real boolean; the string true is refused.
    assertEquals("SERVER_ERROR", fallback(200, "{\"ok\":\"true\"}"));
    assertEquals("SERVER_ERROR", fallback(502, "<html>Bad gateway</html>"));
    assertEquals("SERVER_ERROR", fallback(200, null));
    assertEquals("RATE_LIMIT", fallback(429, ""));
    // An ok false envelope without an error message is refused as well.
    assertEquals("SERVER_ERROR", fallback(400, "{\"ok\":false,\"code\":\"VALIDATION\"}"));
  }

  @Test public void normalisesTheErrorCode() throws Exception {
    assertEquals("INVALID_CODE", code(400, "{\"ok\":false,\"error\":\"e\",\"code\":\"INVALID_CODE\"}"));
    // Unknown codes are replaced by one derived from the status, for example 401 gives
    // UNAUTHORIZED and 409 CONFLICT; 429 and 503 override even a known code, except
    // AUTH_UNAVAILABLE on 503.
    assertEquals("UNAUTHORIZED", code(401, "{\"ok\":false,\"error\":\"e\",\"code\":\"bad-code\"}"));
    assertEquals("CONFLICT", code(409, "{\"ok\":false,\"error\":\"e\"}"));
    assertEquals("SERVER_ERROR", code(400, "{\"ok\":false,\"error\":\"e\",\"code\":\"X\"}"));
    assertEquals("RATE_LIMIT", code(429, "{\"ok\":false,\"error\":\"e\",\"code\":\"INVALID_CODE\"}"));
    assertEquals("SERVER_ERROR", code(503, "{\"ok\":false,\"error\":\"e\",\"code\":\"INVALID_CODE\"}"));
    assertEquals("AUTH_UNAVAILABLE", code(503, "{\"ok\":false,\"error\":\"e\",\"code\":\"AUTH_UNAVAILABLE\"}"));
    // NETWORK and TIMEOUT count as transient, UNAUTHORIZED does not.
    assertTrue(ApiResponse.isTransient("NETWORK") && ApiResponse.isTransient("TIMEOUT"));
    assertFalse(ApiResponse.isTransient("UNAUTHORIZED"));
  }
}
