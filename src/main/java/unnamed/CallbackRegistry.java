/*
 * Coalesces callbacks that wait on the same key so that one result reaches every waiter.
 * registerCallback queues callbacks per key and hands a dispatcher only to the registrant that
 * opens a batch. Firing that dispatcher installs a fresh list for the key and notifies everyone
 * queued up to then. The map is only touched under the instance lock.
 */
package unnamed;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class CallbackRegistry {

    @NonNull
    private final Map<String, List<BundleCallback>> callbacksByKey = new HashMap<String, List<BundleCallback>>();

    @NonNull
    private synchronized List<BundleCallback> getOrCreateList(@NonNull final String key) {
        final List<BundleCallback> list = this.callbacksByKey.get(key);
        return list != null ? list : this.createList(key);
    }

    @NonNull
    private synchronized List<BundleCallback> createList(@NonNull final String key) {
        final List<BundleCallback> list = new LinkedList<BundleCallback>();
        this.callbacksByKey.put(key, list);
        return list;
    }

    @NonNull
    final synchronized List<BundleCallback> drainCallbacks(@NonNull final String key) {
        // On an empty list nothing is swapped and the registered list itself is returned, so later
        // registrations still land in it.
        final List<BundleCallback> callbackList = this.getOrCreateList(key);

        if (callbackList.size() > 0) {
            this.createList(key);
        }

        return callbackList;
    }

    /**
     * Returns a dispatcher only for the first callback registered under the key, otherwise null.
     */
    @Nullable
    public final synchronized BundleCallback registerCallback(@NonNull final String key,
                                                              @NonNull final BundleCallback callback) {
        final List<BundleCallback> callbackList = this.getOrCreateList(key);
        callbackList.add(callback);
        // Example: A registers and gets a dispatcher (size 1), and B gets null (size 2). When the
        // dispatcher fires, A and B both run, and the next registrant, C, again gets a dispatcher.
        return callbackList.size() > 1 ? null : new CallbackDispatcher(key);
    }

    final class CallbackDispatcher implements BundleCallback {

        @NonNull
        private final String key;

        public CallbackDispatcher(@NonNull final String key) {
            this.key = key;
        }

        @Override
        public final void onSuccess(@NonNull final Bundle result) {
            // Iteration runs on the detached list outside the registry lock, so a callback may
            // register again under this key without joining the batch being notified.
            final List<BundleCallback> callbackList = CallbackRegistry.this.drainCallbacks(this.key);
            for (final BundleCallback callback : callbackList) {
                callback.onSuccess(result);
            }
            callbackList.clear();
        }

        @Override
        public final void onFailure(@NonNull final Bundle result) {
            final List<BundleCallback> callbackList = CallbackRegistry.this.drainCallbacks(this.key);
            for (final BundleCallback callback : callbackList) {
                callback.onFailure(result);
            }
            callbackList.clear();
        }
    }
}
