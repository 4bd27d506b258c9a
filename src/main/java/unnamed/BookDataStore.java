/*
 * Keeps the library database's removed-from-device flag in step with what the store opens, and
 * only ever changes books the library already holds.
 */
package unnamed;

import android.content.Context;

/**
 * The device's record of the books in the library (the library database), as the store's open
 * book call sees it: a book opened from the store is added to it, and a book the user had removed
 * from the device comes back.
 */
public final class BookDataStore {
    final LibraryDatabase library;

    private BookDataStore(LibraryDatabase library) {
        this.library = library;
    }

    public static BookDataStore getInstance(Context context) {
        return new BookDataStore(LibraryDatabase.getInstance(context));
    }

    /**
     * Sets whether a book the library has is removed from the device; a book it does not have is
     * left to BookOpener.
     */
    public void updateBook(String asin, boolean sample, boolean removedFromDevice) {
        // The lookup guards the write: for an asin and sample pair with no record, nothing is
        // created and the call does nothing.
        if (library.getBook(asin, sample) != null) {
            library.setRemovedFromDevice(asin, sample, removedFromDevice);
        }
    }
}
