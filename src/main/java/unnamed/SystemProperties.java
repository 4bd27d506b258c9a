/*
 * Looks up the platform's hidden property getter once, in the constructor, and reuses it for every
 * get. When the class or its get(String) method is missing, getMethod stays null and every lookup
 * answers null instead of failing.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads the platform's system properties (android.os.SystemProperties, which apps reach only by
 * reflection).
 */
public class SystemProperties {
    private static final String TAG = OdotLog.tagFor(SystemProperties.class);
    private final Method getMethod;

    public SystemProperties() {
        Method method = null;
        Class clazz = ReflectionHelper.loadClass("android.os.SystemProperties");
        if (clazz != null) {
            try {
                method = clazz.getMethod("get", String.class);
            } catch (NoSuchMethodException e) {
                OdotLog.warn(TAG, "android.os.SystemProperties has no get(String)");
            }
        }
        // Assigned once after the try, so the final field gets either the found method or null.
        getMethod = method;
    }

    /**
     * Returns the value of the property, or null when it is unset, empty or unreadable.
     */
    public String get(String key) {
        if (getMethod == null) {
            return null;
        }
        try {
            // The getter is static, so invoke takes null as its target.
            String value = (String) getMethod.invoke(null, key);
            return (value == null || value.isEmpty()) ? null : value;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            OdotLog.warn(TAG, "Could not read system property " + key);
            return null;
        }
    }
}
