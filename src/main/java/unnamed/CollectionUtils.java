/*
 * Static helpers only, each taking null as empty or absent. Lookup results, such as the cached
 * lists checked in BookMapLoadTask, can be passed in without a null test.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Null-safe collection helpers: a null collection or map counts as empty.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * A new map with the same entries, or null for null.
     */
    public static <K, V> Map<K, V> copyMap(Map<K, V> map) {
        // The copy is shallow, so keys and values are shared with the original. Any iteration
        // order of the source is lost in the HashMap.
        return map == null ? null : new HashMap<K, V>(map);
    }

    /**
     * True when both maps hold equal entries, or both are null.
     */
    public static boolean mapEquals(Map<?, ?> a, Map<?, ?> b) {
        // A null map and an empty map are not equal here, even though isEmpty treats both as
        // empty.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Adds every element of items to target; null items add nothing. Returns whether target
     * changed.
     */
    public static <T> boolean addAll(Collection<T> target, Collection<? extends T> items) {
        if (items == null) {
            return false;
        }
        // Only items is checked, so a null target still throws.
        return target.addAll(items);
    }
}
