/*
 * Static registry that hands out CacheStore instances per key and rebuilds any that report
 * themselves invalid. get(context) resolves the default store. The namespace overloads first ask
 * whether the namespace is managed. Unmanaged namespaces get their store from
 * StoreProvider.createNamed and fall back to an inert store. Managed namespaces go through
 * resolve, which tries StoreProvider.create and otherwise builds a DefaultStore. The map and the
 * default slot are shared static state guarded by the class lock.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class StoreRegistry {

    /**
     * Returned when no named store can be created. It always reports itself valid but is never
     * cached, so the next request retries creation.
     */
    private static final CacheStore NO_OP_STORE =
            new CacheStore() {
                @Override
                public final boolean isValid() {
                    return true;
                }

                @Override
                public final String getNamespace() {
                    return null;
                }

                @Override
                public final String getSuffix() {
                    return null;
                }
            };
    private static Map<String, CacheStore> storesByKey = new HashMap<String, CacheStore>();
    private static CacheStore defaultStore;

    @NonNull
    private static String buildKey(@NonNull final String name,
                                   @Nullable final String namespace) {
        // Example: buildKey("a", "ns") gives "ns/a", while a null or empty second argument gives
        // just "a".
        return TextUtils.isEmpty(namespace) ? name :
                String.format("%s/%s", namespace, name);
    }

    @Nullable
    public static CacheStore get(@NonNull final Context context) {
        // Passes null for both namespace and suffix, so resolution goes through the defaultStore
        // slot.
        return resolve(context, null, null);
    }

    @Nullable
    public static synchronized CacheStore get(@NonNull final Context context,
                                              @NonNull final String namespace) {
        return resolveNamed(context, namespace, null);
    }

    @Nullable
    public static synchronized CacheStore get(@NonNull final Context context,
                                              @NonNull final String namespace,
                                              @NonNull final String suffix) {
        return resolveNamed(context, namespace, suffix);
    }

    private static boolean isUsable(@Nullable final CacheStore cacheStore) {
        // A store is reused only when isValid returns true; an invalid store is rebuilt.
        return cacheStore != null && cacheStore.isValid();
    }

    @Nullable
    private static synchronized CacheStore resolve(@NonNull final Context context,
                                                   @Nullable final String namespace,
                                                   @Nullable final String suffix) {
        // Cached stores receive the application context rather than the caller's, since they
        // outlive the call.
        final Context applicationContext = context.getApplicationContext();
        CacheStore collectionStore = null;

        if (!TextUtils.isEmpty(namespace)) {
            collectionStore = storesByKey.get(buildKey(namespace, suffix));
        } else {
            collectionStore = defaultStore;
        }

        if (isUsable(collectionStore)) {
            return collectionStore;
        }

        final StoreProvider storeProvider = StoreProvider.create(applicationContext, namespace, suffix);
        // With no provider, the store is a DefaultStore over a new StoreBackend's backend.
        collectionStore = storeProvider == null
                ? new DefaultStore(new StoreBackend(applicationContext).backend)
                : storeProvider;

        if (!TextUtils.isEmpty(namespace)) {
            storesByKey.put(buildKey(namespace, suffix), collectionStore);
        } else {
            defaultStore = collectionStore;
        }

        return collectionStore;
    }

    @NonNull
    private static CacheStore resolveNamed(@NonNull final Context context,
                                           @NonNull final String namespace,
                                           @Nullable final String suffix) {
        // Not synchronized itself; it relies on the class lock held by the synchronized get
        // overloads that call it.
        final ManagedChecker managedChecker = new ManagedChecker(context);
        // Both paths build the key as buildKey(namespace, suffix), so a store cached by either
        // path is found by the other. For example, namespace "x" with suffix "y" uses the key
        // "y/x".
        if (namespace != null && !managedChecker.isManaged(namespace)) {
            final String key = buildKey(namespace, suffix);
            CacheStore collectionStore = storesByKey.get(key);
            final Context applicationContext = context.getApplicationContext();

            if (isUsable(collectionStore)) {
                return collectionStore;
            }

            collectionStore = StoreProvider.createNamed(applicationContext, namespace, suffix);
            if (collectionStore == null) {
                return NO_OP_STORE;
            }

            storesByKey.put(buildKey(namespace, suffix), collectionStore);
            return collectionStore;
        }

        return resolve(context, namespace, suffix);
    }
}
