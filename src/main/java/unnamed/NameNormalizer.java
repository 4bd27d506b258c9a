/*
 * Joins an owner name and a member name with a fixed separator: "/" for full class names and "."
 * for scoped keys. Only a null owner is left out, so an empty one still gives "/Main" or ".key".
 */
package unnamed;

/**
 * Builds qualified names by putting an owning package in front of a name.
 */
public final class NameNormalizer {

    private NameNormalizer() {
    }

    /**
     * "package/class", or the class name alone when there is no package.
     */
    public static String buildFullName(String packageName, String className) {
        return packageName == null ? className : packageName + "/" + className;
    }

    /**
     * Scopes a key to a package: "package.key", or the key alone when there is no package.
     */
    public static String normalize(String packageName, String key) {
        return packageName == null ? key : packageName + "." + key;
    }
}
