/*
 * Static helpers for reaching classes that only some devices have: load a class by name, find one
 * of its methods, call it. Each lookup gives null instead of throwing, so callers check for null
 * before invoking.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Looks up classes and methods by name and calls static methods, for platform classes that only
 * some devices have.
 */
public class ReflectionHelper {
    private static final String TAG = OdotLog.tagFor(ReflectionHelper.class);

    public ReflectionHelper() {
    }

    /**
     * Returns the class of the given name, or null when the device has no such class.
     */
    public static Class loadClass(String className) {
        // Catches LinkageError as well, so a class that exists but cannot be linked or initialised
        // also gives null.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            OdotLog.debug(TAG, "Class not found: " + className);
            return null;
        }
    }

    /**
     * Returns the first public method of the class with the given name, or null when there is
     * none.
     */
    public static Method findMethod(Class clazz, String methodName) {
        if (clazz == null || methodName == null) {
            return null;
        }
        // getMethods includes inherited public methods but no non-public ones. Only the name is
        // matched, so when a name is overloaded the result is whichever method getMethods lists
        // first.
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Calls a static method with the given arguments.
     */
    public static Object invokeMethod(Method method, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        // The null receiver fits static methods only. An exception thrown by the method itself
        // arrives wrapped in InvocationTargetException.
        return method.invoke(null, args);
    }
}
