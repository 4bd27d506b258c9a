/*
 * Request that targets one fixed authority-signature endpoint and carries an authority string
 * alongside the context handed to ServiceRequest.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

public final class AuthoritySignatureRequest extends ServiceRequest {

    public final String authority;

    public AuthoritySignatureRequest(@NonNull final Context context, @NonNull final String authority) {
        super(context);
        this.authority = authority;
    }

    @Override
    @NonNull
    public final String getEndpoint() {
        return "/auth/authority/signature";
    }
}
