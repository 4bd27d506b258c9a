/*
 * Reads typed values out of a Struct by key, returning null when the key is absent or holds a
 * different type, and rejecting a null struct with an IllegalArgumentException.
 */
package unnamed;

/** Utility class to aid in the manipulation/retrieval of data from a Struct. */
public final class StructUtils {
    public static String getString(Struct structVal, String key) {
        if (structVal == null) {
            throw new IllegalArgumentException("struct");
        } else {
            StructValue value = structVal.get(key);
            // The type check comes before the cast, so a mismatched value yields null instead of a
            // ClassCastException.
            return value != null && value.getType() == StructValueType.STRING
                    ? ((StringValue) value).getValue()
                    : null;
        }
    }

    public static Integer getInteger(Struct structVal, String key) {
        if (structVal == null) {
            throw new IllegalArgumentException("struct");
        } else {
            StructValue value = structVal.get(key);
            // Returns a boxed Integer so that null can signal an absent or non-int value.
            return value != null && value.getType() == StructValueType.INT ? ((IntValue) value).getValue() : null;
        }
    }

    public static byte[] getBlob(Struct structVal, String key) {
        if (structVal == null) {
            throw new IllegalArgumentException("struct");
        } else {
            StructValue value = structVal.get(key);
            return value != null && value.getType() == StructValueType.BLOB
                    ? ((BlobValue) value).getBytes()
                    : null;
        }
    }
}
