// Stand-in for the sign-in SDK's exception that carries an error bundle out of a ResultFuture.
package unnamed;

import android.os.Bundle;

public class AuthException extends Exception {
    private final Bundle errorBundle;

    public AuthException(Bundle errorBundle) {
        super(errorBundle != null ? errorBundle.getString("error_message_key") : null);
        this.errorBundle = errorBundle;
    }

    public Bundle getErrorBundle() {
        return errorBundle;
    }
}
