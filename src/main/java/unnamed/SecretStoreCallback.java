package unnamed;

import android.os.Bundle;
import android.util.Log;

/**
 * Only logs the outcome of the MAP save; nothing is retried.
 */
public final class SecretStoreCallback implements AuthCallback
{
    @Override
    public final void onSuccess(Bundle attributes)
    {
        Log.i("AccountSecretManager", "Successfully stored account secret in MAP");
    }

    @Override
    public final void onError(Bundle bundle)
    {
        Log.e("AccountSecretManager", "Not able to save account secret to MAP");
    }
}
