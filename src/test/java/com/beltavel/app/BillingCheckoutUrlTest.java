package com.beltavel.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks BillingCheckoutUrl.allowed, which accepts only https checkout pages on two hosts in any
 * letter case, with port 443 at most, and refuses null, other schemes and ports, user info,
 * look-alike hosts, dot segments, extra path parts, spaces and overlong paths.
 */
public class BillingCheckoutUrlTest {
  @Test public void allowsOnlyHttpsCheckoutPagesOfTheTwoHosts() {
    assertTrue(BillingCheckoutUrl.allowed("https://www.mercadopago.com.ar/checkout/v1/redirect?pref_id=1"));
    assertTrue(BillingCheckoutUrl.allowed("https://MercadoPago.com.ar:443/subscriptions/checkout?id=2"));
    assertTrue(BillingCheckoutUrl.allowed("https://mercadopago.com.ar/checkout"));
    for (String refused : new String[] {
        null, "http://www.mercadopago.com.ar/checkout", "https://www.mercadopago.com.ar:8443/checkout",
        "https://pago@www.mercadopago.com.ar/checkout", "https://mercadopago.com.ar.example.com/checkout",
        "https://www.mercadopago.com.ar/checkout/../cuenta", "https://www.mercadopago.com.ar/checkout/%2e",
        "https://www.mercadopago.com.ar/checkouts", "https://www.mercadopago.com.ar/subscriptions/checkout/x",
        "https://www.mercadopago.com.ar/checkout/ x", "https://www.mercadopago.com.ar/checkout/" + "a".repeat(4100)}) {
      // The refused URL is the assertion message, so a failure names the case that passed.
      assertFalse(refused, BillingCheckoutUrl.allowed(refused));
    }
  }
}
