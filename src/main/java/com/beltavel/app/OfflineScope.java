/*
 * Derives a storage scope id for a connection: the user name, or the anonymous value when it is
 * empty, prefixed with the endpoint only for saved connections, joined to a fixed namespace and
 * hashed with SHA-256 into 64 lowercase hex characters.
 */
package com.beltavel.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class OfflineScope {
    private static final String STORAGE_NAMESPACE =
            "https://shared-log.example";

    private OfflineScope() {}

    static String forConnection(boolean saved, String endpoint, String username, String anonymous) throws Exception {
        String owner = (saved ? endpoint + "|" : "") + (username.isEmpty() ? anonymous : username);
        String value = STORAGE_NAMESPACE + "|" + owner;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(hash.length * 2);
        // Masking with 0xff makes negative bytes print as two digits, e.g. -1 becomes ff.
        for (byte item : hash) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }
}
