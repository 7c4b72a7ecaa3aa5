package com.beltavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks that ArgentinaPhone.forWhatsApp turns domestic and international spellings of one
 * Argentine number into digits starting with 54, and refuses other input with messages identified
 * by how they start.
 */
public class ArgentinaPhoneTest {
  @Test public void normalisesDomesticAndInternationalNumbers() {
    // Domestic numbers gain the 9 after 54, with or without the 15 prefix or a leading 0, while
    // +54 written without a 9 stays as given.
    assertEquals("5491155551234", ArgentinaPhone.forWhatsApp("11 15 5555 1234"));
    assertEquals("5491155551234", ArgentinaPhone.forWhatsApp("(011) 15-5555-1234"));
    assertEquals("5491155551234", ArgentinaPhone.forWhatsApp("11 5555 1234"));
    assertEquals("541155551234", ArgentinaPhone.forWhatsApp("+54 11 5555 1234"));
    assertEquals("5491155551234", ArgentinaPhone.forWhatsApp("+54 9 11 5555.1234"));
    assertEquals("5493515551234", ArgentinaPhone.forWhatsApp("0054 9 0351 555 1234"));
    assertEquals("5491155551234", ArgentinaPhone.forWhatsApp("5491155551234"));
  }

  /**
   * Only the start of the message is compared, so the rest of its text can change without breaking
   * the test.
   */
  private static void refused(String input, String message) {
    assertTrue(assertThrows(IllegalArgumentException.class, () -> ArgentinaPhone.forWhatsApp(input))
        .getMessage().startsWith(message));
  }

  @Test public void refusesWhatIsNotOneArgentineNumber() {
    refused(" ", "Registrá el teléfono");
    refused(null, "Registrá el teléfono");
    refused("1".repeat(129), "El teléfono es demasiado largo");
    refused("11 5555+1234", "Revisá el teléfono: el signo +");
    refused("++54 11 5555 1234", "Revisá el teléfono: el signo +");
    refused("11 5555 1234 int 2", "Revisá el teléfono: usá un solo número");
    refused("+1 212 555 1234", "WhatsApp está configurado para Argentina");
    refused("5555 1234", "Ingresá el teléfono completo");
    refused("1111111111", "Ingresá el teléfono completo");
    refused("15 5555 1234", "Ingresá el teléfono completo");
  }
}
