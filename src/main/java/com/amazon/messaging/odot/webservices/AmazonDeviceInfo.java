/*
 * Gathers device identity and build details from system properties and the build serial. These are
 * read once when the class loads, into static fields that every instance shares. Each constructor
 * turns those raw strings into a BuildVersion; build type and number are parsed with fallbacks, so
 * a missing or malformed property gives null or zero instead of an exception. The secret is
 * fetched by reflection from a class that may be absent. The serial number falls back to a
 * generated one when the platform value is unusable, and the radio id is the Wi-Fi MAC address
 * without colons.
 */
package com.amazon.messaging.odot.webservices;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.OdotLog;
import unnamed.ReflectionHelper;
import unnamed.SerialCodes;
import unnamed.SystemProperties;
import unnamed.ThirdPartySerialNumber;
import unnamed.WebRequestException;

/**
 * A DeviceInfo for Amazon devices, built from the device's system properties.
 */
public class AmazonDeviceInfo extends DeviceInfo {
    private static final String TAG = OdotLog.tagFor(AmazonDeviceInfo.class);
    private static final String DEVICE_TYPE = "AIQC11IVNRMBB";

    /**
     * Device code parsed from the third and fourth characters of the serial number
     */
    private static final Integer DEVICE_CODE;
    /**
     * Filled once in the static block below; these raw property strings may not parse, which the
     * constructor's parsers tolerate.
     */
    private static final SystemProperties SYSTEM_PROPERTIES;
    private static final String BUILD_NAME;
    private static final String BUILD_TYPE;
    private static final String BUILD_NUMBER;
    private static final String SIGNATURE_TYPE;
    private static final String PRODUCT_MODEL;
    private static final String PRODUCT_DEVICE;

    /**
     * Used as the build number whenever the property cannot be parsed as an integer, so callers
     * always get an int.
     */
    public static final int DEFAULT_BUILD_NUMBER = 0;

    private final Context mContext;
    /**
     * Built once in the constructor and returned unchanged by getVersionInfo.
     */
    private BuildVersion mOSVersion;
    private ReflectionHelper mReflectionHelper = new ReflectionHelper();

    static {
        String serialNumber = Build.SERIAL;
        // The pattern finds the first run of at least five word characters and captures its third
        // and fourth; for a serial such as AB12XYZ, group 1 is 12.
        Matcher matcher = Pattern.compile("\\w\\w(\\w\\w)\\w+").matcher(serialNumber);
        // With no match, null is handed to SerialCodes.parse.
        String codeText = !matcher.find() ? null : matcher.groupCount() == 0 ? matcher.group() : matcher.group(1);
        DEVICE_CODE = SerialCodes.parse(codeText);

        SYSTEM_PROPERTIES = new SystemProperties();
        BUILD_NAME = SYSTEM_PROPERTIES.get("ro.build.version.incremental");
        BUILD_TYPE = SYSTEM_PROPERTIES.get("ro.build.type");
        BUILD_NUMBER = SYSTEM_PROPERTIES.get("ro.build.version.number");
        SIGNATURE_TYPE = SYSTEM_PROPERTIES.get("ro.build.lab126.sign.type");
        PRODUCT_MODEL = SYSTEM_PROPERTIES.get("ro.product.model");
        PRODUCT_DEVICE = SYSTEM_PROPERTIES.get("ro.product.device");
    }

    public AmazonDeviceInfo(Context context) {
        // Keeping the application context rather than the caller's context means this object does
        // not hold on to a shorter-lived component such as an activity.
        mContext = context.getApplicationContext();
        // creates BuildVersion based on the static global variables
        mOSVersion = new BuildVersion(BUILD_NAME, parseBuildType(BUILD_TYPE),
                parseBuildNumber(BUILD_NUMBER), SIGNATURE_TYPE, PRODUCT_MODEL, PRODUCT_DEVICE);
    }

    public static Integer getDeviceCode() {
        return DEVICE_CODE;
    }

    /**
     * Parse the build number given as a string, falling back to DEFAULT_BUILD_NUMBER.
     */
    private static int parseBuildNumber(String buildNumberString) {
        // Integer.parseInt throws NumberFormatException for null as well as for text such as 12a,
        // so both fall through to the warning and DEFAULT_BUILD_NUMBER; 1234 parses to 1234.
        try {
            return Integer.parseInt(buildNumberString);
        } catch (NumberFormatException e) {
        }
        OdotLog.warn(TAG, String.format("Build Number %s could not be parsed to an integer. Using default value", buildNumberString));
        return DEFAULT_BUILD_NUMBER;
    }

    /**
     * Parse the BuildType given as a string, ignoring case. Returns null if it is unknown.
     */
    private static BuildType parseBuildType(String buildType) {
        // fromString throws for null or for a name matching no BuildType, so an absent property
        // yields a null build type; matching ignores case, so userdebug gives UserDebug.
        try {
            return BuildType.fromString(buildType);
        } catch (WebRequestException e) {
        }
        OdotLog.warn(TAG, "Failed to parse the build type from: " + buildType);
        return null;
    }

    @Override
    public String getDeviceSecret() {
        // The class is looked up by name on every call; a missing class, a missing readSecret
        // method, or either logged invocation exception all end in a null secret.
        Class clazz = ReflectionHelper.loadClass("com.lab126.idme.Idme");
        if (clazz == null) {
            OdotLog.error(TAG, "Class: com.lab126.idme.Idme does not exist");
            return null;
        }

        Method method = ReflectionHelper.findMethod(clazz, "readSecret");
        if (method == null) {
            OdotLog.error(TAG, "Method: readSecret deos not exist");
            return null;
        }

        try {
            // The application context is passed to the reflective call and its result is cast to
            // String.
            return (String) ReflectionHelper.invokeMethod(method, mContext);
        } catch (IllegalAccessException e) {
            OdotLog.error(TAG, "Failed to retrieve the device secret", e);
        } catch (InvocationTargetException e) {
            OdotLog.error(TAG, "Failed to retrieve the device secret", e);
        }
        return null;
    }

    @Override
    public String getDeviceSerialNumber() {
        String serialNumber = Build.SERIAL;
        // Build.SERIAL is checked first; only a null, empty or unknown value switches to the
        // fallback source.
        if (!isValidSerialNumber(serialNumber)) {
            OdotLog.warn(TAG, "Retrieved an invalid serial number from Build.SERIAL. "
                    + "Generating an UUID instead.");
            serialNumber = ThirdPartySerialNumber.getSerialNumber(mContext);
        }
        return serialNumber;
    }

    @Override
    public String getDeviceType() {
        // device type is a static string
        return DEVICE_TYPE;
    }

    @Override
    public String getRadioId() {
        // Each missing step, whether the Wi-Fi manager, the connection info or the address, is
        // logged and produces null.
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            OdotLog.error(TAG, "Failed to retrieve the wifi manager");
            return null;
        }

        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo == null) {
            OdotLog.error(TAG, "Failed to retrieve the wifi info");
            return null;
        }

        String macAddress = connectionInfo.getMacAddress();
        if (macAddress != null) {
            // Colons are stripped, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
            macAddress = macAddress.replace(":", "");
        } else {
            OdotLog.error(TAG, "Failed to retrieve the mac address");
        }
        return macAddress;
    }

    @Override
    public BuildVersion getVersionInfo() {
        return mOSVersion;
    }

    /**
     * Verifies the serial number is not a known value for an invalid serial number.
     *
     * @param serialNumber The serial number to validate.
     * @return True if the serial number is valid to use. False if it should be replaced with some
     * other serial number.
     */
    public boolean isValidSerialNumber(String serialNumber) {
        // Rejects null, empty, and unknown in any letter case, such as UNKNOWN; the US locale
        // keeps case folding independent of the device language.
        return serialNumber != null && !serialNumber.isEmpty() && !serialNumber.toLowerCase(Locale.US).equals("unknown");
    }
}
