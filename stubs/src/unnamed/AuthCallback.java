// Stand-in for the sign-in SDK's result callback: a success bundle or an error bundle.
package unnamed;

import android.os.Bundle;

public interface AuthCallback {
    void onSuccess(Bundle result);

    void onError(Bundle error);
}
