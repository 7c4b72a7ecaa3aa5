/*
 * Builds backend request URLs from a configured base and an /api path, and picks a region hint for
 * one known backend host. Any input that fails the checks becomes a MalformedURLException with one
 * user-facing message.
 */
package com.beltavel.app;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

final class BackendUrl {
  private BackendUrl() {}

  /**
   * Gives "us-east-2" only for HTTPS on the default port, without user info, with the fixed host
   * and path prefix; otherwise an empty string.
   */
  static String preferredRegion(URL url) {
    return url != null
        && "https".equalsIgnoreCase(url.getProtocol())
        && url.getUserInfo() == null
        && (url.getPort() == -1 || url.getPort() == 443)
        && "backend.example".equalsIgnoreCase(url.getHost())
        && url.getPath().startsWith("/functions/v1/soymecanico-api/api/")
        ? "us-east-2"
        : "";
  }

  static URL request(String baseUrl, String path) throws MalformedURLException {
    try {
      if (baseUrl == null || path == null || baseUrl.length() > 2048 || path.length() > 4096) {
        throw new IllegalArgumentException();
      }
      URI base = new URI(baseUrl);
      URI request = new URI(path);
      String basePath = base.getRawPath();
      String requestPath = request.getRawPath();
      // The base must be plain HTTPS with a host, the default port, no query or fragment and
      // simple path segments; the path must be a relative /api/... path with no empty segments,
      // dots or percent escapes.
      if (!"https".equalsIgnoreCase(base.getScheme())
          || base.getHost() == null
          || base.getRawUserInfo() != null
          || !(base.getPort() == -1 || base.getPort() == 443)
          || base.getRawQuery() != null
          || base.getRawFragment() != null
          || basePath == null
          || !basePath.matches("(?:/[A-Za-z0-9_-]+)*/?")
          || request.isAbsolute()
          || request.getRawAuthority() != null
          || request.getRawFragment() != null
          || requestPath == null
          || !requestPath.matches("/api/[A-Za-z0-9/_-]+")
          || requestPath.contains("//")) {
        throw new IllegalArgumentException();
      }
      String normalizedBase = base.toASCIIString();
      if (normalizedBase.endsWith("/")) normalizedBase = normalizedBase.substring(0, normalizedBase.length() - 1);
      return new URL(normalizedBase + request.toASCIIString());
    } catch (Exception ignored) {
      throw new MalformedURLException("El servidor no está configurado correctamente.");
    }
  }
}
