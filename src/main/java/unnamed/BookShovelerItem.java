/*
 * Adapts a BookState to the ShovelerItem contract by reading its fields. The book id supplies the
 * asin and the sample flag, the title becomes the subtitle and the authors are joined with commas.
 * Cover loading goes through the shared cover download service.
 */
package unnamed;

import android.content.Context;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A shoveler item backed by a BookState. Equality and hash code depend only on the book, so
 * DiffUtils can match items across rebinds.
 */
public final class BookShovelerItem extends ShovelerItem {

    /**
     * Assigned only in the constructor; every getter, equals and hashCode read it.
     */
    private BookState book;

    public BookShovelerItem(BookState book) {
        this.book = book;
    }

    @Override
    public final String getAsin() {
        return book.bookId.asin;
    }

    @Override
    public final void loadImage(Context context, ImageLoader.BitmapCallback observer) {
        CoverImageDownloadService.getInstance(context).downloadCover(book.bookId.asin, observer);
    }

    @Override
    public final boolean isSample() {
        return book.bookId.sample;
    }

    @Override
    public final boolean isAvailable() {
        // An item counts as available only when the book reports that it has pages.
        return book.hasPages();
    }

    @Override
    public final FullBookDownloadManager.DownloadStatus getBadgeType() {
        return book.mediaState;
    }

    @Override
    public final Integer getRank() {
        return book.getProgressPercent();
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        BookShovelerItem other = (BookShovelerItem) object;
        EqualsBuilder builder = new EqualsBuilder();
        builder.append(book, other.book);
        return builder.isEquals();
    }

    @Override
    public final boolean isSampleOrPreviewable() {
        // True for samples, for books with a lastOpened value, or for books the state marks as
        // new; any one of these is enough.
        return book.bookId.sample || book.lastOpened != null || book.isNew();
    }

    @Override
    public final BookState getBookData() {
        return book;
    }

    @Override
    public final String getSubtitle() {
        return book.title;
    }

    @Override
    public final int hashCode() {
        return new HashCodeBuilder().append(book).toHashCode();
    }

    @Override
    public final String getAuthorsLine() {
        // For authors A and B this yields "A, B".
        return StringUtils2.join(book.authors, ", ");
    }
}
