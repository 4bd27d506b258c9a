/*
 * The class has one static entry point and cannot be instantiated. A library lookup by asin and
 * sample flag decides whether the page's details are stored, and the reader is opened in either
 * case.
 */
package unnamed;

import com.amazon.klite.MainActivity;

import java.util.Date;
import java.util.List;

/**
 * Opens a book that a store page asked for: a book the library does not have yet is added with
 * what the page told of it (the library sync that follows brings the rest), then the main screen
 * opens it in the reader.
 */
public final class BookOpener {
    private BookOpener() {
    }

    /**
     * @param accountId the signed-in account, null for a guest
     * @param type the content type (EBOK, EBSP); null takes it from the sample flag
     */
    public static void open(MainActivity activity, BookDataStore store, String accountId, String asin, boolean sample,
                            String title, String language, List<String> authors, String type, Date purchaseDate) {
        // An existing entry is left as it is, even when the page's title, authors or type differ
        // from it. With type null and sample true, a new entry is saved as EBSP.
        if (store.library.getBook(asin, sample) == null) {
            store.library.saveBookMetadata(asin, sample, title, language, authors,
                    type != null ? type : sample ? "EBSP" : "EBOK", purchaseDate);
        }
        activity.openBook(asin, sample);
    }
}
