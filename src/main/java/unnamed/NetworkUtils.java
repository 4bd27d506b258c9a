/*
 * Classifies the active network connection as a NetworkType and answers simple connectivity
 * questions. getNetworkType reads the active NetworkInfo from ConnectivityManager. A missing or
 * unconnected network is OFFLINE. isOnline only checks for OFFLINE, so UNSUPPORTED and BLUETOOTH
 * also count as online. Mobile connections are sorted into generations by looking up their subtype
 * in three fixed code lists.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.apache.commons.lang3.ArrayUtils;

public final class NetworkUtils {
   /**
    * Subtype codes for MOBILE_2G. A mobile subtype found in none of the three lists falls back to
    * plain MOBILE.
    */
   private static final int[] TWO_G_TYPES =
           new int[] { 1, 2, 4, 7, 11 };
   private static final int[] THREE_G_TYPES =
           new int[] { 3, 5, 6, 8, 9, 10, 12, 14, 15, 17 };
   private static final int[] FOUR_G_TYPES =
           new int[] { 13, 18, 19 };

   /**
    * Returns the current quality level reported by the bandwidth tracker singleton.
    */
   public static SpeedLevel getDefaultInstance() {
      return BandwidthTracker.BandwidthTrackerFactory.INSTANCE.getQuality();
   }

   public static boolean isOnline(Context context) {
      NetworkType networkType = getNetworkType(context);
      return networkType != NetworkType.OFFLINE;
   }

   public static boolean isAirplaneModeOn(Context context) {
      // Reads the global airplane-mode setting. A missing setting defaults to 0, which is reported
      // as off.
      return Settings.System.getInt(context.getContentResolver(),
                                    "airplane_mode_on", 0) != 0;
   }

   public static NetworkType getNetworkType(Context context) {
      ConnectivityManager cm = (ConnectivityManager) context
            .getSystemService("connectivity");
      NetworkInfo info = cm.getActiveNetworkInfo();
      if (info != null && info.isConnected()) {
         // Type 1 gives WIFI and type 0 goes to the mobile branch. Type 7 gives BLUETOOTH, and any
         // other connected type gives UNSUPPORTED. Example: a connected type 0 network with
         // subtype 13 is found in FOUR_G_TYPES and returns MOBILE_4G.
         if (info.getType() == 1) {
            return NetworkType.WIFI;
         } else if (info.getType() == 0) {
            int networkType = info.getSubtype();
            if (ArrayUtils.contains(TWO_G_TYPES, networkType)) {
               return NetworkType.MOBILE_2G;
            } else if (ArrayUtils.contains(THREE_G_TYPES, networkType)) {
               return NetworkType.MOBILE_3G;
            } else if (ArrayUtils.contains(FOUR_G_TYPES, networkType)) {
               return NetworkType.MOBILE_4G;
            } else {
               return NetworkType.MOBILE;
            }
         } else {
            return info.getType() == 7 ? NetworkType.BLUETOOTH :
                  NetworkType.UNSUPPORTED;
         }
      } else {
         return NetworkType.OFFLINE;
      }
   }

   public enum NetworkType {
      OFFLINE("OFFLINE", "Offline", false),
      UNSUPPORTED("UNSUPPORTED", "?!", false),
      WIFI("WIFI", "Wifi", false), MOBILE("MOBILE", "Mobile", true),
      MOBILE_2G("MOBILE_2G", "2G", true),
      MOBILE_3G("MOBILE_3G", "3G", true),
      MOBILE_4G("MOBILE_4G", "4G", true),
      BLUETOOTH("BLUETOOTH", "Bluetooth", true);

      /**
       * OFFLINE, UNSUPPORTED and WIFI are unmetered. All mobile kinds and BLUETOOTH are metered.
       */
      public boolean metered;
      private String label;
      private String typeName;

      NetworkType(String name, String typeName, boolean metered) {
         this.label = name;
         this.typeName = typeName;
         this.metered = metered;
      }

      public final boolean isUnmetered() {
         return !this.metered;
      }

      /**
       * Built from the second constructor argument. For example, WIFI gives "_Wifi" and MOBILE_3G
       * gives "_3G".
       */
      public final String getLabelSuffix() {
         return this.typeName == null ? "" : "_" + this.typeName;
      }

      @Override
      public final String toString() {
         // Returns the first constructor argument, which for every declared constant matches the
         // constant's name.
         return this.label;
      }
   }
}
