/*
 * Value object for one directed id: a display name plus user-data and token maps whose values are
 * wrapped in ValueHolder. It can be copied through Copyable, and equality and hashing cover all
 * four fields.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class DirectedIdData implements Copyable {
    public final String directedId;
    public final String displayName;
    public final Map<String, ValueHolder<String>> userData;
    public final Map<String, ValueHolder<String>> tokens;

    /**
     * Both maps start as empty, mutable HashMaps.
     */
    public DirectedIdData(String directedId, String displayName) {
        this(directedId, displayName, new HashMap());
    }

    private DirectedIdData(String directedId, String displayName, Map<String, ValueHolder<String>> userData) {
        this(directedId, displayName, userData, new HashMap());
    }

    public DirectedIdData(String directedId, String displayName, Map<String, ValueHolder<String>> userData, Map<String, ValueHolder<String>> tokens) {
        this.directedId = directedId;
        this.displayName = displayName;
        this.userData = userData;
        this.tokens = tokens;
    }

    @Override
    public final Copyable copy() {
        return new DirectedIdData(this.directedId, this.displayName, CollectionUtils.copyMap(this.userData), CollectionUtils.copyMap(this.tokens));
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null) {
            return false;
        } else if (this.getClass() != o.getClass()) {
            return false;
        } else {
            DirectedIdData obj = (DirectedIdData) o;
            // Maps are compared with CollectionUtils.mapEquals while hashCode uses Map.hashCode; both
            // must agree on equal maps.
            return TextUtils.equals(this.directedId, obj.directedId) && TextUtils.equals(this.displayName, obj.displayName) && CollectionUtils.mapEquals(this.userData, obj.userData) && CollectionUtils.mapEquals(this.tokens, obj.tokens);
        }
    }

    public final int hashCode() {
        // Uses the 31-multiplier mix seeded with 31 plus the id hash, and a null field adds 0; for
        // example, null id and name with two empty maps (hash 0) give ((31*31)*31)*31 = 923521.
        return (((((((this.directedId == null ? 0 : this.directedId.hashCode()) + 31) * 31) + (this.displayName == null ? 0 : this.displayName.hashCode())) * 31) + (this.tokens == null ? 0 : this.tokens.hashCode())) * 31) + (this.userData == null ? 0 : this.userData.hashCode());
    }

    public final String toString() {
        // Calls toString on both maps directly, so a null map, which the public four-argument
        // constructor accepts, makes this throw NullPointerException.
        return String.format("DirectedId: %s, Display Name: %s, userdata: %s, tokens: %s", new Object[]{this.directedId, this.displayName, this.userData.toString(), this.tokens.toString()});
    }
}
