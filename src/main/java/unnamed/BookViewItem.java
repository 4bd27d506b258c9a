package unnamed;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Represents a {@code LibraryItem} in its book representation.
 */
public final class BookViewItem extends LibraryItem {
    BookState book;

    /**
     * Creates an instance of {@code BookViewItem}, binding the item to the
     * book metadata represented by the given {@code BookState} object.
     *
     * @param book A {@code BookState} book that is to be shown using this
     *      {@code BookViewItem}.
     */
    BookViewItem(BookState book) {
        this.book = book;
        this.rowType = LibraryRowType.ORDINARY;
    }

    /**
     * Returns whether the item is available: either {@code showProgress} is
     * set or the book has pages.
     */
    public final boolean isAvailable() {
        // While showProgress is set the item counts as available even if the book has no pages
        // yet.
        return showProgress || book.hasPages();
    }

    /**
     * Returns whether the book can be downloaded: its progress is missing, it
     * is new and it has never been opened.
     */
    public final boolean canDownload() {
        // A book that was ever opened, or has progress, is never offered for download here.
        return book.isProgressMissing() && book.isNew() && book.lastOpened == null;
    }

    @Override
    public final int getItemType() {
        return ItemType.BOOK;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BookViewItem that = (BookViewItem) obj;

        // Equality covers derived display state as well as the book, so a change in media state,
        // page, availability or download eligibility makes two items unequal.
        return new EqualsBuilder()
            .append(book, that.book)
            .append(book.mediaState, that.book.mediaState)
            .append(getKey(), that.getKey())
            .append(isAvailable(), that.isAvailable())
            .append(book.lastPage, that.book.lastPage)
            .append(getPageNumber(), that.getPageNumber())
            .append(canDownload(), that.canDownload())
            .isEquals();
    }

    /**
     * Returns the book's page count, or {@code null} when
     * {@code showProgress} is set.
     */
    private Integer getPageNumber() {
        // With progress shown the page count is left out of equality, so page changes during a
        // download do not count as a difference.
        if(this.showProgress) {
            return null;
        }
        else {
            return book.pages;
        }
    }
}
