/*
 * Holds one account's directed id with attribute and user-data maps, and can fall back to a
 * backing store for keys the in-memory maps lack. Reads check the local map first and ask the
 * store only when the local value is null and a store was given. Writes change only the local
 * maps, never the store.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class AccountData {
    public final String directedId;
    public final Map<String, String> attributes;
    public final Map<String, String> userData;
    private final DataStore tokenStore;

    public AccountData(String directedId, Map<String, String> attributes, Map<String, String> userData) {
        this(directedId, attributes, userData, null);
    }

    /**
     * A null or empty directedId throws IllegalArgumentException. Null maps become new empty
     * HashMaps, while non-null maps are stored by reference, so later puts also change the
     * caller's map.
     */
    public AccountData(String directedId, Map<String, String> attributes, Map<String, String> userData, DataStore tokenStore) {
        if (TextUtils.isEmpty(directedId)) {
            throw new IllegalArgumentException("AccountData directedId cannot be null");
        }
        this.directedId = directedId;
        if (attributes == null) {
            this.attributes = new HashMap();
        } else {
            this.attributes = attributes;
        }
        if (userData == null) {
            this.userData = new HashMap();
        } else {
            this.userData = userData;
        }
        this.tokenStore = tokenStore;
    }

    public final String getUserData(String key) {
        String value = this.userData.get(key);
        if (value != null || this.tokenStore == null) {
            return value;
        }
        return this.tokenStore.getUserData(this.directedId, key);
    }

    public final void putUserData(String key, String value) {
        this.userData.put(key, value);
    }

    public final String getAttribute(String key) {
        String value = this.attributes.get(key);
        if (value != null || this.tokenStore == null) {
            return value;
        }
        return this.tokenStore.getAttribute(this.directedId, key);
    }

    public final void putAttribute(String key, String value) {
        this.attributes.put(key, value);
    }
}
