// Stand-in for the sign-in SDK's registrar of apps that may use the account's credentials. It
// records the registered package names with the local account.
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class AppRegistrar {

    private final Context context;

    public AppRegistrar(Context context) {
        this.context = context;
    }

    /**
     * Registers the credential for the account; false when the account is not on this device.
     */
    public boolean registerCredential(String accountId, Credential credential) {
        return registerCredentials(accountId, new Credential[]{credential});
    }

    public boolean registerCredentials(String accountId, Credential[] credentials) {
        if (!MapAuthClient.isCurrent(context, accountId) || credentials == null) {
            return false;
        }
        SharedPreferences store = MapAuthClient.store(context);
        Set<String> packages = new HashSet<String>(
                store.getStringSet(MapAuthClient.ATTRIBUTE_PREFIX + "registered_packages", new HashSet<String>()));
        for (Credential credential : credentials) {
            packages.add(credential.name);
        }
        return store.edit().putStringSet(MapAuthClient.ATTRIBUTE_PREFIX + "registered_packages", packages).commit();
    }

    public abstract static class Credential {
        final String name;

        Credential(String name) {
            this.name = name;
        }
    }

    public static class PackageCredential extends Credential {
        public PackageCredential(String packageName) {
            super(packageName);
        }
    }
}
