package unnamed;

import java.util.Map;

/**
 * List of indexable strings
 */
public final class StringLists {
    /**
     * List of keyed string lists
     */
    public final Map lists;

    /**
     * The version number of the list
     */
    public final int version;

    /**
     * The map is stored as given, not copied.
     */
    StringLists(Map lists) {
        // version is always 8, whatever lists are passed in.
        this.version = 8;
        this.lists = lists;
    }

    @Override
    public final String toString() {
        return new StringBuffer("StringLists[ version=").append(this.version).append("]").toString();
    }
}
