/*
 * Manages a link code pair kept in the "cbl_storage" local storage. getStoredCodePair returns the
 * stored pair only while more than a minute remains before it expires, and it clears the storage
 * once the pair is that close to expiry. wrapLinkCallback clears the same storage after a
 * successful registration and then passes the result on.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LinkCodeHelper {

    @NonNull
    private static final String TAG = "qr";

    @NonNull
    public static ResponseCallback wrapLinkCallback(@NonNull final Context context,
                                                    @NonNull final ResponseCallback callback) {
        // The wrapper runs the base ResponseCallback behaviour first, then its own step, and then
        // forwards the bundle to the caller's callback.
        return new ResponseCallback() {
            @Override
            public final void onSuccess(final Bundle bundle) {
                super.onSuccess(bundle);

                Logger.info(TAG, "Register with link code was successful. Clearing the cbl data in MAP");

                // Because the storage is cleared before forwarding, a later getStoredCodePair
                // finds no pair unless one is stored again.
                new LocalStorage(context, "cbl_storage").clear();

                callback.onSuccess(bundle);
            }

            @Override
            public final void onFailure(final Bundle bundle) {
                super.onFailure(bundle);

                // Failure leaves storage untouched, so the same pair stays available to
                // getStoredCodePair until it nears expiry.
                Logger.info(TAG, "Register with link code was not successful.");

                callback.onFailure(bundle);
            }
        };
    }

    @Nullable
    public static CodePair getStoredCodePair(@NonNull final Context context) {
        final LocalStorage localStorage = new LocalStorage(context, "cbl_storage");
        final String publicCode = localStorage.get("public_code");
        final String privateCode = localStorage.get("private_code");
        final long expiresAt = localStorage.getLong("expires_at");
        final long pollingInterval = localStorage.getLong("polling_interval");

        // A zero expiry or polling interval is treated the same as a missing code.
        if (TextUtils.isEmpty(publicCode)
                || TextUtils.isEmpty(privateCode)
                || expiresAt == 0
                || pollingInterval == 0) {
            Logger.info(TAG, "Cannot find existing code pair in storage");
            return null;
        }

        // A negative expiry skips this block and returns null without clearing storage.
        if (expiresAt > 0) {
            // Reuse the stored code only if it stays valid for at least another minute
            if (expiresAt > System.currentTimeMillis() + 60000L) {
                Logger.info(TAG, "Returning already existing public code");
                return new CodePair(publicCode, privateCode, expiresAt, pollingInterval);
            }

            // Example: with now at 1,000,000 and expiresAt at 1,050,000, the check against
            // 1,060,000 fails, so the pair is wiped and null is returned.
            localStorage.clear();
        }

        return null;
    }

    public static final class CodePair {
        @NonNull
        public final String publicCode;

        @NonNull
        public final String privateCode;

        /**
         * Approximate number of milliseconds before expiration.
         */
        public final long expiresInMillis;

        /**
         * Polling interval as stored.
         */
        public final long pollingInterval;

        CodePair(@NonNull final String publicCode,
                 @NonNull final String privateCode,
                 final long expiresAt,
                 final long pollingInterval) {
            this.publicCode = publicCode;
            this.privateCode = privateCode;
            // Remaining time is measured at construction: an expiresAt 300,000 ms past now gives
            // about 300,000.
            this.expiresInMillis = expiresAt - System.currentTimeMillis();
            this.pollingInterval = pollingInterval;
        }
    }
}
