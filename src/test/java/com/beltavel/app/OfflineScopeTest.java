/*
 * Pins the exact hex digests that OfflineScope.forConnection returns for three fixed inputs, so
 * any change in how a scope is derived fails here. The vault names its offline queue files after
 * these scopes. The first two cases differ only in the boolean flag and give different scopes.
 */
package com.beltavel.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OfflineScopeTest {
  @Test public void hashesTheOwnerWithTheEndpointOnlyWhenSaved() throws Exception {
    assertEquals("20031b6af6f5aa149c95b00bb339ef7dcb7104e3fb32ba0d5c70f3dcc99751ab",
        OfflineScope.forConnection(true, "https://sheet.example", "ana", "anonimo"));
    assertEquals("b244c012c8cee6af47dbe119e946a63d4e8063ebc235eb1143c4edf45d03fe25",
        OfflineScope.forConnection(false, "https://sheet.example", "ana", "anonimo"));
    assertEquals("4005e50eafa9520c7b9300734a58f90338589df3bbf24f272246da1e643d149e",
        OfflineScope.forConnection(false, "", "", "anonimo"));
  }
}
