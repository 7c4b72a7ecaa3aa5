package com.beltavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.MalformedURLException;
import java.net.URL;

import org.junit.Test;

/**
 * Checks BackendUrl.request, which joins a base URL and an /api route and refuses anything else
 * with one fixed message, and preferredRegion, which names a region only for the expected host and
 * path.
 */
public class BackendUrlTest {
  private static final String BASE = "https://backend.example/functions/v1/soymecanico-api";

  @Test public void buildsTheRequestUrlAndItsRegion() throws Exception {
    // A trailing slash on the base does not double the separator.
    URL url = BackendUrl.request(BASE + "/", "/api/account/login");
    assertEquals(BASE + "/api/account/login", url.toString());
    assertEquals("us-east-2", BackendUrl.preferredRegion(url));
    String built = url.toString();
    // Host case and an explicit port 443 keep the region; another host, another functions version,
    // user info, plain http or null give an empty string.
    assertEquals("us-east-2", BackendUrl.preferredRegion(new URL(built.replace("backend.", "BACKEND.").replace(".example/", ".example:443/"))));
    assertEquals("", BackendUrl.preferredRegion(new URL(built.replace("backend.", "otro."))));
    assertEquals("", BackendUrl.preferredRegion(new URL(built.replace("/functions/v1/", "/functions/v2/"))));
    assertEquals("", BackendUrl.preferredRegion(new URL(built.replace("https://", "https://u@"))));
    assertEquals("", BackendUrl.preferredRegion(new URL(built.replace("https://", "http://"))));
    assertEquals("", BackendUrl.preferredRegion(null));
  }

  @Test public void refusesAnyOtherBaseOrPath() {
    String[][] refused = {
        {"http://backend.example/f", "/api/x"}, {"https://backend.example:8443/f", "/api/x"},
        {"https://u:p@backend.example/f", "/api/x"}, {"https://backend.example/f?a=1", "/api/x"},
        {"https://backend.example/f#a", "/api/x"}, {"https://backend.example/f/../g", "/api/x"},
        {"https:///f", "/api/x"}, {BASE, "/api//x"}, {BASE, "/other/x"}, {BASE, "api/x"},
        {BASE, "https://evil.example/api/x"}, {BASE, "/api/x#a"}, {BASE, "/api/x y"}, {null, "/api/x"},
        {BASE, "/api/" + "x".repeat(4100)}};
    for (String[] pair : refused) {
      assertEquals("El servidor no está configurado correctamente.",
          assertThrows(MalformedURLException.class, () -> BackendUrl.request(pair[0], pair[1])).getMessage());
    }
  }
}
