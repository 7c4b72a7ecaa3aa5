/*
 * Normalizes a free-form Argentine phone number into the digits used for WhatsApp: "54", an
 * optional mobile "9" and a ten-digit national number. Bad input throws IllegalArgumentException
 * with a message for the user. Spaces and separators are skipped, and the country prefix, trunk 0
 * and mobile 9 are stripped. An old-style "15" after the area code is removed when that yields a
 * valid number.
 */
package com.beltavel.app;

public final class ArgentinaPhone {
  private ArgentinaPhone() {}

  public static String forWhatsApp(String input) {
    if (input == null || input.trim().isEmpty()) {
      throw invalid("Registrá el teléfono del cliente para abrir WhatsApp.");
    }
    if (input.length() > 128) {
      throw invalid("El teléfono es demasiado largo. Ingresá un solo número con código de área.");
    }
    StringBuilder digitsBuilder = new StringBuilder();
    boolean plusSign = false;
    boolean started = false;
    for (int index = 0; index < input.length(); index += 1) {
      char character = input.charAt(index);
      if (Character.isWhitespace(character) || Character.isSpaceChar(character)) continue;
      if (character == '+') {
        // A plus sign is allowed once, and only before any digit or separator.
        if (started || plusSign) {
          throw invalid("Revisá el teléfono: el signo + solo puede aparecer al principio.");
        }
        plusSign = true;
        started = true;
      } else if (character >= '0' && character <= '9') {
        digitsBuilder.append(character);
        started = true;
      } else if (character == '(' || character == ')' || character == '-' || character == '.') {
        started = true;
      } else {
        throw invalid("Revisá el teléfono: usá un solo número, sin letras ni internos.");
      }
    }
    String digits = digitsBuilder.toString();
    // "00" counts as an international prefix only without "+"; after "+" it stays in the digits
    // and then fails the 54 check.
    boolean international = plusSign || digits.startsWith("00");
    if (digits.startsWith("00") && !plusSign) digits = digits.substring(2);
    if (international) {
      if (!digits.startsWith("54")) {
        throw invalid("WhatsApp está configurado para Argentina. Usá el código de país +54.");
      }
      digits = digits.substring(2);
    } else if (digits.startsWith("54") && digits.length() >= 12) {
      digits = digits.substring(2);
      international = true;
    }
    if (digits.startsWith("0")) digits = digits.substring(1);
    boolean mobile = digits.startsWith("9");
    if (mobile) {
      digits = digits.substring(1);
      if (digits.startsWith("0")) digits = digits.substring(1);
    }

    // Twelve digits may be an area code of 2 to 4 digits, then 15, then the local number. "011 15
    // 5555 1234" reaches here as 111555551234; removing "15" at position 2 gives 1155551234, which
    // passes, so the result is 5491155551234.
    if (digits.length() == 12) {
      String accepted = null;
      for (int area = 2; area <= 4; area += 1) {
        if (!digits.startsWith("15", area)) continue;
        String local = digits.substring(0, area) + digits.substring(area + 2);
        if (!isNationalNumber(local)) continue;
        // Two splits giving different valid numbers throw instead of guessing.
        if (accepted != null && !accepted.equals(local)) {
          throw invalid("El número es ambiguo. Guardalo con el formato +54 9, código de área y número.");
        }
        accepted = local;
      }
      if (accepted != null) {
        digits = accepted;
        mobile = true;
      }
    }
    if (!isNationalNumber(digits)) {
      throw invalid("Ingresá el teléfono completo con código de área. Ejemplo: 11 5555 1234. No alcanza con el número local.");
    }
    // The 9 is added for mobiles and for any number typed without a country prefix; "+54 11 5555
    // 1234" yields 541155551234.
    return "54" + (mobile || !international ? "9" : "") + digits;
  }

  /**
   * Valid means exactly ten digits, starting with 1, 2 or 3, not starting with 15, and not one
   * digit repeated.
   */
  private static boolean isNationalNumber(String digits) {
    if (digits.length() != 10) return false;
    char first = digits.charAt(0);
    if (first != '1' && first != '2' && first != '3') return false;
    if (digits.startsWith("15")) return false;
    boolean repeated = true;
    for (int index = 0; index < digits.length(); index += 1) {
      char value = digits.charAt(index);
      if (value < '0' || value > '9') return false;
      if (value != first) repeated = false;
    }
    return !repeated;
  }

  private static IllegalArgumentException invalid(String message) {
    return new IllegalArgumentException(message);
  }
}
