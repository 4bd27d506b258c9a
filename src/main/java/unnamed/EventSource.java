/*
 * Defines a closed set of content-source constants, each pairing an integer code from 0 to 10 with
 * a short text tag. The private constructor means no other instances can exist, so these constants
 * can be compared by identity.
 */
package unnamed;

/**
 * Content source type of a logged event, with its numeric code and tag.
 */
public final class EventSource {
    public static final EventSource EBOOK = new EventSource(0, "EBOK");

    public static final EventSource EBOOK_SAMPLE = new EventSource(1, "EBSP");

    public static final EventSource MAGAZINE = new EventSource(2, "MAGZ");

    public static final EventSource NEWSPAPER = new EventSource(3, "NWPR");

    public static final EventSource BLOG = new EventSource(4, "BLOG");

    public static final EventSource PERIODICAL_DOC = new EventSource(5, "PDOC");

    public static final EventSource SIDE_LOAD = new EventSource(6, "SIDE");

    public static final EventSource UNKNOWN_TYPE = new EventSource(7, "UNK");

    public static final EventSource AUDIBLE = new EventSource(8, "AUDIBLE");

    public static final EventSource KINDLE_DAILY = new EventSource(9, "KDK");

    public static final EventSource PERSONAL_DOC = new EventSource(10, "PSNL");

    /**
     * The codes run 0 through 10 with no gaps. UNKNOWN_TYPE is 7, not the last value.
     */
    public final int code;

    public final String tag;

    private EventSource(int code, String tag) {
        this.code = code;
        this.tag = tag;
    }

    /**
     * Returns the tag, so string concatenation produces text such as "EBOK" rather than the
     * constant's name or code.
     */
    @Override
    public final String toString() {
        return this.tag;
    }
}
