/*
 * Base store that adds a validity check deciding whether a cached instance may be reused.
 */
package unnamed;

public abstract class CacheStore extends BaseStore {

    public abstract boolean isValid();
}
