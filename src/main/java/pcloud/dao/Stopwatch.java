/*
 * Measures wall-clock time from construction and formats it as hours, minutes, seconds and
 * milliseconds.
 */
package pcloud.dao;

import java.util.concurrent.TimeUnit;

public final class Stopwatch { 
  private long startTime = 0;
  private long stopTime = 0;

  public Stopwatch() {
    this.startTime = System.currentTimeMillis();
  }

  public final String elapsedTime() {    
    this.stopTime = System.currentTimeMillis();
    
    // Each unit is taken from what remains after the larger units are removed; for example,
    // 3,723,456 ms gives h=1, then m=2, s=3 and ms=456, which formats as "01:02:03.456".
    long elapsted = this.stopTime - this.startTime;
    long h = TimeUnit.MILLISECONDS.toHours(elapsted);
    long m = TimeUnit.MILLISECONDS.toMinutes(elapsted - TimeUnit.HOURS.toMillis(h));
    long s = TimeUnit.MILLISECONDS.toSeconds(elapsted - TimeUnit.HOURS.toMillis(h) - 
              TimeUnit.MINUTES.toMillis(m));
    long ms = TimeUnit.MILLISECONDS.toMillis(elapsted - TimeUnit.HOURS.toMillis(h) - 
              TimeUnit.MINUTES.toMillis(m) - TimeUnit.SECONDS.toMillis(s));
                    
    return String.format("%02d:%02d:%02d.%03d", h, m, s, ms);
  }
}
