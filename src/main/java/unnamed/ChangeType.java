/*
 * Change kinds for annotations, each shown by its lowercase label; fromLabel maps a label back and
 * returns null when none matches.
 */
package unnamed;

public enum ChangeType {
    CREATE("create"),
    MODIFY("modify"),
    DELETE("delete");

    private String label;

    ChangeType(String label) {
        this.label = label;
    }

    @Override
    public final String toString() {
        return label;
    }

    public static ChangeType fromLabel(String attributeName) {
        for (ChangeType changeType : values()) {
            if (StringUtils2.areEqual(attributeName, changeType.toString())) {
                return changeType;
            }
        }
        return null;
    }
}
