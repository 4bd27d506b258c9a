/*
 * Pairs a directed id and display name with an attribute map; the two-argument constructor
 * supplies a fresh empty HashMap, while the three-argument one stores whatever map it gets,
 * including null.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class AccountRecord {
    public final String directedId;
    public final String displayName;
    public final Map<String, String> attributes;

    AccountRecord(String directedId, String displayName) {
        this(directedId, displayName, new HashMap());
    }

    AccountRecord(String directedId, String displayName, Map<String, String> attributes) {
        this.directedId = directedId;
        this.displayName = displayName;
        this.attributes = attributes;
    }
}
