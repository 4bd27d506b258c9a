package unnamed;

import org.json.simple.JSONObject;

/**
 * Simple utilities to simplify extracting child values from JSON objects.
 */
public final class JsonValues
{

    /**
     * Returns the value stored in the given object by the specified key if any. The return value
     * will be null if the object does not contain an entry for the given key, or the value is
     * null or of an unexpected type.
     * 
     * @param jsonObject
     *            object to extract the value from.
     * @param key
     *            identifying the value to extract.
     * @param clazz
     *            expected type of the value.
     * @param <S>
     *            expected type of the value.
     * @return the value stored in the given object by the specified key if any.
     */
    public static <S> S getTypedValue(final JSONObject jsonObject, final String key,
            final Class<S> clazz)
    {
        // A missing key and a present key with a null value both give null.
        if (!jsonObject.containsKey(key))
        {
            return null;
        }
        return JsonValues.castOrNull(jsonObject.get(key), clazz);
    }

    /**
     * Casts the given object to the specified class if possible. The result will be null if one of
     * the following is true: value is null or obj is not an instance of toClass.
     * 
     * @param obj
     *            the object to cast
     * @param toClass
     *            type to cast the object to
     * @param <S>
     *            type to cast
     * @return result of the cast operation
     */
    public static <S> S castOrNull(final Object obj, final Class<S> toClass)
    {
        if (obj == null)
        {
            return null;
        }
        else if (toClass.isAssignableFrom(obj.getClass()))
        {
            return toClass.cast(obj);
        }
        else
        {
            return null;
        }
    }
}
