/*
 * Collects the signing certificates of an installed package as Base64 strings. Each entry is the
 * full encoded signature, not a digest. A failed lookup is logged and yields an empty set rather
 * than an exception.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.util.LinkedHashSet;
import java.util.Set;

public final class PackageSignatures {

    private static final String TAG = "qn";

    private PackageSignatures() {

    }

    @NonNull
    public static Set<String> getSignatureHashes(
            @NonNull final Context context,
            @NonNull final String thirdPartyPackageName) {
        // LinkedHashSet keeps the signatures in order and drops duplicate encodings.
        final Set<String> signatureHashes = new LinkedHashSet<String>();
        String loggingText;

        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager
                    .getPackageInfo(thirdPartyPackageName, PackageManager.GET_SIGNATURES);

            for (final Signature signature : packageInfo.signatures) {
                // NO_WRAP keeps each string on one line with no trailing newline.
                signatureHashes.add(Base64.encodeToString(signature.toByteArray(), Base64.NO_WRAP));
            }

            return signatureHashes;
        } catch (PackageManager.NameNotFoundException e) {
            loggingText = "NameNotFoundException";
        } catch (SecurityException e) {
            loggingText = "SecurityException";
        }

        // This is reached only after one of the two caught exceptions, and the caller still gets a
        // non-null set.
        Logger.error(TAG, loggingText);
        return signatureHashes;
    }
}
