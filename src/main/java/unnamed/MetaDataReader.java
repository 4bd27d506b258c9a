/*
 * Reads values from the manifest meta-data bundle of an installed package. Each public getter
 * fetches the bundle through getAppMetaBundle, which logs and returns null when the package is
 * unknown or has no application info. The getters map that null to FALSE, null or an empty list.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class MetaDataReader {
    private static final String logTag = "xs";

    private MetaDataReader() {}

    public static Boolean getBooleanMetaData(Context context, String packageName, String metaDataKey) {
        Bundle appMetaBundle = getAppMetaBundle(context, packageName);
        // A missing bundle and a missing key both give FALSE, so the caller cannot tell them
        // apart.
        return appMetaBundle == null ? Boolean.FALSE : Boolean.valueOf(appMetaBundle.getBoolean(metaDataKey, false));
    }

    public static String getOwnMetaData(Context context, String metaDataKey) {
        return getMetaData(context, context.getPackageName(), metaDataKey);
    }

    private static Bundle getAppMetaBundle(Context context, String packageName) {
        try {
            // 128 is the PackageManager.GET_META_DATA flag, without which metaData is not filled
            // in.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 128);
            if (applicationInfo != null) {
                return applicationInfo.metaData;
            }
            Logger.warn(logTag, "Could not get application meta data for installed package " + packageName + ".");
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(logTag, "Could not get meta data for the application", e);
            return null;
        }
    }

    public static List<String> getMetaDataList(Context context, String packageName, String metaDataKey) {
        List<String> result = new ArrayList();
        String metaDataStr = getMetaData(context, packageName, metaDataKey);
        if (!TextUtils.isEmpty(metaDataStr)) {
            // The value is split on "|". "a|b" gives [a, b], "a||b" keeps an empty middle entry,
            // and String.split drops trailing empty entries.
            String[] parts = metaDataStr.split("\\|");
            for (String addToList : parts) {
                result.add(addToList);
            }
        }
        return result;
    }

    public static String getMetaData(Context context, String packageName, String metaDataKey) {
        Bundle appMetaBundle = getAppMetaBundle(context, packageName);
        return appMetaBundle == null ? null : appMetaBundle.getString(metaDataKey);
    }
}
