package unnamed;

/**
 * Actions the user can take on library items, carried out by the library screen. The LibraryItem
 * passed to the download callbacks is cast to BookViewItem by the library fragment.
 */
public interface BookActionListener {

    /**
     * Notify listener that books have changed in the library.
     */
    void onLibraryChanged();

    /**
     * itemIndex is the item's position in the list, and the library fragment stores it as the
     * selected index.
     */
    void onBookOpened(LibraryItem libraryItem, int itemIndex);

    /**
     * Show a dialog confirming the user wants to remove the book from the device.
     *
     * @param libraryBook Book to remove.
     */
    void onHideFromLibrary(BookState libraryBook);

    /**
     * Show a dialog confirming the user wants to remove the book from their account.
     *
     * @param libraryBook Book to remove.
     */
    void onRemoveFromAccount(BookState libraryBook);

    /**
     * Callback for a user clicking on the download icon on a book that is not downloaded
     */
    void onDownloadRequested(LibraryItem libraryItem);

    /**
     * Callback for a user clicking on the download errored icon to see the error details
     */
    void onDownloadError(LibraryItem item);

    /**
     * Callback for a user clicking on the cancel UI to cancel the download
     */
    void onCancelDownload(LibraryItem item);

    /**
     * Callback for a user clicking on the downloaded icon to begin removal / confirmation
     */
    void onDownloadRemoved(LibraryItem item);
}
