/*
 * Keeps the app's local record of books in SQLite: one row per book in the books table, keyed by
 * ASIN plus a sample flag, with author names in an authors table and reading breadcrumbs in a
 * breadcrumbs table. Reads go through buildBookQuery, which turns a set of optional filters into a
 * WHERE clause, ORDER BY and LIMIT. queryBooks runs that query and then fetches each book's
 * authors to build BookState objects. Most setters write one column through upsertBook or
 * upsertBookRow, which decide between UPDATE, INSERT or doing nothing. onUpgrade walks older
 * schemas forward step by step to version 14.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.amazon.klite.library.BookLicenseJobIntentService;
import com.amazon.klite.library.LibrarySyncService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Public reads and writes are synchronized on the instance, so callers sharing the object from
 * getInstance never interleave a read-then-write pair such as the getBook check inside
 * upsertBookRow.
 */
public final class LibraryDatabase extends SQLiteOpenHelper {
    /**
     * The object handed out by getInstance; resetDatabase sets it back to null so the next
     * getInstance call builds a fresh helper.
     */
    private static LibraryDatabase sharedInstance;

    /**
     * The context given to the constructor; getInstance passes the application context. It is used
     * for the text size registry, deleting the database file and the sync service calls.
     */
    private Context context;

    /**
     * Guards the inner null check in getInstance in addition to the class-level lock.
     */
    private static final Object LOCK = new Object();

    /**
     * Chooses between sample rows, full-book rows or both; buildBookQuery adds no condition for
     * ANY or null.
     */
    public enum SampleFilter {
        SAMPLES,
        FULL_BOOKS,
        ANY
    }

    /**
     * Integer constants for the remove_book flag. buildBookQuery adds a condition only for REMOVED
     * and NOT_REMOVED, so ANY and any other value, such as the 0 passed by getAllBooks, leave the
     * flag unfiltered.
     */
    public static final class RemoveBookFilter {
        public static final int ANY = 1;
        public static final int REMOVED = 2;
        public static final int NOT_REMOVED = 3;

        private static final int[] VALUES = {ANY, REMOVED, NOT_REMOVED};

        protected RemoveBookFilter() {
        }
    }

    /**
     * Same three-way choice as RemoveBookFilter, applied to the removed_from_device column, with
     * the same rule that only REMOVED and NOT_REMOVED add a condition.
     */
    public static final class RemovedFromDeviceFilter {
        public static final int ANY = 1;
        public static final int REMOVED = 2;
        public static final int NOT_REMOVED = 3;

        private static final int[] VALUES = {ANY, REMOVED, NOT_REMOVED};

        protected RemovedFromDeviceFilter() {
        }
    }

    /**
     * Carries the pieces of a books query: selections are joined with " AND " by the caller,
     * selectionArgs fill the ? marks in order, and orderBy and limit may be null.
     */
    final class BookQuery {
        public List<String> selections;
        public String[] selectionArgs;
        public String orderBy;
        public String limit;

        public BookQuery(List<String> selections, String[] selectionArgs, String orderBy, String limit) {
            this.selections = selections;
            this.selectionArgs = selectionArgs;
            this.orderBy = orderBy;
            this.limit = limit;
        }
    }

    /**
     * One saved reading spot: a position and a page. saveBreadcrumbs stores a list of these with
     * their list index, and getBreadcrumbs returns them in that index order.
     */
    public static final class Breadcrumb {
        int position;
        public int page;

        public Breadcrumb(int position, int page) {
            this.position = position;
            this.page = page;
        }

        /**
         * Two breadcrumbs count as equal when their pages match; position is not compared, so
         * (100, 5) equals (250, 5).
         */
        @Override
        public final boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Breadcrumb)) {
                return false;
            }
            Breadcrumb breadcrumb = (Breadcrumb) obj;
            if (this.page == breadcrumb.page) {
                return true;
            }
            return false;
        }
    }

    /**
     * Turns a flag into "1" or "0" for selection arguments, so a text argument can be compared
     * with the integer is_sample column.
     */
    private static String booleanToText(boolean value) {
        return String.valueOf(value ? 1 : 0);
    }

    /**
     * Builds the query first and returns an empty list when buildBookQuery returns null, which
     * happens when the search text has no usable terms. Each book column is read by the ordinal of
     * its BookColumn constant, so the order of BookColumnNames.names() must match that enum's
     * order.
     */
    private synchronized List<BookState> queryBooks(String asin, Integer count, Integer offset, SortOrder sortOrder, boolean ascending, boolean inLibraryOnly, SampleFilter sampleFilter, String language, BookLicenseJobIntentService.LicenseState licenseState, Set<LibraryFilter.SupportStatus> supportStates, String searchText, int removeBookFilter, int removedFromDeviceFilter, StorageMode storageMode, FullBookDownloadManager.DownloadStatus downloadStatus, int pagesCachedFilter, boolean needsAnnotationUpload) {
        List<BookState> books = new ArrayList<>();
        BookQuery bookQuery = buildBookQuery(asin, count, offset, sortOrder, ascending, inLibraryOnly, sampleFilter, language, licenseState, supportStates, searchText, removeBookFilter, removedFromDeviceFilter, storageMode, downloadStatus, pagesCachedFilter, needsAnnotationUpload);
        if (bookQuery == null) {
            return books;
        }
        SQLiteDatabase readableDatabase = getReadableDatabase();
        TextSizeRegistry textSizes = TextSizeRegistry.getInstance(this.context);
        // Selection strings from buildBookQuery are joined with AND; when there are none, the
        // joined text is passed as the WHERE clause.
        Cursor cursor = readableDatabase.query("books", BookColumnNames.names(), StringUtils2.join(bookQuery.selections, " AND "), bookQuery.selectionArgs, null, null, bookQuery.orderBy, bookQuery.limit);
        while (true) {
            try {
                if (!cursor.moveToNext()) {
                    break;
                }
                String bookAsin = cursor.getString(BookColumnNames.BookColumn.ASIN.ordinal());
                // Flag columns are read as integers and only 1 counts as true, so NULL or 0 both
                // give false.
                boolean isSample = cursor.getInt(BookColumnNames.BookColumn.IS_SAMPLE.ordinal()) == 1;
                boolean isInLibrary = cursor.getInt(BookColumnNames.BookColumn.IS_IN_LIBRARY.ordinal()) == 1;
                Boolean removedFromDevice = Boolean.valueOf(cursor.getInt(BookColumnNames.BookColumn.REMOVED_FROM_DEVICE.ordinal()) == 1);
                Boolean updatePositionFromWhispersync = Boolean.valueOf(cursor.getInt(BookColumnNames.BookColumn.UPDATE_POSITION_FROM_WHISPERSYNC.ordinal()) == 1);
                Boolean updateAnnotations = Boolean.valueOf(cursor.getInt(BookColumnNames.BookColumn.UPDATE_ANNOTATIONS.ordinal()) == 1);
                Boolean needsUploadAnnotations = Boolean.valueOf(cursor.getInt(BookColumnNames.BookColumn.NEEDS_UPLOAD_ANNOTATIONS.ordinal()) == 1);
                Boolean removeBook = Boolean.valueOf(cursor.getInt(BookColumnNames.BookColumn.REMOVE_BOOK.ordinal()) == 1);
                // A NULL license_state means RELEASED, which pairs with setLicenseState storing
                // NULL for RELEASED.
                BookLicenseJobIntentService.LicenseState bookLicenseState = cursor.isNull(BookColumnNames.BookColumn.LICENSE_STATE.ordinal()) ? BookLicenseJobIntentService.LicenseState.RELEASED : BookLicenseJobIntentService.LicenseState.fromLabel(cursor.getString(BookColumnNames.BookColumn.LICENSE_STATE.ordinal()));
                // supported_state holds the enum ordinal, so reordering
                // LibraryFilter.SupportStatus would change what stored values mean.
                LibraryFilter.SupportStatus supportStatus = cursor.isNull(BookColumnNames.BookColumn.SUPPORTED_STATE.ordinal()) ? null : LibraryFilter.SupportStatus.values()[cursor.getInt(BookColumnNames.BookColumn.SUPPORTED_STATE.ordinal())];
                StorageMode bookStorageMode = cursor.isNull(BookColumnNames.BookColumn.DOWNLOAD_TYPE.ordinal()) ? null : StorageMode.fromCode(cursor.getInt(BookColumnNames.BookColumn.DOWNLOAD_TYPE.ordinal()));
                // A NULL download status becomes DownloadStatus.NONE rather than null, unlike
                // download type and download error, which stay null.
                FullBookDownloadManager.DownloadStatus bookDownloadStatus = cursor.isNull(BookColumnNames.BookColumn.DOWNLOAD_STATUS.ordinal()) ? FullBookDownloadManager.DownloadStatus.NONE : FullBookDownloadManager.DownloadStatus.fromCode(cursor.getInt(BookColumnNames.BookColumn.DOWNLOAD_STATUS.ordinal()));
                DownloadError downloadError = cursor.isNull(BookColumnNames.BookColumn.DOWNLOAD_ERROR.ordinal()) ? null : DownloadError.fromCode(cursor.getInt(BookColumnNames.BookColumn.DOWNLOAD_ERROR.ordinal()));
                String title = cursor.isNull(BookColumnNames.BookColumn.TITLE.ordinal()) ? null : cursor.getString(BookColumnNames.BookColumn.TITLE.ordinal());
                String bookLanguage = cursor.isNull(BookColumnNames.BookColumn.LANGUAGE.ordinal()) ? null : cursor.getString(BookColumnNames.BookColumn.LANGUAGE.ordinal());
                String type = cursor.isNull(BookColumnNames.BookColumn.TYPE.ordinal()) ? null : cursor.getString(BookColumnNames.BookColumn.TYPE.ordinal());
                Integer startPosition = cursor.isNull(BookColumnNames.BookColumn.START_POSITION.ordinal()) ? null : Integer.valueOf(cursor.getInt(BookColumnNames.BookColumn.START_POSITION.ordinal()));
                Integer endPosition = cursor.isNull(BookColumnNames.BookColumn.END_POSITION.ordinal()) ? null : Integer.valueOf(cursor.getInt(BookColumnNames.BookColumn.END_POSITION.ordinal()));
                Integer startPage = cursor.isNull(BookColumnNames.BookColumn.START_PAGE.ordinal()) ? null : Integer.valueOf(cursor.getInt(BookColumnNames.BookColumn.START_PAGE.ordinal()));
                Integer endPage = cursor.isNull(BookColumnNames.BookColumn.END_PAGE.ordinal()) ? null : Integer.valueOf(cursor.getInt(BookColumnNames.BookColumn.END_PAGE.ordinal()));
                Integer currentPosition = cursor.isNull(BookColumnNames.BookColumn.CURRENT_POSITION.ordinal()) ? null : Integer.valueOf(cursor.getInt(BookColumnNames.BookColumn.CURRENT_POSITION.ordinal()));
                Integer currentPage = cursor.isNull(BookColumnNames.BookColumn.CURRENT_PAGE.ordinal()) ? null : Integer.valueOf(cursor.getInt(BookColumnNames.BookColumn.CURRENT_PAGE.ordinal()));
                // Dates are stored as epoch milliseconds in LONG columns and rebuilt with new
                // Date.
                Date lastOpened = cursor.isNull(BookColumnNames.BookColumn.LAST_OPENED.ordinal()) ? null : new Date(cursor.getLong(BookColumnNames.BookColumn.LAST_OPENED.ordinal()));
                Integer pagesCached = cursor.isNull(BookColumnNames.BookColumn.PAGES_CACHED.ordinal()) ? null : Integer.valueOf(cursor.getInt(BookColumnNames.BookColumn.PAGES_CACHED.ordinal()));
                Integer cachedSize = cursor.isNull(BookColumnNames.BookColumn.CACHED_SIZE.ordinal()) ? null : Integer.valueOf(cursor.getInt(BookColumnNames.BookColumn.CACHED_SIZE.ordinal()));
                // The column holds an index into the TextSizeRegistry, written by
                // setLastOpenedTextSize through indexOf.
                TextSetting lastOpenedTextSize = cursor.isNull(BookColumnNames.BookColumn.LAST_OPENED_TEXT_SIZE.ordinal()) ? null : textSizes.getSettingAt(cursor.getInt(BookColumnNames.BookColumn.LAST_OPENED_TEXT_SIZE.ordinal()));
                Date lastRead = cursor.isNull(BookColumnNames.BookColumn.LAST_READ.ordinal()) ? null : new Date(cursor.getLong(BookColumnNames.BookColumn.LAST_READ.ordinal()));
                Date purchaseDate = cursor.isNull(BookColumnNames.BookColumn.PURCHASE_DATE.ordinal()) ? null : new Date(cursor.getLong(BookColumnNames.BookColumn.PURCHASE_DATE.ordinal()));
                List<String> authors = new ArrayList<>();
                // A second query per book reads that book's authors for the same ASIN and sample
                // flag, so a result of N books costs N+1 queries.
                Cursor authorCursor = readableDatabase.query("authors", BookFieldNames.names(), BookFieldNames.BookField.ASIN + " = ? AND " + BookFieldNames.BookField.IS_SAMPLE + " = ?", new String[]{bookAsin, booleanToText(isSample)}, null, null, null);
                while (true) {
                    try {
                        if (!authorCursor.moveToNext()) {
                            break;
                        }
                        authors.add(authorCursor.getString(BookFieldNames.BookField.AUTHOR.ordinal()));
                    } catch (Throwable th) {
                        if (authorCursor != null) {
                            try {
                                authorCursor.close();
                            } catch (Throwable closeError) {
                                th.addSuppressed(closeError);
                            }
                        }
                        throw th;
                    }
                }
                if (authorCursor != null) {
                    authorCursor.close();
                }
                // The author list comes from the authors table; the comma-joined authors column is
                // only used for search and sort in buildBookQuery.
                books.add(new BookState(bookAsin, isSample, isInLibrary, bookLicenseState, supportStatus, title, authors, bookLanguage, type, purchaseDate, startPosition, endPosition, startPage, endPage, currentPosition, currentPage, lastOpened, lastRead, pagesCached, cachedSize, updatePositionFromWhispersync.booleanValue(), updateAnnotations.booleanValue(), removeBook.booleanValue(), removedFromDevice.booleanValue(), lastOpenedTextSize, bookStorageMode, bookDownloadStatus, downloadError, needsUploadAnnotations.booleanValue()));
            } catch (Throwable th2) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        th2.addSuppressed(closeError);
                    }
                }
                throw th2;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return books;
    }

    // Inserts a missing row only when at least one of the values is non-null.
    private void upsertBook(String asin, boolean isSample, ContentValues contentValues) {
        boolean insertIfMissing = false;
        boolean allNull = true;
        for (String key : contentValues.keySet()) {
            if (contentValues.get(key) != null) {
                allNull = false;
            }
        }
        if (!allNull) {
            insertIfMissing = true;
        }
        upsertBookRow(asin, isSample, contentValues, insertIfMissing, false);
    }

    /**
     * Looks the row up with getBook first: an existing row gets an UPDATE of only the given
     * columns, while a missing row is inserted only when insertIfMissing is set and is skipped
     * otherwise.
     */
    private synchronized void upsertBookRow(String asin, boolean isSample, ContentValues contentValues, boolean insertIfMissing, boolean isInLibrary) {
        SQLiteDatabase writableDatabase;
        BookState book = getBook(asin, isSample);
        writableDatabase = getWritableDatabase();
        try {
            if (book == null) {
                if (insertIfMissing) {
                    // A new row needs the key columns and the NOT NULL in_library column, so these
                    // are set first and then overlaid with the caller's values; a caller value for
                    // in_library, as in saveBookMetadata, wins.
                    ContentValues newValues = new ContentValues();
                    newValues.put(BookColumnNames.BookColumn.ASIN.toString(), asin);
                    newValues.put(BookColumnNames.BookColumn.IS_SAMPLE.toString(), Boolean.valueOf(isSample));
                    newValues.put(BookColumnNames.BookColumn.IS_IN_LIBRARY.toString(), Integer.valueOf(isInLibrary ? 1 : 0));
                    newValues.putAll(contentValues);
                    writableDatabase.insert("books", null, newValues);
                }
            } else {
                // The key is matched on ASIN and the sample flag, so a sample and a full book with
                // the same ASIN are separate rows.
                writableDatabase.update("books", contentValues, BookColumnNames.BookColumn.ASIN + " = ? AND " + BookColumnNames.BookColumn.IS_SAMPLE + " = ?", new String[]{asin, booleanToText(isSample)});
            }
        } catch (Throwable th) {
            if (writableDatabase != null) {
                try {
                    writableDatabase.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
            }
            throw th;
        }
        if (writableDatabase != null) {
            writableDatabase.close();
        }
    }

    /**
     * Each non-null or active filter adds one condition to the selections and pushes its ? values
     * onto selectionArgs in the same order, so conditions and arguments must be added together.
     */
    private BookQuery buildBookQuery(String asin, Integer count, Integer offset, SortOrder sortOrder, boolean ascending, boolean inLibraryOnly, SampleFilter sampleFilter, String language, BookLicenseJobIntentService.LicenseState licenseState, Set<LibraryFilter.SupportStatus> supportStates, String searchText, int removeBookFilter, int removedFromDeviceFilter, StorageMode storageMode, FullBookDownloadManager.DownloadStatus downloadStatus, int pagesCachedFilter, boolean needsAnnotationUpload) {
        List<String> selections = new ArrayList<>();
        List<String> selectionArgs = new ArrayList<>();
        String orderBy;
        if (asin != null) {
            selections.add(BookColumnNames.BookColumn.ASIN + " = ?");
            selectionArgs.add(asin);
        }
        // Library membership is a literal condition with no argument.
        if (inLibraryOnly) {
            selections.add(BookColumnNames.BookColumn.IS_IN_LIBRARY + " = 1");
        }
        if (sampleFilter == SampleFilter.SAMPLES) {
            selections.add(BookColumnNames.BookColumn.IS_SAMPLE + " = 1");
        } else if (sampleFilter == SampleFilter.FULL_BOOKS) {
            selections.add(BookColumnNames.BookColumn.IS_SAMPLE + " = 0");
        }
        if (language != null) {
            selections.add(BookColumnNames.BookColumn.LANGUAGE + " = ?");
            selectionArgs.add(language);
        }
        // PAGES_CACHED set to NULL is treated like 0 when looking for books with no cached pages.
        if (pagesCachedFilter == PagesCachedFilter.CACHED) {
            selections.add(BookColumnNames.BookColumn.PAGES_CACHED + " > 0");
        } else if (pagesCachedFilter == PagesCachedFilter.NOT_CACHED) {
            selections.add("(" + BookColumnNames.BookColumn.PAGES_CACHED + " = 0 OR " + BookColumnNames.BookColumn.PAGES_CACHED + " IS NULL)");
        }
        if (licenseState != null) {
            selections.add(BookColumnNames.BookColumn.LICENSE_STATE + " = ?");
            selectionArgs.add(licenseState.toString());
        }
        // The chosen support states are ORed inside one parenthesized group, and UNVERIFIED also
        // matches a NULL state. For {UNVERIFIED, SUPPORTED} this gives "(supported_state IS NULL
        // OR supported_state = ? OR supported_state = ?)" with both ordinals as arguments.
        if (!CollectionUtils.isEmpty(supportStates)) {
            List<String> stateSelections = new ArrayList<>();
            for (LibraryFilter.SupportStatus supportStatus : supportStates) {
                String selection = "";
                if (supportStatus == LibraryFilter.SupportStatus.UNVERIFIED) {
                    selection = selection + BookColumnNames.BookColumn.SUPPORTED_STATE + " IS NULL OR ";
                }
                stateSelections.add(selection + BookColumnNames.BookColumn.SUPPORTED_STATE + " = ?");
                selectionArgs.add(Integer.toString(supportStatus.ordinal()));
            }
            selections.add("(" + StringUtils2.join(stateSelections, " OR ") + ")");
        }
        if (storageMode != null) {
            selections.add(BookColumnNames.BookColumn.DOWNLOAD_TYPE + " = ?");
            selectionArgs.add(String.valueOf(storageMode.code));
        }
        if (downloadStatus != null) {
            selections.add(BookColumnNames.BookColumn.DOWNLOAD_STATUS + " = ?");
            selectionArgs.add(String.valueOf(downloadStatus.code));
        }
        // COALESCE makes a NULL remove_book count as 0, so rows that never had the flag set count
        // as not removed.
        if (removeBookFilter == RemoveBookFilter.REMOVED) {
            selections.add("COALESCE(" + BookColumnNames.BookColumn.REMOVE_BOOK + ", 0) = 1");
        } else if (removeBookFilter == RemoveBookFilter.NOT_REMOVED) {
            selections.add("COALESCE(" + BookColumnNames.BookColumn.REMOVE_BOOK + ", 0) = 0");
        }
        if (removedFromDeviceFilter == RemovedFromDeviceFilter.REMOVED) {
            selections.add("COALESCE(" + BookColumnNames.BookColumn.REMOVED_FROM_DEVICE + ", 0) = 1");
        } else if (removedFromDeviceFilter == RemovedFromDeviceFilter.NOT_REMOVED) {
            selections.add("COALESCE(" + BookColumnNames.BookColumn.REMOVED_FROM_DEVICE + ", 0) = 0");
        }
        // The search text is split on whitespace and percent signs, so a user cannot add their own
        // % wildcards. "war  peace" gives two terms, each of which must appear in the title or the
        // authors column.
        if (searchText != null) {
            List<String> terms = new ArrayList<>(Arrays.asList(searchText.split("[\\s%]+")));
            // Text made only of separators, such as "  %", splits to an empty array, and the null
            // return makes queryBooks return no books. Text with a leading space gives an empty
            // first term whose pattern "%%" matches any non-null title.
            if (CollectionUtils.isEmpty(terms)) {
                return null;
            }
            Iterator<String> iterator = terms.iterator();
            while (iterator.hasNext()) {
                String pattern = "%" + iterator.next() + "%";
                // Each term adds one ANDed condition with two arguments, so terms narrow the
                // result rather than widen it.
                selections.add("(" + BookColumnNames.BookColumn.TITLE + " LIKE ? OR " + BookColumnNames.BookColumn.AUTHORS + " LIKE ?)");
                selectionArgs.addAll(Arrays.asList(new String[]{pattern, pattern}));
            }
        }
        if (needsAnnotationUpload) {
            selections.add(BookColumnNames.BookColumn.NEEDS_UPLOAD_ANNOTATIONS + " = 1");
        }
        // AUTHOR and TITLE each use the other column as a tie-breaker, both compared without case.
        // RECENCY falls back to the purchase date when a book was never opened. The direction is
        // appended after the chosen expression.
        if (sortOrder != null) {
            orderBy = sortOrder == SortOrder.AUTHOR ? "" + BookColumnNames.BookColumn.AUTHORS + " COLLATE NOCASE, " + BookColumnNames.BookColumn.TITLE + " COLLATE NOCASE" : sortOrder == SortOrder.TITLE ? "" + BookColumnNames.BookColumn.TITLE + " COLLATE NOCASE, " + BookColumnNames.BookColumn.AUTHORS + " COLLATE NOCASE" : sortOrder == SortOrder.LAST_OPENED ? "" + BookColumnNames.BookColumn.LAST_OPENED : sortOrder == SortOrder.RECENCY ? "" + String.format("COALESCE(%s, %s)", new Object[]{BookColumnNames.BookColumn.LAST_OPENED, BookColumnNames.BookColumn.PURCHASE_DATE}) : sortOrder == SortOrder.PURCHASE_DATE ? "" + BookColumnNames.BookColumn.PURCHASE_DATE : "";
            orderBy = orderBy + " " + (ascending ? "ASC" : "DESC");
        } else {
            // Without a sort order SQLite returns rows in no set order.
            orderBy = null;
        }
        // SQLite limit clause in the form "offset, count"
        return new BookQuery(selections, (String[]) selectionArgs.toArray(new String[selectionArgs.size()]), orderBy, (count == null || offset == null) ? null : offset + ", " + count);
    }

    /**
     * Deletes every author row for the book, then inserts one row per name, so the table mirrors
     * the given list. The list must be non-null because it is iterated.
     */
    private synchronized void replaceAuthors(String asin, boolean isSample, List<String> authors) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.delete("authors", BookFieldNames.BookField.ASIN + " = ? AND " + BookFieldNames.BookField.IS_SAMPLE + " = ?", new String[]{asin, booleanToText(isSample)});
        for (String author : authors) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(BookFieldNames.BookField.ASIN.toString(), asin);
            contentValues.put(BookFieldNames.BookField.IS_SAMPLE.toString(), Boolean.valueOf(isSample));
            contentValues.put(BookFieldNames.BookField.AUTHOR.toString(), author);
            writableDatabase.insert("authors", null, contentValues);
        }
    }

    /**
     * Filters by ASIN and the exact sample flag with every remove state allowed; the (asin,
     * is_sample) primary key means at most one row matches, and null is returned when none does.
     */
    public final synchronized BookState getBook(String asin, boolean isSample) {
        List<BookState> books = queryBooks(asin, null, null, null, true, false, isSample ? SampleFilter.SAMPLES : SampleFilter.FULL_BOOKS, null, null, null, null, RemoveBookFilter.ANY, RemovedFromDeviceFilter.ANY, null, null, 0, false);
        if (CollectionUtils.isEmpty(books)) {
            return null;
        }
        return books.get(0);
    }

    /**
     * Library books that are not flagged for removal or removed from the device and that pass the
     * CACHED pages filter, newest last_opened first.
     */
    public final synchronized List<BookState> getLibraryBooks() {
        return queryBooks(null, null, null, SortOrder.LAST_OPENED, false, true, null, null, null, null, null, RemoveBookFilter.NOT_REMOVED, RemovedFromDeviceFilter.NOT_REMOVED, null, null, PagesCachedFilter.CACHED, false);
    }

    /**
     * Lists books in any library state by the remove flag alone, in no set order.
     */
    public final synchronized List<BookState> getBooksByRemoveState(int removeBookFilter) {
        return queryBooks(null, null, null, null, false, false, null, null, null, null, null, removeBookFilter, RemovedFromDeviceFilter.ANY, null, null, 0, false);
    }

    /**
     * Returns null, not an empty list, when count or offset is negative. Results are always
     * limited to in-library books that are not flagged for removal.
     */
    public final synchronized List<BookState> getBooksInRange(int count, int offset, SortOrder sortOrder, boolean ascending, SampleFilter sampleFilter, String language, Set<LibraryFilter.SupportStatus> supportStates, String searchText, FullBookDownloadManager.DownloadStatus downloadStatus, int removedFromDeviceFilter, int pagesCachedFilter) {
        if (count < 0 || offset < 0) {
            return null;
        }
        return queryBooks(null, Integer.valueOf(count), Integer.valueOf(offset), sortOrder, ascending, true, sampleFilter, language, null, supportStates, searchText, RemoveBookFilter.NOT_REMOVED, removedFromDeviceFilter, null, downloadStatus, pagesCachedFilter, false);
    }

    /**
     * Only rows not removed from the device are returned for the given storage mode; a null mode
     * adds no download type condition.
     */
    public final synchronized List<BookState> getBooksByDownloadType(StorageMode storageMode) {
        return queryBooks(null, null, null, null, false, false, null, null, null, null, null, RemoveBookFilter.ANY, RemovedFromDeviceFilter.NOT_REMOVED, storageMode, null, 0, false);
    }

    /**
     * Wraps the single status in a one-element set so buildBookQuery builds its OR group around
     * it; UNVERIFIED therefore also matches rows whose state is NULL.
     */
    public final synchronized List<BookState> getBooksBySupportStatus(final LibraryFilter.SupportStatus supportStatus) {
        return queryBooks(null, null, null, null, false, true, null, null, null, new HashSet<LibraryFilter.SupportStatus>() {
            {
                add(supportStatus);
            }
        }, null, RemoveBookFilter.ANY, RemovedFromDeviceFilter.NOT_REMOVED, null, null, 0, false);
    }

    /**
     * Any license state match, regardless of library, remove or device flags; null adds no license
     * condition.
     */
    public final synchronized List<BookState> getBooksByLicenseState(BookLicenseJobIntentService.LicenseState licenseState) {
        return queryBooks(null, null, null, null, false, false, null, null, licenseState, null, null, RemoveBookFilter.ANY, RemovedFromDeviceFilter.ANY, null, null, 0, false);
    }

    /**
     * Always writes the full-book row. RELEASED is stored as NULL, which queryBooks reads back as
     * RELEASED; licenseState must be non-null because toString is called on it.
     */
    public final synchronized void setLicenseState(String asin, BookLicenseJobIntentService.LicenseState licenseState) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.LICENSE_STATE.toString(), licenseState == BookLicenseJobIntentService.LicenseState.RELEASED ? null : licenseState.toString());
        upsertBook(asin, false, contentValues);
    }

    /**
     * Only updates an existing row, never inserts. The status must be non-null; a null error
     * clears the stored error code.
     */
    public final synchronized void setDownloadStatus(String asin, boolean isSample, FullBookDownloadManager.DownloadStatus downloadStatus, DownloadError downloadError) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.DOWNLOAD_STATUS.toString(), Integer.valueOf(downloadStatus.code));
        contentValues.put(BookColumnNames.BookColumn.DOWNLOAD_ERROR.toString(), downloadError == null ? null : Integer.valueOf(downloadError.code));
        upsertBookRow(asin, isSample, contentValues, false, false);
    }

    /**
     * Update-only, like setDownloadStatus; storageMode must be non-null because its code is read.
     */
    public final synchronized void setDownloadType(String asin, boolean isSample, StorageMode storageMode) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.DOWNLOAD_TYPE.toString(), Integer.valueOf(storageMode.code));
        upsertBookRow(asin, isSample, contentValues, false, false);
    }

    /**
     * Stores the enum ordinal, or NULL for a null status, which a support filter containing
     * UNVERIFIED also matches. Update-only.
     */
    public final synchronized void setSupportedState(String asin, boolean isSample, LibraryFilter.SupportStatus supportStatus) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.SUPPORTED_STATE.toString(), supportStatus == null ? null : Integer.valueOf(supportStatus.ordinal()));
        upsertBookRow(asin, isSample, contentValues, false, false);
    }

    /**
     * Stores the setting's registry index, which queryBooks turns back into a TextSetting with
     * getSettingAt.
     */
    public final synchronized void setLastOpenedTextSize(String asin, boolean isSample, TextSetting textSetting) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.LAST_OPENED_TEXT_SIZE.toString(), Integer.valueOf(TextSizeRegistry.getInstance(this.context).indexOf(textSetting)));
        upsertBook(asin, isSample, contentValues);
    }

    /**
     * A null position writes only NULL, so for a missing book no row is created.
     */
    public final synchronized void setCurrentPosition(String asin, boolean isSample, Integer position) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.CURRENT_POSITION.toString(), position);
        upsertBook(asin, isSample, contentValues);
    }

    /**
     * All four values null is the same as nothing to store for a missing book; any one non-null
     * value is enough to insert a new row.
     */
    public final synchronized void setReadingRange(String asin, boolean isSample, Integer startPosition, Integer endPosition, Integer startPage, Integer endPage) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.START_POSITION.toString(), startPosition);
        contentValues.put(BookColumnNames.BookColumn.END_POSITION.toString(), endPosition);
        contentValues.put(BookColumnNames.BookColumn.START_PAGE.toString(), startPage);
        contentValues.put(BookColumnNames.BookColumn.END_PAGE.toString(), endPage);
        upsertBook(asin, isSample, contentValues);
    }

    /**
     * The only writer that always inserts a missing row and marks it in the library. Authors are
     * stored twice: joined with ", " in the books row for search and sort, and one per row in the
     * authors table for queryBooks; the list must be non-null for replaceAuthors.
     */
    public final synchronized void saveBookMetadata(String asin, boolean isSample, String title, String language, List<String> authors, String type, Date purchaseDate) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.IS_IN_LIBRARY.toString(), (Integer) 1);
        contentValues.put(BookColumnNames.BookColumn.TITLE.toString(), title);
        contentValues.put(BookColumnNames.BookColumn.LANGUAGE.toString(), language);
        contentValues.put(BookColumnNames.BookColumn.TYPE.toString(), type);
        contentValues.put(BookColumnNames.BookColumn.AUTHORS.toString(), StringUtils2.join(authors, ", "));
        String columnName = BookColumnNames.BookColumn.PURCHASE_DATE.toString();
        // A null purchase date stores NULL; otherwise epoch milliseconds.
        Long purchaseTime = purchaseDate == null ? null : Long.valueOf(purchaseDate.getTime());
        contentValues.put(columnName, purchaseTime);
        upsertBookRow(asin, isSample, contentValues, true, true);
        replaceAuthors(asin, isSample, authors);
    }

    /**
     * The date must be non-null, since getTime is called on it; it is stored as epoch
     * milliseconds.
     */
    public final synchronized void setLastOpened(String asin, boolean isSample, Date date) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.LAST_OPENED.toString(), Long.valueOf(date.getTime()));
        upsertBook(asin, isSample, contentValues);
    }

    /**
     * Replaces the whole list: old rows are deleted first and the new ones get indexes 0, 1, 2 and
     * so on in list order, matching the (asin, is_sample, index) primary key. A null list only
     * clears.
     */
    public final synchronized void saveBreadcrumbs(String asin, boolean isSample, List<Breadcrumb> breadcrumbs) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.delete("breadcrumbs", PositionFieldNames.PositionField.ASIN + " = ? AND " + PositionFieldNames.PositionField.IS_SAMPLE + " = ?", new String[]{asin, booleanToText(isSample)});
        if (breadcrumbs != null) {
            int index = 0;
            for (Breadcrumb breadcrumb : breadcrumbs) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PositionFieldNames.PositionField.ASIN.toString(), asin);
                contentValues.put(PositionFieldNames.PositionField.IS_SAMPLE.toString(), Boolean.valueOf(isSample));
                contentValues.put(PositionFieldNames.PositionField.INDEX.toString(), Integer.valueOf(index));
                contentValues.put(PositionFieldNames.PositionField.POSITION.toString(), Integer.valueOf(breadcrumb.position));
                contentValues.put(PositionFieldNames.PositionField.PAGE.toString(), Integer.valueOf(breadcrumb.page));
                writableDatabase.insert("breadcrumbs", null, contentValues);
                index++;
            }
        }
    }

    /**
     * Update-only; a missing book is left absent rather than created with a flag.
     */
    public final synchronized void setRemoveBook(String asin, boolean isSample, boolean remove) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.REMOVE_BOOK.toString(), Integer.valueOf(remove ? 1 : 0));
        upsertBookRow(asin, isSample, contentValues, false, false);
    }

    /**
     * Counts in-library books not removed from the device, grouped by language and sample flag,
     * with LibraryFilter.SupportStatus.SUPPORTED_ONLY passed as the support filter. Each group row
     * is merged into one LanguageFilter per language, found through LanguageFilter.equals.
     */
    public final synchronized List<LanguageFilter> countBooksByLanguage() {
        List<LanguageFilter> languageFilters = new ArrayList<>();
        SQLiteDatabase readableDatabase = getReadableDatabase();
        BookQuery bookQuery = buildBookQuery(null, null, null, null, false, true, SampleFilter.ANY, null, null, LibraryFilter.SupportStatus.SUPPORTED_ONLY, null, 0, RemovedFromDeviceFilter.NOT_REMOVED, null, null, 0, false);
        Cursor cursor = readableDatabase.query("books", new String[]{BookColumnNames.BookColumn.LANGUAGE.toString(), BookColumnNames.BookColumn.IS_SAMPLE.toString(), "COUNT(*)"}, StringUtils2.join(bookQuery.selections, " AND "), bookQuery.selectionArgs, BookColumnNames.BookColumn.LANGUAGE + ", " + BookColumnNames.BookColumn.IS_SAMPLE, null, null);
        while (true) {
            try {
                if (!cursor.moveToNext()) {
                    break;
                }
                String language = cursor.isNull(0) ? null : cursor.getString(0);
                // Columns are read by position in the projection: language, sample flag, then the
                // count.
                boolean isSample = cursor.getInt(1) == 1;
                int count = cursor.getInt(2);
                LanguageFilter languageFilter = new LanguageFilter(language);
                int indexOf = languageFilters.indexOf(languageFilter);
                if (indexOf == -1) {
                    languageFilters.add(languageFilter);
                } else {
                    languageFilter = languageFilters.get(indexOf);
                }
                // Sample counts go into filterType and full-book counts into filterValue; rows
                // (en, 0, 5) and (en, 1, 2) give one "en" entry with filterValue 5 and filterType
                // 2.
                if (isSample) {
                    languageFilter.filterType = count;
                } else {
                    languageFilter.filterValue = count;
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                }
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return languageFilters;
    }

    /**
     * Always targets the full-book row; since the value is never null, a missing full-book row is
     * created.
     */
    public final synchronized void setUpdatePositionFromWhispersync(String asin, boolean update) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.UPDATE_POSITION_FROM_WHISPERSYNC.toString(), Integer.valueOf(update ? 1 : 0));
        upsertBook(asin, false, contentValues);
    }

    /**
     * A null page writes only NULL, so a missing book is not created.
     */
    public final synchronized void setCurrentPage(String asin, boolean isSample, Integer page) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.CURRENT_PAGE.toString(), page);
        upsertBook(asin, isSample, contentValues);
    }

    /**
     * The date must be non-null; it is stored as epoch milliseconds.
     */
    public final synchronized void setLastRead(String asin, boolean isSample, Date date) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.LAST_READ.toString(), Long.valueOf(date.getTime()));
        upsertBook(asin, isSample, contentValues);
    }

    /**
     * Update-only; creates no row for an unknown book.
     */
    public final synchronized void setRemovedFromDevice(String asin, boolean isSample, boolean removed) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.REMOVED_FROM_DEVICE.toString(), Integer.valueOf(removed ? 1 : 0));
        upsertBookRow(asin, isSample, contentValues, false, false);
    }

    /**
     * Passing 0 for both remove filters matches neither REMOVED nor NOT_REMOVED, so every row is
     * returned whatever its flags.
     */
    public final synchronized List<BookState> getAllBooks() {
        return queryBooks(null, null, null, null, false, false, null, null, null, null, null, 0, 0, null, null, 0, false);
    }

    /**
     * Returns breadcrumbs ordered by the index saveBreadcrumbs assigned, so the saved list order
     * comes back unchanged; an unknown book gives an empty list.
     */
    public final synchronized List<Breadcrumb> getBreadcrumbs(String asin, boolean isSample) {
        Cursor cursor = getReadableDatabase().query("breadcrumbs", new String[]{PositionFieldNames.PositionField.POSITION.toString(), PositionFieldNames.PositionField.PAGE.toString()}, PositionFieldNames.PositionField.ASIN + " = ? AND " + PositionFieldNames.PositionField.IS_SAMPLE + " = ?", new String[]{asin, booleanToText(isSample)}, null, null, PositionFieldNames.PositionField.INDEX.toString());
        List<Breadcrumb> breadcrumbs;
        try {
            breadcrumbs = new ArrayList<>();
            while (cursor.moveToNext()) {
                breadcrumbs.add(new Breadcrumb(cursor.getInt(0), cursor.getInt(1)));
            }
        } catch (Throwable th) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
            }
            throw th;
        }
        if (cursor != null) {
            cursor.close();
        }
        return breadcrumbs;
    }

    /**
     * A null count writes only NULL, so a missing book is not created.
     */
    public final synchronized void setPagesCached(String asin, boolean isSample, Integer pagesCached) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.PAGES_CACHED.toString(), pagesCached);
        upsertBook(asin, isSample, contentValues);
    }

    /**
     * The flag is never null, so a missing row is inserted by upsertBook.
     */
    public final synchronized void setUpdateAnnotations(String asin, boolean isSample, boolean update) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.UPDATE_ANNOTATIONS.toString(), Integer.valueOf(update ? 1 : 0));
        upsertBook(asin, isSample, contentValues);
    }

    /**
     * Only the needs-upload condition is active; remove filters of 0 add nothing.
     */
    public final synchronized List<BookState> getBooksNeedingAnnotationUpload() {
        return queryBooks(null, null, null, null, false, false, null, null, null, null, null, 0, 0, null, null, 0, true);
    }

    /**
     * Passing null makes saveBreadcrumbs delete without inserting.
     */
    public final synchronized void clearBreadcrumbs(String asin, boolean isSample) {
        saveBreadcrumbs(asin, isSample, null);
    }

    public final synchronized void setCachedSize(String asin, boolean isSample, Integer cachedSize) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.CACHED_SIZE.toString(), cachedSize);
        upsertBook(asin, isSample, contentValues);
    }

    /**
     * Stored from a Boolean, which ends up as 1 or 0 and is read back with the == 1 test in
     * queryBooks. Update-only.
     */
    public final synchronized void setNeedsUploadAnnotations(String asin, boolean isSample, boolean needsUpload) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookColumnNames.BookColumn.NEEDS_UPLOAD_ANNOTATIONS.toString(), Boolean.valueOf(needsUpload));
        upsertBookRow(asin, isSample, contentValues, false, false);
    }

    /**
     * Closes this helper, deletes the "library" database file and drops the shared instance, so
     * the next getInstance call creates a new helper and, through onCreate, new tables. This
     * object should not be used afterwards.
     */
    public final synchronized void resetDatabase() {
        close();
        this.context.deleteDatabase("library");
        sharedInstance = null;
    }

    /**
     * Removes the book from all three tables for the exact ASIN and sample flag, deleting authors
     * before the books row they reference.
     */
    public final synchronized void deleteBook(String asin, boolean isSample) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.delete("authors", BookFieldNames.BookField.ASIN + " = ? AND " + BookFieldNames.BookField.IS_SAMPLE + " = ?", new String[]{asin, booleanToText(isSample)});
        writableDatabase.delete("books", BookColumnNames.BookColumn.ASIN + " = ? AND " + BookColumnNames.BookColumn.IS_SAMPLE + " = ?", new String[]{asin, booleanToText(isSample)});
        writableDatabase.delete("breadcrumbs", PositionFieldNames.PositionField.ASIN + " = ? AND " + PositionFieldNames.PositionField.IS_SAMPLE + " = ?", new String[]{asin, booleanToText(isSample)});
    }

    /**
     * The first call creates the instance with the application context; later calls return it and
     * ignore their context argument.
     */
    public static synchronized LibraryDatabase getInstance(Context context) {
        LibraryDatabase libraryDatabase;
        synchronized (LibraryDatabase.class) {
            if (sharedInstance == null) {
                synchronized (LOCK) {
                    if (sharedInstance == null) {
                        sharedInstance = new LibraryDatabase(context.getApplicationContext());
                    }
                }
            }
            libraryDatabase = sharedInstance;
        }
        return libraryDatabase;
    }

    /**
     * Opens the database named "library" at schema version 14, which triggers onCreate or
     * onUpgrade when it is first opened.
     */
    public LibraryDatabase(Context context) {
        super(context, "library", null, 14);
        this.context = context;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE books(" + BookColumnNames.BookColumn.ASIN + " TEXT NOT NULL, " + BookColumnNames.BookColumn.IS_SAMPLE + " INTEGER NOT NULL, " + BookColumnNames.BookColumn.IS_IN_LIBRARY + " INTEGER NOT NULL, " + BookColumnNames.BookColumn.LICENSE_STATE + " TEXT, " + BookColumnNames.BookColumn.SUPPORTED_STATE + " INTEGER, " + BookColumnNames.BookColumn.DOWNLOAD_TYPE + " INTEGER NOT NULL DEFAULT " + StorageMode.STREAMED.code + ", " + BookColumnNames.BookColumn.DOWNLOAD_STATUS + " INTEGER, " + BookColumnNames.BookColumn.DOWNLOAD_ERROR + " INTEGER, " + BookColumnNames.BookColumn.TITLE + " TEXT, " + BookColumnNames.BookColumn.LANGUAGE + " TEXT, " + BookColumnNames.BookColumn.TYPE + " TEXT, " + BookColumnNames.BookColumn.START_POSITION + " INTEGER, " + BookColumnNames.BookColumn.END_POSITION + " INTEGER, " + BookColumnNames.BookColumn.START_PAGE + " INTEGER, " + BookColumnNames.BookColumn.END_PAGE + " INTEGER, " + BookColumnNames.BookColumn.CURRENT_POSITION + " INTEGER, " + BookColumnNames.BookColumn.CURRENT_PAGE + " INTEGER, " + BookColumnNames.BookColumn.LAST_OPENED + " LONG, " + BookColumnNames.BookColumn.PAGES_CACHED + " INTEGER, " + BookColumnNames.BookColumn.CACHED_SIZE + " INTEGER, " + BookColumnNames.BookColumn.AUTHORS + " TEXT, " + BookColumnNames.BookColumn.PURCHASE_DATE + " LONG, " + BookColumnNames.BookColumn.UPDATE_POSITION_FROM_WHISPERSYNC + " INTEGER, " + BookColumnNames.BookColumn.REMOVE_BOOK + " INTEGER, " + BookColumnNames.BookColumn.LAST_OPENED_TEXT_SIZE + " INTEGER, " + BookColumnNames.BookColumn.LAST_READ + " LONG, " + BookColumnNames.BookColumn.REMOVED_FROM_DEVICE + " INTEGER, " + BookColumnNames.BookColumn.UPDATE_ANNOTATIONS + " INTEGER, " + BookColumnNames.BookColumn.NEEDS_UPLOAD_ANNOTATIONS + " INTEGER, PRIMARY KEY (" + BookColumnNames.BookColumn.ASIN + ", " + BookColumnNames.BookColumn.IS_SAMPLE + "))");
        database.execSQL("CREATE TABLE authors(" + BookFieldNames.BookField.ID + " INTEGER PRIMARY KEY, " + BookFieldNames.BookField.ASIN + " TEXT NOT NULL, " + BookFieldNames.BookField.IS_SAMPLE + " INTEGER NOT NULL, " + BookFieldNames.BookField.AUTHOR + " TEXT NOT NULL, FOREIGN KEY (" + BookFieldNames.BookField.ASIN + ", " + BookFieldNames.BookField.IS_SAMPLE + ") REFERENCES books (" + BookColumnNames.BookColumn.ASIN + ", " + BookColumnNames.BookColumn.IS_SAMPLE + "))");
        database.execSQL("CREATE TABLE breadcrumbs(" + PositionFieldNames.PositionField.ASIN + " TEXT NOT NULL, " + PositionFieldNames.PositionField.IS_SAMPLE + " INTEGER NOT NULL, " + PositionFieldNames.PositionField.INDEX + " INTEGER NOT NULL, " + PositionFieldNames.PositionField.POSITION + " INTEGER NOT NULL, " + PositionFieldNames.PositionField.PAGE + " INTEGER NOT NULL, PRIMARY KEY (" + PositionFieldNames.PositionField.ASIN + ", " + PositionFieldNames.PositionField.IS_SAMPLE + ", " + PositionFieldNames.PositionField.INDEX + "))");
        LibrarySyncService.clearSyncState(this.context);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Databases older than version 4 are dropped and rebuilt, the last sync time preference is
        // removed and a partial sync is requested so the library is fetched again.
        if (oldVersion < 4) {
            Context context = this.context;
            Log.i("LibraryDbUpgradeToV4", "Upgrading database from v1, v2, v3 -> v4");
            database.execSQL("DROP TABLE IF EXISTS breadcrumbs");
            database.execSQL("DROP TABLE IF EXISTS books");
            database.execSQL("DROP TABLE IF EXISTS authors");
            onCreate(database);
            Preferences.getInstance(context).remove(new String[]{"last_sync_time"});
            LibrarySyncService.requestPartialSync(context);
        }
        if (oldVersion <= 4) {
            Log.i("LibraryDbUpgradeFromV4ToV5", "Upgrading database from v4 to v5");
            database.execSQL("ALTER TABLE books ADD COLUMN update_position_from_whispersync INTEGER");
        }
        if (oldVersion <= 5) {
            Log.i("LibraryDbUpgradeFromV5ToV6", "Upgrading database from v5 to v6");
            database.execSQL("ALTER TABLE books ADD COLUMN remove_book INTEGER");
            // Where a full book exists for the same ASIN, the sample row is marked for removal.
            database.execSQL("UPDATE books SET remove_book = 1 WHERE is_sample = 1 AND asin IN (SELECT asin FROM books WHERE is_sample = 0)");
            // A full book with no current position copies the position and page from its sample.
            database.execSQL("UPDATE books SET current_position = (SELECT current_position FROM books sample_books WHERE sample_books.asin = books.asin AND sample_books.is_sample = 1), current_page = (SELECT current_page FROM books sample_books WHERE sample_books.asin = books.asin AND sample_books.is_sample = 1) WHERE is_sample = 0 AND current_position IS NULL AND asin IN (SELECT asin FROM books WHERE is_sample = 1)");
            // Sample breadcrumbs move to the full book only when both rows exist and the full book
            // has none, so the breadcrumbs primary key does not get duplicate entries.
            database.execSQL("UPDATE breadcrumbs SET is_sample = 0 WHERE asin IN (SELECT asin FROM books WHERE is_sample = 0) AND asin IN (SELECT asin FROM books WHERE is_sample = 1) AND asin NOT IN (SELECT asin FROM breadcrumbs WHERE is_sample = 0)");
        }
        if (oldVersion <= 6) {
            Log.i("LibraryDbUpgradeFromV6ToV7", "Upgrading database from v6 to v7");
            database.execSQL("ALTER TABLE books ADD COLUMN last_opened_text_size INTEGER");
            // Books that already had cached pages get text size index 1; others stay NULL.
            database.execSQL("UPDATE books SET last_opened_text_size = 1 WHERE pages_cached > 0");
        }
        if (oldVersion <= 7) {
            Log.i("LibraryDbUpgradeFromV7ToV8", "Upgrading database from v7 to v8");
            // The table is rebuilt by copying every row into a new table and renaming it; the copy
            // writes 0 to download_type for every row.
            database.execSQL("CREATE TABLE temp_books (asin TEXT NOT NULL, is_sample INTEGER NOT NULL, in_library INTEGER NOT NULL, license_state TEXT, supported_state INTEGER, download_type INTEGER NOT NULL DEFAULT 0, title TEXT, language TEXT, content_type TEXT, start_position INTEGER, end_position INTEGER, start_page INTEGER, end_page INTEGER, current_position INTEGER, current_page INTEGER, last_opened LONG, pages_cached INTEGER, authors TEXT, purchase_date LONG, update_position_from_whispersync INTEGER, remove_book INTEGER, last_opened_text_size INTEGER, PRIMARY KEY (asin, is_sample))");
            database.execSQL("INSERT INTO temp_books (asin, is_sample, in_library, license_state, supported_state, download_type, title, language, content_type, start_position, end_position, start_page, end_page, current_position, current_page, last_opened, pages_cached, authors, purchase_date, update_position_from_whispersync, remove_book, last_opened_text_size) SELECT asin, is_sample, in_library, license_state, supported_state, 0, title, language, content_type, start_position, end_position, start_page, end_page, current_position, current_page, last_opened, pages_cached, authors, purchase_date, update_position_from_whispersync, remove_book, last_opened_text_size FROM books");
            database.execSQL("DROP TABLE books");
            database.execSQL("ALTER TABLE temp_books RENAME TO books");
        }
        if (oldVersion <= 8) {
            Log.i("LibraryDbUpgradeFromV8ToV9", "Upgrading database from v8 to v9");
            // Same rebuild pattern, adding download_status, download_error and cached_size, which
            // start as NULL for every existing row.
            database.execSQL("CREATE TABLE temp_books (asin TEXT NOT NULL, is_sample INTEGER NOT NULL, in_library INTEGER NOT NULL, license_state TEXT, supported_state INTEGER, download_type INTEGER NOT NULL DEFAULT 0, download_status INTEGER, download_error INTEGER, title TEXT, language TEXT, content_type TEXT, start_position INTEGER, end_position INTEGER, start_page INTEGER, end_page INTEGER, current_position INTEGER, current_page INTEGER, last_opened LONG, pages_cached INTEGER, cached_size INTEGER, authors TEXT, purchase_date LONG, update_position_from_whispersync INTEGER, remove_book INTEGER, last_opened_text_size INTEGER, PRIMARY KEY (asin, is_sample))");
            database.execSQL("INSERT INTO temp_books (asin, is_sample, in_library, license_state, supported_state, download_type, download_status, download_error, title, language, content_type, start_position, end_position, start_page, end_page, current_position, current_page, last_opened, pages_cached, cached_size, authors, purchase_date, update_position_from_whispersync, remove_book, last_opened_text_size) SELECT asin, is_sample, in_library, license_state, supported_state, download_type, NULL, NULL, title, language, content_type, start_position, end_position, start_page, end_page, current_position, current_page, last_opened, pages_cached, NULL, authors, purchase_date, update_position_from_whispersync, remove_book, last_opened_text_size FROM books");
            database.execSQL("DROP TABLE books");
            database.execSQL("ALTER TABLE temp_books RENAME TO books");
        }
        if (oldVersion <= 9) {
            Log.i("LibraryDbUpgradeFromV9ToV10", "Upgrading database from v9 to v10");
            database.execSQL("ALTER TABLE books ADD COLUMN last_read LONG");
        }
        if (oldVersion <= 10) {
            Log.i("LibraryDbUpgradeFromV10ToV11", "Upgrading database from v10 to v11");
            database.execSQL("ALTER TABLE books ADD COLUMN removed_from_device INTEGER");
        }
        if (oldVersion <= 11) {
            Log.i("LibraryDbUpgradeFromV11ToV12", "Upgrading database from v11 to v12");
            // Existing rows take the column default of 1, so every book is marked for an
            // annotation update.
            database.execSQL("ALTER TABLE books ADD COLUMN update_annotations INTEGER DEFAULT 1");
        }
        if (oldVersion <= 12) {
            Log.i("LibraryDbUpgradeFromV12ToV13", "Upgrading database from v12 to v13");
            database.execSQL("ALTER TABLE books ADD COLUMN needs_annotation_upload INTEGER");
        }
        if (oldVersion <= 13) {
            Log.i("LibraryDbUpgradeFromV13ToV14", "Upgrading database from v13 to v14");
            // Marks every book for an annotation update again, including rows added after the
            // version 12 default was applied.
            database.execSQL("UPDATE books SET update_annotations = 1");
        }
    }
}
