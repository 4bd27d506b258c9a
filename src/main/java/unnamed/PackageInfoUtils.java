/*
 * Queries the package manager about installed packages: target SDK, version code, enabled state,
 * and whether the current package should generate device data. Lookup failures are logged under
 * the "xv" tag and turned into null or false instead of being thrown.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

public final class PackageInfoUtils {

    private static final String logTag = "xv";

    private PackageInfoUtils() {}

    public static Integer getTargetSdkVersion(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        try {
            final ApplicationInfo applicationInfo = packageManager.getPackageInfo(packageName, 0).applicationInfo;
            if (applicationInfo != null) {
                // The int is boxed into an Integer; null comes back when the application info is
                // missing or the package cannot be found.
                return applicationInfo.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(logTag, String.format("Could not find package %s", packageName), e);
        }
        return null;
    }

    public static Long getVersionCode(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            // versionCode is an int, widened to long before boxing; any exception, not just a
            // missing package, yields null.
            return Long.valueOf((long) packageManager.getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(logTag, String.format("Could not find package %s", packageName), e);
        } catch (Exception e2) {
            Logger.error(logTag, String.format("Could not get version code for package %s", packageName), e2);
        }
        return null;
    }

    public static boolean isPackageEnabled(String packageName, Context context) {
        boolean enabled = false;
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // This lookup throws NameNotFoundException for a package that is not installed, and
            // the catch turns that into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (app != null) {
                enabled = app.enabled;
            }
            return enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean shouldGenerateDeviceData(Context context) {
        Logger.validateTag(logTag);
        // First-party apps and apps in isolation mode generate device data without any check of
        // the device state.
        if (!DeviceChecks.isThirdPartyApp(context) || DeviceChecks.isIsolationMode(AppContext.from(context))) {
            final String str = logTag;
            String.format("Running in 1P, or isolation mode. Package %s should generate device data.", new Object[]{context.getPackageName()});
            Logger.validateTag(str);
            return true;
        }
        boolean shouldGenerateDeviceData = true;
        List<DeviceStatus> installedGoogleCoreDeviceStatuses = DeviceStateProvider.getInstance(context).getDeviceStatuses();
        // Only the first reported status decides: an empty list keeps the default of true, and
        // otherwise its canGenerateDeviceData answer is used.
        if (!installedGoogleCoreDeviceStatuses.isEmpty() && !installedGoogleCoreDeviceStatuses.get(0).canGenerateDeviceData()) {
            shouldGenerateDeviceData = false;
        }
        // Locale.ENGLISH keeps the message format independent of the device locale.
        Logger.info(logTag, String.format(Locale.ENGLISH, "Current package %s should %s generate device data.", new Object[]{context.getPackageName(), shouldGenerateDeviceData ? "" : "not"}));
        return shouldGenerateDeviceData;
    }
}
