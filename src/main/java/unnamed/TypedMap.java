package unnamed;

import java.util.HashMap;

/**
 * A map of values looked up by key; TypedExtrasActivity keys each of its extras by the extra's
 * class.
 */
public final class TypedMap<K, V> extends HashMap<K, V> {
}
