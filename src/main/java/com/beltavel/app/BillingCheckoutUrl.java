/*
 * Decides whether a billing checkout link may be opened: it must be HTTPS on the default port,
 * without user info, on a Mercado Pago Argentina host, with a /checkout or /subscriptions/checkout
 * path.
 */
package com.beltavel.app;

import java.net.URI;

final class BillingCheckoutUrl {
  private BillingCheckoutUrl() {}

  static boolean allowed(String value) {
    // Null and links over 4096 characters fail before parsing.
    if (value == null || value.length() > 4096) return false;
    try {
      URI url = new URI(value);
      String host = url.getHost();
      String path = url.getRawPath();
      // Paths containing ".." or any percent escape are refused outright rather than decoded.
      return "https".equalsIgnoreCase(url.getScheme())
          && url.getRawUserInfo() == null
          && (url.getPort() == -1 || url.getPort() == 443)
          && ("www.mercadopago.com.ar".equalsIgnoreCase(host)
              || "mercadopago.com.ar".equalsIgnoreCase(host))
          && path != null
          && !path.contains("..")
          && path.indexOf('%') < 0
          && ("/checkout".equals(path)
              || path.startsWith("/checkout/")
              || "/subscriptions/checkout".equals(path));
    } catch (Exception ignored) {
      // Unparsable URLs are not allowed.
      return false;
    }
  }
}
