/*
 * Offers two lookups that both return null rather than throwing. The lookup by name goes through
 * the application context's system services and is checked against a type. The lookup by class
 * goes through one static map shared by every store, so all stores in the process hand out the
 * same object for a class.
 */
package unnamed;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds shared objects for a context: a service the context publishes under a name, or one
 * instance per class built from the application context and kept for the process.
 */
public final class ContextObjectStore {
    private static final String TAG = OdotLog.tagFor(ContextObjectStore.class);
    /**
     * Guarded by its own monitor. Entries are never removed, so a built instance lasts as long as
     * the process.
     */
    private static final Map<Class<?>, Object> instances = new HashMap<>();

    private final Context context;

    public ContextObjectStore(Context context) {
        this.context = context;
    }

    /**
     * Returns the service the context publishes under the name when it is of the given type, else
     * null.
     */
    public Object get(String name, Class<?> type) {
        Object service = null;
        try {
            // A runtime failure during the lookup is handled like an unknown name.
            service = context.getApplicationContext().getSystemService(name);
        } catch (RuntimeException e) {
            OdotLog.debug(TAG, "No service named " + name);
        }
        // isInstance is false for null, so an unknown name and a service of the wrong type both
        // give null.
        return type.isInstance(service) ? service : null;
    }

    /**
     * Returns the instance of the class for this process, building it with its Context constructor
     * on first use; null when it cannot be built.
     */
    public Object get(Class<?> type) {
        // The lock is held while the constructor runs, so two threads asking for one class build
        // it once. Meanwhile, lookups of every other class wait.
        synchronized (instances) {
            Object instance = instances.get(type);
            if (instance == null) {
                try {
                    Constructor<?> constructor = type.getConstructor(Context.class);
                    // The application context is passed, not the store's own context, so the kept
                    // instance does not hold the context that first asked for it.
                    instance = constructor.newInstance(context.getApplicationContext());
                    instances.put(type, instance);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    OdotLog.error(TAG, "Could not create " + type.getName(), e);
                    // Failures are not stored, so the next call tries to build the class again.
                    return null;
                }
            }
            return instance;
        }
    }
}
