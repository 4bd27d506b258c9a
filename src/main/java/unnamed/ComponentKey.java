/*
 * Holds a component name in two forms. parse splits a "package/class" string into a package part
 * and a class part. The public constructor takes only a class name, leaves the package null and
 * derives fullName through NameNormalizer.
 */
package unnamed;

public final class ComponentKey {

    public final String fullName;
    public final String packageName;
    public final String className;

    public ComponentKey(String className) {
        this.fullName = NameNormalizer.buildFullName(null, className);
        this.packageName = null;
        this.className = className;
    }

    private ComponentKey(String fullName, String packageName, String className) {
        this.fullName = fullName;
        this.packageName = packageName;
        this.className = className;
    }

    public static ComponentKey parse(String fullName) {
        // Only the first slash counts, so "a/b/c" gives package "a" and class "b/c"; with no slash
        // the whole string becomes the class and the package is null.
        final int slash = fullName.indexOf('/');
        final String packageName;
        final String className;
        if (slash == -1) {
            packageName = null;
            className = fullName;
        } else {
            packageName = fullName.substring(0, slash);
            className = fullName.substring(slash + 1);
        }
        return new ComponentKey(fullName, packageName, className);
    }

    public ComponentKey copy() {
        return new ComponentKey(this.className);
    }
}
