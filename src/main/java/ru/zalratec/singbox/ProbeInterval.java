/*
 * Picks a random probe delay in milliseconds and falls back to a 15-second default when the bounds
 * are out of range.
 */
package ru.zalratec.singbox;

import java.util.NoSuchElementException;

import kotlin.random.Random;

import kotlin.ranges.LongRange;
import kotlin.ranges.RangesKt;

public final class ProbeInterval {
  public static final ProbeInterval INSTANCE = new ProbeInterval();
  public static final long DEFAULT_MS = 15_000L;

  private static final long FLOOR_MS = 5_000L;
  private static final long CEILING_MS = 600_000L;

  private ProbeInterval() {}

  public long nextMs(long min, long max) {
    // The bounds must satisfy 5000 <= min <= max <= 600000. For example, (3000, 20000) and (20000,
    // 10000) both return 15000.
    if (min < FLOOR_MS || min > max || max > CEILING_MS) return DEFAULT_MS;
    // random value within [min, max]
    try {
      return RangesKt.random(new LongRange(min, max), Random.Default);
    } catch (IllegalArgumentException e) {
      throw new NoSuchElementException(e.getMessage());
    }
  }
}
