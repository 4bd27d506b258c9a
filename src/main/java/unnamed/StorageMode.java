package unnamed;

/**
 * Storage modes, each identified by a numeric code.
 */
public enum StorageMode {
    /**
     * Codes are looked up by fromCode, so each constant needs a distinct code; an unknown code
     * yields null.
     */
    STREAMED(0),
    PERMANENT(1);

    public int code;

    StorageMode(int code) {
        this.code = code;
    }

    /**
     * Returns the mode with the given code, or {@code null} if none matches.
     */
    public static StorageMode fromCode(int code) {
        // Linear scan over the two constants.
        for(StorageMode t: values()) {
            if(code == t.code) {
                return t;
            }
        }
        return null;
    }
}
