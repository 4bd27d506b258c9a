/*
 * Scopes attribute keys to a package so each package's values stay apart.
 */
package unnamed;

/**
 * Names of customer attributes and tokens kept by the sign-in SDK.
 */
public final class AttributeKeys {

    /**
     * Scopes a key to a package, as "package/key"; a null package leaves the key as it is.
     */
    public static String forPackage(String packageName, String key) {
        if (packageName == null) {
            return key;
        }
        // For example, "app" and "token" give "app/token".
        return packageName + "/" + key;
    }
}
