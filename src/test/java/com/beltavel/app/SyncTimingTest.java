/*
 * Checks SyncTiming's time arithmetic on fixed numbers, with no Android runtime. As the cases bear
 * out, the arguments are the interval in minutes, then the last attempt's wall-clock and monotonic
 * times, then the current wall-clock and monotonic times, all in milliseconds; allowed adds
 * whether the attempt is manual.
 */
package com.beltavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SyncTimingTest {
  @Test public void remainingUsesTheMonotonicClockAndFallsBackAfterAReboot() {
    // An interval of 0 means off, so nothing is ever due.
    assertEquals(Long.MAX_VALUE, SyncTiming.remaining(0, 1000, 10, 2000, 20));
    // A last wall-clock time of 0 means there was no attempt yet, so there is nothing to wait for.
    assertEquals(0, SyncTiming.remaining(15, 0, -1, 2000, 20));
    // 15 minutes is 900_000 ms. The monotonic clock moved 601_000 − 1000 = 600_000, which leaves
    // 300_000, and the wall-clock jump is ignored.
    assertEquals(300_000, SyncTiming.remaining(15, 1, 1000, 99_999_999, 601_000));
    // The monotonic clock went back: wall-clock time counts.
    assertEquals(840_000, SyncTiming.remaining(15, 1_000_000, 900_000, 1_060_000, 5));
    // A monotonic time of −1 also falls back to the wall clock: 8_000_000 ms have passed, more
    // than 5 minutes, so nothing remains.
    assertEquals(0, SyncTiming.remaining(5, 1_000_000, -1, 9_000_000, 5));
  }

  @Test public void onlyManualAttemptsSkipTheWait() {
    // With interval 0, a manual attempt still passes but an automatic one does not.
    assertTrue(SyncTiming.allowed(0, 1000, 10, 2000, 20, true));
    assertFalse(SyncTiming.allowed(0, 1000, 10, 2000, 20, false));
    // Only 10 ms of 60 minutes have passed on the monotonic clock, so an automatic attempt waits.
    assertFalse(SyncTiming.allowed(60, 1000, 10, 2000, 20, false));
    // 30 is a valid interval; 45 and negative values are not.
    assertTrue(SyncTiming.validInterval(30) && !SyncTiming.validInterval(45) && !SyncTiming.validInterval(-5));
  }
}
