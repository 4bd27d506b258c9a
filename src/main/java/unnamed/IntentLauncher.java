/*
 * Builds an explicit intent for a named class and returns it only if the package manager reports
 * an activity that can handle it. createIntent first targets the package named by
 * DeviceCapabilities.getPreferredPackage, then falls back to the caller's own package. Each
 * candidate goes through resolveIfAvailable with the activity checker, and null comes back when
 * neither candidate resolves.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class IntentLauncher {

    private static final IntentChecker activityResolver = new IntentChecker() {
        @Override
        public final boolean canResolve(Context context, Intent intent) {
            final List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(intent, 0);
            // A null or empty result list means no activity matches, so the candidate is rejected.
            if ((matches != null) && (matches.size() > 0)) {
                return true;
            }
            return false;
        }
    };
    private static final IntentChecker serviceResolver = new IntentChecker() {
        @Override
        public final boolean canResolve(Context context, Intent intent) {
            final List<ResolveInfo> matches = context.getPackageManager().queryIntentServices(intent, 0);
            if ((matches != null) && (matches.size() > 0)) {
                return true;
            }
            return false;
        }
    };

    public static Intent createIntent(Context context, String className) {
        final IntentChecker checker = activityResolver;
        final DeviceCapabilities.PackageRecord preferredPackage = DeviceCapabilities.getPreferredPackage(context);
        // With no preferred package the first attempt is skipped and resolved stays null, which
        // sends control straight to the own-package attempt.
        final Intent resolved = preferredPackage == null ? null : resolveIfAvailable(context, checker, buildIntent(preferredPackage.packageName, className));
        if (resolved != null) {
            return resolved;
        }
        return resolveIfAvailable(context, checker, buildIntent(context.getPackageName(), className));
    }

    private static Intent resolveIfAvailable(Context context, IntentChecker checker, Intent intent) {
        if (checker.canResolve(context, intent)) {
            return intent;
        }
        return null;
    }

    interface IntentChecker {
        boolean canResolve(Context context, Intent intent);
    }

    private static Intent buildIntent(String packageName, String className) {
        final Intent intent = new Intent();
        // A null class name leaves the intent without any target component.
        if (className != null) {
            intent.setClassName(packageName, className);
        }
        return intent;
    }
}
