/*
 * Marks each unverified book in LibraryDatabase as supported or unsupported. It posts batches of
 * asin and sample pairs to the filterLibrary service endpoint and checks which ones come back.
 * filterLibrary collects the batches, sends each through filterBooks, and writes SUPPORTED for
 * every requested book found in the response and UNSUPPORTED for the rest, then broadcasts a
 * library update. FilterBook compares and hashes on the asin and sample pair, which lets the
 * returned books be looked up in a set against the requested ones. FilterRequest serves as both
 * the request body and the shape of the parsed response.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.amazon.klite.library.LibrarySyncService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import com.google.gson.annotations.SerializedName;

public final class LibraryFilter {
    /**
     * Serializes the request as UTF-8 JSON and runs a synchronous POST; it returns only the books
     * list of the parsed response, and logs then rethrows on request or parse failure.
     */
    private static List<FilterBook> filterBooks(Context context, FilterRequest request) throws Exception {
        new ArrayList();
        String filterUri = RegionConfig.fromDevice(context).serviceUriBuilder("/kindlelite/filterLibrary").build().toString();
        byte[] filterBody = AppUtils.toJson(request).getBytes(StandardCharsets.UTF_8);
        RequestResult result = NetworkManager.runSync(new PostRequest("Library Filter", filterUri, filterBody, null));
        if (!result.success) {
            Log.e("LibraryFilter", "Could not filter books", result.exception);
            throw result.exception;
        }
        try {
            return result.response.parseAs(FilterRequest.class).books;
        } catch (IOException e) {
            Log.e("LibraryFilter", "Could not filter books", e);
            throw e;
        }
    }

    /**
     * Without forceAll a batch is sent only at the last book, so the whole list goes in one
     * request; with forceAll, batches hold 100, so 250 books are sent as 100, 100 and 50. An empty
     * list sends nothing and broadcasts with false.
     */
    public static void filterLibrary(Context context, boolean forceAll, LibrarySyncService.StopCondition stopCondition) {
        LibraryDatabase library = LibraryDatabase.getInstance(context);
        List<BookState> unverifiedBooks = library.getBooksBySupportStatus(SupportStatus.UNVERIFIED);
        List<FilterBook> pendingBooks = new ArrayList<>();
        int processed = 0;
        for (BookState current : unverifiedBooks) {
            pendingBooks.add(new FilterBook(current));
            boolean isFull = forceAll && pendingBooks.size() >= 100;
            // The last book is found by comparing indexOf, which uses BookState.equals, with the
            // final index; this flushes the leftover partial batch.
            boolean isEnd = unverifiedBooks.indexOf(current) == unverifiedBooks.size() - 1;
            if (isFull || isEnd) {
                // Checked before each request; returning here also skips the final broadcast.
                if (stopCondition.isStopRequested()) {
                    Log.i("LibraryFilter", "Terminating filtering: " + processed + " / " + unverifiedBooks.size());
                    return;
                }
                Log.i("LibraryFilter", "Book filter batch size: " + pendingBooks.size());
                FilterRequest request = new FilterRequest(pendingBooks, Marketplace.fromLocale(context).marketplaceId);
                Set<FilterBook> supportedBooks;
                try {
                    supportedBooks = new HashSet<>(filterBooks(context, request));
                } catch (Exception e) {
                    Log.e("LibraryFilter", "Could not fetch supported book list", e);
                    return;
                }
                Log.i("LibraryFilter", String.format("Supported book count: %d", Integer.valueOf(supportedBooks.size())));
                for (FilterBook book : pendingBooks) {
                    if (stopCondition.isStopRequested()) {
                        Log.i("LibraryFilter", "Terminating filtering: " + processed + " / " + unverifiedBooks.size());
                        return;
                    }
                    // Each book in the batch is written, so anything the service did not return
                    // becomes UNSUPPORTED rather than staying UNVERIFIED.
                    library.setSupportedState(book.asin, book.sample.booleanValue(), supportedBooks.contains(book) ? SupportStatus.SUPPORTED : SupportStatus.UNSUPPORTED);
                    processed++;
                }
                // Emptied after each batch so the next batch starts fresh.
                pendingBooks.clear();
            }
        }
        // The flag reports whether there were any unverified books to process.
        LibrarySyncService.broadcastUpdate(context, !unverifiedBooks.isEmpty());
    }

    public enum SupportStatus {
        UNVERIFIED(0),
        UNSUPPORTED(1),
        SUPPORTED(2);
        
        /**
         * Filter sets: every status, the two decided ones, and supported alone.
         */
        public static final Set<SupportStatus> ALL_STATUSES = EnumSet.of(UNVERIFIED, SUPPORTED, UNSUPPORTED);
        public static final Set<SupportStatus> VERIFIED_STATUSES = EnumSet.of(SUPPORTED, UNSUPPORTED);
        public static final Set<SupportStatus> SUPPORTED_ONLY = EnumSet.of(SUPPORTED);

        private final int value;

        SupportStatus(int value) {
            this.value = value;
        }
    }

    static final class FilterBook {
        @SerializedName("asin")
        String asin;
        @SerializedName("sample")
        Boolean sample;

        /**
         * Copies asin and sample from the book's BookTarget identity.
         */
        FilterBook(BookState book) {
            this.asin = book.bookId.asin;
            this.sample = book.bookId.sample;
        }

        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof FilterBook)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            FilterBook otherBook = (FilterBook) obj;
            return StringUtils2.equal(this.asin, otherBook.asin) && this.sample == otherBook.sample;
        }

        /**
         * Hashes the same two fields that equals compares, as HashSet.contains in filterLibrary
         * needs.
         */
        @Override
        public final int hashCode() {
            return Objects.hash(this.asin, this.sample);
        }
    }

    static class FilterRequest {
        @SerializedName("books")
        List<FilterBook> books;

        @SerializedName("preferredMarketplace")
        private String marketplace;

        FilterRequest(List<FilterBook> books, String marketplace) {
            this.books = books;
            this.marketplace = marketplace;
        }
    }
}
