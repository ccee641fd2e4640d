/*
 * Computes how long a loop should wait so that it runs about capacity iterations per second. Each
 * returned delay is measured against the time the previous delay was due to end.
 */
package jp.co.belbefen.cropper.util;

import java.util.concurrent.TimeUnit;

public class FrameRateLimiter {
  private static long millisNanos = TimeUnit.MILLISECONDS.toNanos(1L);

  private static long secondNanos = TimeUnit.SECONDS.toNanos(1L);

  private int capacity;

  private long delay;

  private long elapsed;

  private int index;

  private long interval;

  private long lastTime;

  private int[] samples;

  public FrameRateLimiter(int capacity) {
    this.capacity = capacity;
    this.samples = new int[this.capacity];
    this.index = 0;
    this.lastTime = System.nanoTime();
    // Target period per frame: for a capacity of 30, one second divided by 30 floors to 33,333,333
    // ns.
    this.interval = (long) Math.floor((double) secondNanos / this.capacity);
  }

  public long nextDelay() {
    this.index++;
    if (this.capacity <= this.index)
      this.index = 0;
    this.elapsed = System.nanoTime() - this.lastTime;
    // Returns the rest of the period, but never less than one millisecond. For example, 10 ms
    // elapsed of a 33.3 ms interval gives about 23.3 ms.
    this.delay = this.interval - this.elapsed;
    if (this.delay < millisNanos)
      this.delay = millisNanos;
    // Rate this cycle reaches: 1e9 / (10 ms + 23.3 ms in ns) is about 30.
    int i = (int)(secondNanos / (this.elapsed + this.delay));
    this.samples[this.index] = i;
    // lastTime is set to the moment the returned wait ends, so the next call measures only the
    // work done after sleeping.
    this.lastTime = System.nanoTime() + this.delay;
    return this.delay;
  }
}
