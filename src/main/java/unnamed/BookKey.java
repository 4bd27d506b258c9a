/*
 * Identifies one book build by combining a BookTarget (asin plus sample flag) with the yjrVersion
 * and contentGuid strings. Both URI types read the same four fields, so a piece and a resource of
 * the same build give equal keys. Equality and hash are value-based over those three fields, so
 * keys work as map or set lookups.
 */
package unnamed;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.util.Locale;

public final class BookKey {
    BookTarget bookId;
    String yjrVersion;
    String contentGuid;

    public BookKey(BookPieceUri url) {
        this(url.asin, url.sample, url.yjrVersion, url.contentGuid);
    }

    public BookKey(BookResourceUri url) {
        this(url.asin, url.sample, url.yjrVersion, url.contentGuid);
    }

    public BookKey(String asin, boolean sample, String yjrVersion, String contentGuid) {
        this.bookId = new BookTarget(asin, sample);
        this.yjrVersion = yjrVersion;
        this.contentGuid = contentGuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BookKey bookKey = (BookKey) o;

        // EqualsBuilder compares each pair null-safely, so two keys that both have a null
        // contentGuid still match.
        return new EqualsBuilder()
                .append(bookId, bookKey.bookId)
                .append(yjrVersion, bookKey.yjrVersion)
                .append(contentGuid, bookKey.contentGuid)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(bookId)
                .append(yjrVersion)
                .append(contentGuid)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the text the same on any device locale; the asin shown passes through
        // AsinMapper first.
        return String.format(Locale.ROOT, "ASIN: %s; Scope: %s; YJRVersion: %s; ContentGUID: %s",
                AsinMapper.getAsin(bookId.asin),
                bookId.sample ? "Sample" : "Full", yjrVersion, contentGuid);
    }
}
