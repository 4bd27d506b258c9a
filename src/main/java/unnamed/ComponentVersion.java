/*
 * Holds an identifier paired with a version number, both nullable, as an immutable value object.
 * Equality and hashing compare both fields, and toString gives a readable summary.
 */
package unnamed;

public final class ComponentVersion {
    public final Long version;
    public final String componentId;

    public ComponentVersion(Long version, String componentId) {
        this.version = version;
        this.componentId = componentId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ComponentVersion)) {
            return false;
        }
        ComponentVersion componentVersion = (ComponentVersion) obj;
        // Two null identifiers count as equal, but a null never equals a non-null one; the version
        // check below follows the same rule.
        if (this.componentId == null) {
            if (componentVersion.componentId != null) {
                return false;
            }
        } else if (!this.componentId.equals(componentVersion.componentId)) {
            return false;
        }
        if (this.version == null) {
            if (componentVersion.version != null) {
                return false;
            }
        } else if (!this.version.equals(componentVersion.version)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int i;
        int i2 = 0;
        if (this.componentId == null) {
            i = 0;
        } else {
            i = this.componentId.hashCode();
        }
        // The result equals 961 + 31 * hash(componentId) + hash(version), the same as
        // Arrays.hashCode over the two fields; when both are null it is 31 * 31 = 961.
        i += 31;
        if (this.version != null) {
            i2 = this.version.hashCode();
        }
        return (i * 31) + i2;
    }

    @Override
    public final String toString() {
        String versionText;
        Object[] args = new Object[2];
        // A null version prints as "None", while a null componentId prints as "null" through %s.
        if (this.version == null) {
            versionText = "None";
        } else {
            versionText = this.version.toString();
        }
        args[0] = versionText;
        args[1] = this.componentId;
        return String.format("Version: %s, ComponentId: %s", args);
    }
}
