package com.amazon.messaging.odot.webservices;

import java.util.Locale;

import unnamed.WebRequestException;

/**
 * Information about the device and its software.
 */
public abstract class DeviceInfo {
    private static final String OS_PACKAGE_NAME = "com.amazon.android.os";

    /**
     * The type of build of the software.
     */
    public enum BuildType {
        /**
         * The level orders the types, and debuggable is true for every type except User.
         */
        Eng(0, true), UserDebug(1, true), User(2, false), ReleaseDebug(3, true);

        private final int level;
        private final boolean debuggable;

        BuildType(int level, boolean debuggable) {
            this.level = level;
            this.debuggable = debuggable;
        }

        /**
         * Takes the string representation for the build type and returns the matching BuildType, ignoring case
         * @param buildType String representation of a build type defined in the BuildType enum
         * @return A BuildType that corresponds to buildType
         * @throws WebRequestException if buildType is null or not a known build type
         */
        public static BuildType fromString(String buildType) throws WebRequestException {
            if (buildType == null) {
                throw new WebRequestException("Null is not a valid BuildType");
            }
            for (BuildType b : values()) {
                // Matching compares the constant names ignoring case, so "userdebug" maps to
                // UserDebug; Locale.US keeps this independent of the device language.
                if (b.toString().toLowerCase(Locale.US).equals(buildType.toLowerCase(Locale.US)))
                    return b;
            }

            throw new WebRequestException("Unknown build type: " + buildType);
        }
    }

    /**
     * An immutable object that holds various pieces of information about the
     * device's software
     */
    public final static class BuildVersion {
        public final String buildName;
        public final BuildType buildType;
        public final int buildNumber;
        public final String signatureType;
        public final String productModel;
        public final String productDevice;

        /**
         * Creates a new immutable object, but does not clone any of the strings.
         *
         * @param buildName A string identifying the build.
         * @param buildType The type of build that is running. May be null.
         * @param buildNumber The device's build number.
         * @param signatureType The device's signature type.
         * @param productModel The device's product model.
         * @param productDevice The device's product device.
         */
        public BuildVersion(String buildName, BuildType buildType,
                int buildNumber, String signatureType, String productModel,
                String productDevice) {
            this.buildName = buildName;
            this.buildType = buildType;
            this.buildNumber = buildNumber;
            this.signatureType = signatureType;
            this.productModel = productModel;
            this.productDevice = productDevice;
        }
    }

    /**
     * The package name of the operating system.
     */
    public String getOSPackageName() {
        return OS_PACKAGE_NAME;
    }

    public String getBuildName() {
        // These getters read through getVersionInfo(), so a subclass returning null from it makes
        // them throw NullPointerException.
        return getVersionInfo().buildName;
    }

    public BuildType getBuildType() {
        return getVersionInfo().buildType;
    }

    public int getBuildNumber() {
        return getVersionInfo().buildNumber;
    }

    /**
     * The Software Version is the build number of the device expressed as a string.
     */
    public synchronized String getSoftwareVersion() {
        // For example, build number 0 gives "0", which is also what an unparseable build number
        // produces in AmazonDeviceInfo.
        return Integer.toString(getBuildNumber());
    }

    /**
     * The Device Type is a string unique to the model/family of the device
     */
    public abstract String getDeviceType();

    /**
     * The Device Serial Number of the device.
     */
    public abstract String getDeviceSerialNumber();

    /**
     * The radio id of the device. Null unless overridden.
     */
    public String getRadioId() {
        return null;
    }

    /**
     * Provides the device secret. Null unless overridden.
     */
    public String getDeviceSecret() {
        return null;
    }

    /**
     * The build version information about the device's software. This includes
     * its signature type, software version, product model, etc.
     *
     * @return A reference to the device's version information. If there was an
     * error when collecting information, parts of the object may be
     * null.
     */
    public abstract DeviceInfo.BuildVersion getVersionInfo();

    public String getProductModel() {
        return getVersionInfo().productModel;
    }

    public String getProductDevice() {
        return getVersionInfo().productDevice;
    }

    public String getSignatureType() {
        return getVersionInfo().signatureType;
    }
}
