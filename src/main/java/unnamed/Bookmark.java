/*
 * Immutable value of one bookmark row, whose identity is the asin, the sample flag and the
 * position. equals and hashCode use exactly those three fields. Sets and maps of bookmarks
 * therefore merge rows that differ only in action, text or times.
 */
package unnamed;

import java.util.Date;
import java.util.Objects;

/**
 * One stored bookmark row: the book it belongs to, the pending change (create, modify or delete),
 * its start position, the text snippet at that position when known, and its modification and
 * creation times. Two bookmarks are the same bookmark when book and position match, whatever their
 * change, snippet or times.
 */
public final class Bookmark {
    public final String asin;
    public final boolean sample;
    public final ChangeType action;
    public final int position;
    public final String text;
    public final Date lastModified;
    public final Date timestamp;

    public Bookmark(String asin, boolean sample, ChangeType action, Integer position, String text,
                    Date lastModified, Date timestamp) {
        this.asin = asin;
        this.sample = sample;
        this.action = action;
        // The Integer argument is unboxed here, so a null position throws NullPointerException
        // when the bookmark is built.
        this.position = position;
        this.text = text;
        this.lastModified = lastModified;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Bookmark)) {
            return false;
        }
        Bookmark other = (Bookmark) obj;
        // Two non-sample bookmarks of the same asin at position 120 are equal and hash alike even
        // if one has text and the other has none. A HashSet keeps only the first of them.
        return Objects.equals(asin, other.asin) && sample == other.sample && position == other.position;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(asin, sample, position);
    }
}
