/*
 * Ties each SpeedLevel to a connection quality carrying a millisecond threshold, a multiplier and
 * a retry count; UNKNOWN holds the same values as MODERATE.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

enum ConnectionQuality {
   EXCELLENT(1000, 1.0F, 2),
   GOOD(2000, 1.2F, 2),
   MODERATE(3000, 1.5F, 2),
   POOR(4000, 1.8F, 3),
   UNKNOWN(3000, 1.5F, 2);

   protected static Map<SpeedLevel, ConnectionQuality> qualityByBandwidth = new HashMap<>();
   int retries;
   float multiplier;
   int thresholdMs;

   static {
      qualityByBandwidth.put(SpeedLevel.UNKNOWN, UNKNOWN);
      qualityByBandwidth.put(SpeedLevel.POOR, POOR);
      qualityByBandwidth.put(SpeedLevel.GOOD, GOOD);
      qualityByBandwidth.put(SpeedLevel.MODERATE, MODERATE);
      qualityByBandwidth.put(SpeedLevel.EXCELLENT, EXCELLENT);
   }

   private ConnectionQuality(int thresholdMs, float multiplier, int retries) {
      this.thresholdMs = thresholdMs;
      this.multiplier = multiplier;
      this.retries = retries;
   }
}
