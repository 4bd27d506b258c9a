package unnamed;

import java.util.Locale;

/**
 * Identifies one stored copy of a book by book id, scope, yjrVersion and contentGuid. It can be
 * built from either kind of piece or resource URI.
 */
public final class BookKey {
    BookId bookId;
    String yjrVersion;
    String contentGuid;

    public BookKey(BookPieceUri url) {
        this(url.asin, url.sample, url.yjrVersion, url.contentGuid);
    }

    public BookKey(BookResourceUri url) {
        this(url.asin, url.sample, url.yjrVersion, url.contentGuid);
    }

    public BookKey(String asin, boolean sample, String yjrVersion, String contentGuid) {
        this.bookId = new BookId(asin, sample);
        this.yjrVersion = yjrVersion;
        this.contentGuid = contentGuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BookKey bookKey = (BookKey) o;

        return new EqualityBuilder()
                .append(bookId, bookKey.bookId)
                .append(yjrVersion, bookKey.yjrVersion)
                .append(contentGuid, bookKey.contentGuid)
                .isEqual;
    }

    @Override
    public int hashCode() {
        return new HashBuilder()
                .append(bookId)
                .append(yjrVersion)
                .append(contentGuid)
                .total;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the output independent of the device locale.
        return String.format(Locale.ROOT, "ASIN: %s; Scope: %s; YJRVersion: %s; ContentGUID: %s",
                AsinFormatter.getAsin(bookId.asin),
                bookId.sample ? "Sample" : "Full", yjrVersion, contentGuid);
    }
}
