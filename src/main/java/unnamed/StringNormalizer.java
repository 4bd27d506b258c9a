/*
 * Pure function of its argument, with no state.
 */
package unnamed;

/**
 * Reduces a file name to its base name, so "img_42_1_2_3_4.png" gives "img_42_1_2_3_4".
 */
public final class StringNormalizer {

    private StringNormalizer() {
    }

    /**
     * Drops the extension after the last dot; a name without a dot, or one whose only dot leads
     * it (such as ".nomedia"), is returned unchanged. Null stays null.
     */
    public static String normalize(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // dot > 0 skips a dot in the first position: "a.b.c" gives "a.b", ".nomedia" stays as it
        // is, and "name." gives "name".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
