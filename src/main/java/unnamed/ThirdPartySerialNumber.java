package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Serial number for third party devices.
 */
public class ThirdPartySerialNumber
{
    private static final String logTag = OdotLog.tagFor(ThirdPartySerialNumber.class);

    /**
     * Cached for the process after the first read, under the class lock.
     */
    private static String serialNumber;

    private ThirdPartySerialNumber()
    {
    }

    /**
     * Get the serial number for third party devices.
     * If not found in preferences, generate the serial number by randomUUID.
     * Once generated, save it in the shared preferences.
     *
     * @param context application context
     * @return the cached serial number, otherwise the serial number from persistent memory
     */
    public static synchronized String getSerialNumber(final Context context)
    {

        if (serialNumber == null)
        {
            final SharedPreferences pref = context.getSharedPreferences(
                    "dcp.third.party.device.state", Context.MODE_PRIVATE);
            serialNumber = pref.getString("serial.number", null);

            // The first call on a device makes a 32-character hex id with dashes removed and
            // stores it; later calls return the stored one.
            if (serialNumber == null)
            {
                serialNumber = UUID.randomUUID().toString().replace("-", "");
                // apply writes in the background, so the value is cached in memory before it is on
                // disk.
                pref.edit().putString("serial.number", serialNumber).apply();
            }
        }

        OdotLog.debug(logTag ,
                "DCP generated third party serial number is " + serialNumber);

        return serialNumber;
    }

}
