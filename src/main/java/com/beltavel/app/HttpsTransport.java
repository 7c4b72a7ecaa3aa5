/*
 * Sends one JSON request to the backend and turns every outcome into either the reply object or an
 * AccountSession.Failure. call builds the URL with BackendUrl.request, sets timeouts, headers and
 * an optional body, reads the reply text, and hands status and text to ApiResponse.envelope.
 * Failures are mapped by type: an envelope failure keeps its code, a socket timeout becomes
 * TIMEOUT and any other IOException becomes NETWORK. An envelope with ok false becomes a Failure
 * with its error and code. The connection is disconnected on every path.
 */
package com.beltavel.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Calls the backend at R.string.backend_url over HTTPS; every reply goes through
 * ApiResponse.envelope, and ok=false becomes an AccountSession.Failure with its code.
 */
final class HttpsTransport implements AccountSession.Transport {
  private final Context context;

  HttpsTransport(Context context) {
    // Keeps the application context, so a transport made by an activity does not hold on to that
    // activity.
    this.context = context.getApplicationContext();
  }

  @Override public JSONObject call(String route, String method, JSONObject body, String bearerToken) throws Exception {
    URL url = BackendUrl.request(context.getString(R.string.backend_url), route);
    JSONObject response;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(30_000);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");
      // An empty token sends no Authorization header; the token must not be null, since isEmpty
      // would throw.
      if (!bearerToken.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
      // The functions gateway reads the region from this header.
      String region = BackendUrl.preferredRegion(url);
      if (!region.isEmpty()) connection.setRequestProperty("x-region", region);
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      // Error statuses carry their body on the error stream; getErrorStream may return null, which
      // readText turns into an empty string for envelope to judge.
      String text = readText(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      response = ApiResponse.envelope(status, text);
    } catch (ApiResponse.Failure failure) {
      throw new AccountSession.Failure(failure.getMessage(), failure.code);
    } catch (SocketTimeoutException timeout) {
      // This catch sits before the IOException one because SocketTimeoutException is a subclass,
      // so a timeout is reported as TIMEOUT rather than NETWORK.
      throw new AccountSession.Failure("El servidor tardó demasiado en responder. Tus cambios siguen guardados en este teléfono.", "TIMEOUT");
    } catch (IOException offline) {
      throw new AccountSession.Failure("No hay conexión con el servidor. Tus cambios siguen guardados en este teléfono.", "NETWORK");
    } finally {
      if (connection != null) connection.disconnect();
    }
    if (!response.getBoolean("ok")) {
      throw new AccountSession.Failure(response.getString("error"), response.getString("code"));
    }
    return response;
  }

  private static String readText(InputStream input) throws IOException {
    if (input == null) return "";
    try (InputStream stream = input) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] chunk = new byte[8 * 1024];
      for (int read; (read = stream.read(chunk)) != -1; ) output.write(chunk, 0, read);
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
