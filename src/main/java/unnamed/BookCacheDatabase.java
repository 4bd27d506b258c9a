/*
 * Keeps a local SQLite cache of books, their layouts for given render settings, the downloadable
 * pieces of each layout and the resources of each book, in four tables linked by row ids. Callers
 * insert a book, then layouts under its id, then pieces under a layout id and resources under the
 * book id. Later calls change download flags, sizes and timestamps, and read rows back as Book,
 * ContentResult, PageRange and BookResource objects. Query helpers build their WHERE clause from
 * whichever arguments are non-null, joined with AND. The schema is at version 5, and onUpgrade
 * moves older databases forward step by step.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.BookResource.ResourceType;
import unnamed.BookLayoutsTable.DownloadKey;
import unnamed.BookPiecesTable.ContentKey;
import unnamed.BookResourceContract.BookResourceColumns;
import unnamed.BooksTable.RendererMetadataKey;

/**
 * Opens the database file named book_cache at schema version 5. The SQLiteOpenHelper base calls
 * onCreate for a new file and onUpgrade when the stored version is lower.
 */
public final class BookCacheDatabase extends SQLiteOpenHelper {
    /**
     * Projection for the books table, one entry per RendererMetadataKey in declaration order.
     * queryBooks relies on cursor column i matching the constant whose ordinal is i.
     */
    private static final String[] bookColumns;
    /**
     * Projection for book_layouts, one entry per DownloadKey in ordinal order, which queryLayouts
     * indexes by ordinal.
     */
    private static final String[] layoutColumns;
    /**
     * Projection for book_resources, one entry per BookResourceColumns in ordinal order, which
     * queryResources indexes by ordinal.
     */
    private static final String[] resourceColumns;
    /**
     * Projection for book_pieces, one entry per ContentKey in ordinal order, which queryPieces
     * indexes by ordinal.
     */
    private static final String[] pieceColumns;
    /**
     * Application context, handed to the version 3 upgrade step in onUpgrade.
     */
    private Context context;
    /**
     * Passed through to the version 3 upgrade step in onUpgrade; no other method here reads it.
     */
    private LibraryDatabase settings;

    public BookCacheDatabase(Context context, LibraryDatabase settings) {
        super(context, "book_cache", null, 5);
        // Stores the application context rather than the caller's, so the helper keeps no
        // reference to the component that built it.
        this.context = context.getApplicationContext();
        this.settings = settings;
    }

    static {
        // Each array is sized by its enum's constant count and filled in values() order, which is
        // ordinal order, so the index of a column name equals its constant's ordinal. Reordering
        // or adding constants changes the projection and every ordinal-based read together, but
        // the table must still have a column for each name.
        String[] bColumns = new String[RendererMetadataKey.values().length];
        int idx = 0;

        for(RendererMetadataKey col : RendererMetadataKey.values()) {
            bColumns[idx++] = col.toString();
        }

        bookColumns = bColumns;
        String[] layoutCols = new String[DownloadKey.values().length];
        idx = 0;

        for(DownloadKey col2 : DownloadKey.values()) {
            layoutCols[idx++] = col2.toString();
        }

        layoutColumns = layoutCols;
        String[] resCols = new String[BookResourceColumns.values().length];
        idx = 0;

        for(BookResourceColumns col3 : BookResourceColumns.values()) {
            resCols[idx++] = col3.toString();
        }

        resourceColumns = resCols;
        String[] pieceCols = new String[ContentKey.values().length];
        idx = 0;

        for(ContentKey col4 : ContentKey.values()) {
            pieceCols[idx++] = col4.toString();
        }

        pieceColumns = pieceCols;
    }

    /**
     * Adds the piece total to the resource total. A null mode counts every downloaded row in both
     * tables. For example, 3000 bytes of downloaded pieces plus 500 bytes of downloaded resources
     * gives 3500.
     */
    public int getTotalDownloadSize(StorageMode downloadType) {
        return this.getPieceDownloadSize(downloadType) + this.getResourceDownloadSize(downloadType);
    }

    /**
     * Filters only by row id. Sample flag 0 adds no sample clause, so both samples and full books
     * match. Returns null when nothing matches.
     */
    public Book getBookById(long bookId) {
        List books = this.queryBooks(bookId, (String)null, 0, (String)null, (String)null);
        return CollectionUtils.isEmpty(books) ? null : (Book)books.get(0);
    }

    public Book getBookByKey(BookKey bookKey) {
        // Matches asin, sample flag, content guid and yjr version together. queryBooks drops the
        // guid or version test when that field is null, so a key with a null guid matches books
        // with any guid. With several matches, the first row returned wins, because no ORDER BY is
        // given.
        List books = this.queryBooks((Long)null, (String)bookKey.bookId.asin, bookKey.bookId.sample ? SampleFlag.SAMPLE_ONLY : SampleFlag.NON_SAMPLE_ONLY, (String)bookKey.contentGuid, (String)bookKey.yjrVersion);
        return CollectionUtils.isEmpty(books) ? null : (Book)books.get(0);
    }

    /**
     * Scans the cached copies of bookTarget and returns the first one that already has a layout
     * matching layoutParams, or null when none has one. Each candidate costs one layouts query.
     */
    public Book findBookForLayout(BookTarget bookTarget, LayoutParams layoutParams) {
        Iterator<Book> debitLog = this.getBooks(bookTarget).iterator();

        Book cc;
        do {
            if(!debitLog.hasNext()) {
                return null;
            }

            cc = (Book)debitLog.next();
        } while(this.findLayoutForBook(cc.id, layoutParams) == null);

        return cc;
    }

    public ContentResult findLayoutForBook(long bookId, LayoutParams layoutParams) {
        // Matches the book id plus page size, dpi and six float settings within 0.001 each.
        // Returns the first match, or null when there is none.
        List layouts = this.queryLayouts((Long)null, Long.valueOf(bookId), layoutParams);
        return layouts.size() == 0?null:(ContentResult)layouts.get(0);
    }

    /**
     * Inserts all records in one transaction and throws RuntimeException on the first row SQLite
     * rejects. For example, a startPage of 0 breaks the CHECK(> 0) rule on book_pieces. The
     * finally block then ends the transaction without success, so none of the batch stays. An
     * empty list commits nothing and throws nothing.
     */
    public List<Long> insertPieces(long layoutId, List<BookCacheDatabase.PieceRecord> pieceRecords) {
        List instanceIds = null;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // One ContentValues is reused for every row. Every column written is put again on each
        // pass, so each inserted row carries only the current record's values.
        ContentValues pieceRecord = new ContentValues();
        pieceRecord.put(ContentKey.BOOK_LAYOUT_ID.toString(), Long.valueOf(layoutId));

        try {
            for (PieceRecord pRecord : pieceRecords) {
                pieceRecord.put(ContentKey.BOOK_LAYOUT_ID.toString(), layoutId);
                pieceRecord.put(ContentKey.URL.toString(), pRecord.url);
                pieceRecord.put(ContentKey.OPTIMAL_URL.toString(), pRecord.optimalUrl);
                // Expiration and retrieval time are stored only together with an optimal URL. When
                // optimalUrl is null, both columns are written as null even if the record carries
                // values.
                pieceRecord.put(ContentKey.OPTIMAL_URL_EXPIRATION.toString(), pRecord.optimalUrl != null ? pRecord.optimalUrlExpiration : null);
                pieceRecord.put(ContentKey.OPTIMAL_URL_RETRIEVAL_TIMESTAMP.toString(), pRecord.optimalUrl != null ? pRecord.optimalUrlRetrievalTimestamp : null);
                pieceRecord.put(ContentKey.SIZE.toString(), Long.valueOf(pRecord.size));
                pieceRecord.put(ContentKey.START_PAGE.toString(), Integer.valueOf(pRecord.startPage));
                pieceRecord.put(ContentKey.END_PAGE.toString(), Integer.valueOf(pRecord.endPage));
                pieceRecord.put(ContentKey.START_POSITION.toString(), Integer.valueOf(pRecord.startPosition));
                pieceRecord.put(ContentKey.END_POSITION.toString(), Integer.valueOf(pRecord.endPosition));
                pieceRecord.put(ContentKey.OPTIMAL_URL.toString(), pRecord.optimalUrl);

                // insert returns -1 instead of throwing when SQLite refuses the row. The check
                // turns that into an exception, which skips setTransactionSuccessful.
                long id = db.insert("book_pieces", null, pieceRecord);
                if (id == -1L) {
                    throw new RuntimeException("Failed to insert new book piece: " + pieceRecord);
                }
            }
            // Reached only after every record has been inserted. endTransaction commits only when
            // this call was made.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return instanceIds;
    }

    /**
     * Uses the same transactional batch as insertPieces, but for book_resources keyed by book id.
     * One rejected row, such as a null name or url against the NOT NULL columns, throws and rolls
     * back the whole list.
     */
    public List<Long> insertResources(long bookId, List<BookCacheDatabase.ResourceRecord> resourceRecords) {
        List instanceIds = null;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put(BookResourceColumns.BOOK_ID.toString(), Long.valueOf(bookId));

        try {
            for (ResourceRecord resourceTuple : resourceRecords) {
                values.put(BookResourceColumns.BOOK_ID.toString(), Long.valueOf(bookId));
                values.put(BookResourceColumns.NAME.toString(), resourceTuple.name);
                values.put(BookResourceColumns.URL.toString(), resourceTuple.url);
                values.put(BookResourceColumns.OPTIMAL_URL.toString(), resourceTuple.optimalUrl);
                // The same rule as for pieces applies: expiration and retrieval time are kept only
                // when an optimal URL is present.
                values.put(BookResourceColumns.OPTIMAL_URL_EXPIRATION.toString(), resourceTuple.optimalUrl != null ? resourceTuple.optimalUrlExpiration : null);
                values.put(BookResourceColumns.OPTIMAL_URL_RETRIEVAL_TIMESTAMP.toString(), resourceTuple.optimalUrl != null ? resourceTuple.optimalUrlRetrievalTimestamp : null);
                values.put(BookResourceColumns.SIZE.toString(), Long.valueOf(resourceTuple.size));
                // The type is saved as its toString text, or null when absent. queryResources
                // hands that raw text back to BookResource.create.
                values.put(BookResourceColumns.TYPE.toString(), resourceTuple.type == null ? null : resourceTuple.type.toString());

                long id = db.insert("book_resources", (String)null, values);
                if (id == -1L) {
                    throw new RuntimeException("Failed to insert new book resource: " + values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return instanceIds;
    }

    /**
     * Stores a new copy of a book with the metadata the manifest service gave for it and returns
     * its row id.
     */
    public long insertBook(BookTarget bookTarget, String contentGuid, String yjrVersion, String acr,
                           boolean rendererMetadataPresent, String bookTitle, String authors, String language,
                           Integer srl, Integer erl, Integer coverPosition, Integer initialMrpr, Long initialMrprTimestamp) {
        ContentValues values = new ContentValues();
        values.put(RendererMetadataKey.ASIN.toString(), bookTarget.asin);
        // Booleans are stored as 0 or 1 to satisfy the CHECK BETWEEN 0 AND 1 constraints from
        // onCreate. queryBooks reads them back as true only for 1.
        values.put(RendererMetadataKey.IS_SAMPLE.toString(), Integer.valueOf(bookTarget.sample ? 1 : 0));
        values.put(RendererMetadataKey.CONTENT_GUID.toString(), contentGuid);
        values.put(RendererMetadataKey.YJR_VERSION.toString(), yjrVersion);
        values.put(RendererMetadataKey.ACR.toString(), acr);
        values.put(RendererMetadataKey.RENDERER_METADATA_PRESENT.toString(), Integer.valueOf(rendererMetadataPresent ? 1 : 0));
        values.put(RendererMetadataKey.BOOK_TITLE.toString(), bookTitle);
        values.put(RendererMetadataKey.AUTHORS.toString(), authors);
        values.put(RendererMetadataKey.LANGUAGE.toString(), language);
        // A null Integer or Long stores SQL NULL. queryBooks returns it as null through isNull
        // rather than as 0.
        values.put(RendererMetadataKey.SRL.toString(), srl);
        values.put(RendererMetadataKey.ERL.toString(), erl);
        values.put(RendererMetadataKey.COVER_POSITION.toString(), coverPosition);
        values.put(RendererMetadataKey.INITIAL_MRPR.toString(), initialMrpr);
        values.put(RendererMetadataKey.INITIAL_MRPR_TIMESTAMP.toString(), initialMrprTimestamp);
        long id = this.getWritableDatabase().insert("books", null, values);
        // A -1 id means SQLite rejected the row, for example a null asin against the NOT NULL
        // column.
        if (id == -1L) {
            throw new RuntimeException("Failed to insert new book: " + values);
        }
        return id;
    }

    /**
     * Records renderer metadata that a later manifest delivered for a book already stored.
     */
    public void setRendererMetadata(long bookId, String acr, String bookTitle, String authors, String language,
                                    Integer srl, Integer erl, Integer coverPosition) {
        ContentValues values = new ContentValues();
        values.put(RendererMetadataKey.ACR.toString(), acr);
        // Always marks the metadata as present, whatever the other arguments hold. A null title or
        // author is still stored as null.
        values.put(RendererMetadataKey.RENDERER_METADATA_PRESENT.toString(), Integer.valueOf(1));
        values.put(RendererMetadataKey.BOOK_TITLE.toString(), bookTitle);
        values.put(RendererMetadataKey.AUTHORS.toString(), authors);
        values.put(RendererMetadataKey.LANGUAGE.toString(), language);
        values.put(RendererMetadataKey.SRL.toString(), srl);
        values.put(RendererMetadataKey.ERL.toString(), erl);
        values.put(RendererMetadataKey.COVER_POSITION.toString(), coverPosition);
        // Matches at most one row because the id column is the primary key. An unknown id updates
        // nothing and raises no error.
        this.getWritableDatabase().update("books", values, RendererMetadataKey.ID + " = ?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Records the most recent read position the manifest service sent, with the time it arrived.
     */
    public void setInitialMrpr(long bookId, int initialMrpr, long timestamp) {
        ContentValues values = new ContentValues();
        // Both columns are written in one update, so the position and its timestamp stay paired.
        values.put(RendererMetadataKey.INITIAL_MRPR.toString(), Integer.valueOf(initialMrpr));
        values.put(RendererMetadataKey.INITIAL_MRPR_TIMESTAMP.toString(), Long.valueOf(timestamp));
        this.getWritableDatabase().update("books", values, RendererMetadataKey.ID + " = ?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Stores a new layout of a book for the given render settings and returns its row id.
     */
    public long insertLayout(long bookId, LayoutParams layoutParams, StorageMode downloadType, boolean completed) {
        ContentValues values = new ContentValues();
        values.put(DownloadKey.BOOK_ID.toString(), Long.valueOf(bookId));
        values.put(DownloadKey.COMPLETED.toString(), Integer.valueOf(completed ? 1 : 0));
        // The mode is stored as its integer code. queryLayouts maps it back through
        // StorageMode.fromCode, and the size totals compare against the same code.
        values.put(DownloadKey.DOWNLOAD_TYPE.toString(), Integer.valueOf(downloadType.code));
        values.put(DownloadKey.PAGE_WIDTH.toString(), Integer.valueOf(layoutParams.pageWidth));
        values.put(DownloadKey.PAGE_HEIGHT.toString(), Integer.valueOf(layoutParams.pageHeight));
        // Float settings go into REAL columns. Later lookups compare them with a 0.001 tolerance
        // rather than exact equality.
        values.put(DownloadKey.FONT_SIZE.toString(), Float.valueOf(layoutParams.fontSize));
        values.put(DownloadKey.MARGIN_LEFT.toString(), Float.valueOf(layoutParams.marginLeft));
        values.put(DownloadKey.MARGIN_RIGHT.toString(), Float.valueOf(layoutParams.marginRight));
        values.put(DownloadKey.MARGIN_TOP.toString(), Float.valueOf(layoutParams.marginTop));
        values.put(DownloadKey.MARGIN_BOTTOM.toString(), Float.valueOf(layoutParams.marginBottom));
        values.put(DownloadKey.LINE_HEIGHT.toString(), Float.valueOf(layoutParams.lineHeight));
        values.put(DownloadKey.DPI.toString(), Integer.valueOf(layoutParams.dpi));
        long id = this.getWritableDatabase().insert("book_layouts", null, values);
        if (id == -1L) {
            throw new RuntimeException("Failed to insert new book layout: " + values);
        }
        return id;
    }

    public void setLayoutCompleted(long layoutId, boolean completed) {
        ContentValues values = new ContentValues();
        // Only the completed flag of the one layout changes; it is stored as 0 or 1.
        values.put(DownloadKey.COMPLETED.toString(), Integer.valueOf(completed ? 1 : 0));
        this.getWritableDatabase().update("book_layouts", values, DownloadKey.ID + " = ?", new String[]{String.valueOf(layoutId)});
    }

    /**
     * Deletes the pieces of one layout. The files they point to are the caller's to delete.
     */
    public void deletePieces(long layoutId) {
        // Only piece rows are removed. The parent layout row stays, with its completed flag as it
        // was.
        this.getWritableDatabase().delete("book_pieces", ContentKey.BOOK_LAYOUT_ID + " = ?", new String[]{String.valueOf(layoutId)});
    }

    /**
     * Deletes one cached copy of a book with its layouts, pieces and resources, in one
     * transaction. The files they point to are the caller's to delete.
     */
    public void deleteBook(long bookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] args = new String[]{String.valueOf(bookId)};
        db.beginTransaction();
        try {
            // Pieces are deleted first because they are found through a subquery on book_layouts.
            // If layouts were deleted first, these pieces could no longer be matched by book id.
            // The same single argument serves all four statements.
            db.delete("book_pieces", ContentKey.BOOK_LAYOUT_ID + " IN (SELECT " + DownloadKey.ID + " FROM book_layouts WHERE " + DownloadKey.BOOK_ID + " = ?)", args);
            db.delete("book_layouts", DownloadKey.BOOK_ID + " = ?", args);
            db.delete("book_resources", BookResourceColumns.BOOK_ID + " = ?", args);
            // The book row is removed last, after every row that points to it.
            db.delete("books", RendererMetadataKey.ID + " = ?", args);
            db.setTransactionSuccessful();
        } finally {
            // If any delete throws before setTransactionSuccessful, endTransaction rolls back all
            // four deletes.
            db.endTransaction();
        }
    }

    /**
     * Returns every cached book for the asin whose sample flag equals bookTarget.sample.
     */
    public List<Book> getBooks(BookTarget bookTarget) {
        // Passes null guid and version, so every version of the asin is returned.
        return this.queryBooks((Long)null, (String)bookTarget.asin, bookTarget.sample ? SampleFlag.SAMPLE_ONLY : SampleFlag.NON_SAMPLE_ONLY, (String)null, (String)null);
    }

    public Set<String> getAsins() {
        HashSet response = new HashSet();
        SQLiteDatabase db = this.getReadableDatabase();
        // DISTINCT collapses sample copies, full copies and copies with different guids into one
        // entry per asin.
        String sql = "SELECT DISTINCT(" + RendererMetadataKey.ASIN + ") FROM books";
        Cursor cursor = db.rawQuery(sql, (String[])null);

        try {
            while (cursor.moveToNext()) {
                response.add(cursor.getString(0));
            }

            // The set is returned before the finally block closes the cursor.
            return response;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    public void setDownloadType(long layoutId, StorageMode downloadType) {
        ContentValues values = new ContentValues();
        // Only the stored code of one layout changes. Its pieces then count toward the new mode in
        // getPieceDownloadSize.
        values.put(DownloadKey.DOWNLOAD_TYPE.toString(), Integer.valueOf(downloadType.code));
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("book_layouts", values, DownloadKey.ID + " = ?", new String[]{String.valueOf(layoutId)});
    }

    public void setPieceDownload(long pieceId, boolean isDownloaded, Long downloadSize) {
        // Marks one piece by id. isDownloaded true with a null downloadSize throws
        // IllegalArgumentException. False clears the timestamp and size whatever downloadSize
        // holds.
        this.updatePieceDownload(pieceId, (Long)null, (List)null, isDownloaded, downloadSize);
    }

    public void setPiecesNotDownloaded(Long layoutInstanceId, List<Long> exclusion) {
        // Clears the downloaded state of every piece in a layout except those whose piece ids are
        // in exclusion. A null or empty exclusion clears them all. A null layoutInstanceId throws,
        // since no piece id is given either.
        this.updatePieceDownload((Long)null, layoutInstanceId, exclusion, false, (Long)null);
    }

    public void setResourceDownload(long resourceId, boolean isDownloaded, Long downloadSize, Long timestamp) {
        // Works like setPieceDownload, but a non-null timestamp is stored as the download time
        // instead of the current clock.
        this.updateResourceDownload(resourceId, (Long)null, (List)null, isDownloaded, downloadSize, timestamp);
    }

    public void setResourcesNotDownloaded(long bookId, List<Long> exclusion) {
        // Clears every resource of the book except those whose resource ids are in exclusion.
        this.updateResourceDownload((Long)null, bookId, exclusion, false, (Long)null, (Long)null);
    }

    public List<ContentResult> getLayoutsForBook(long bookId) {
        // Passes null params, so every layout of the book is returned whatever its settings.
        return this.queryLayouts((Long)null, Long.valueOf(bookId), (LayoutParams)null);
    }

    public ContentResult getLayoutById(long layoutId) {
        List layouts = this.queryLayouts(layoutId, (Long)null, (LayoutParams)null);
        // Returns null when no layout has that id.
        return layouts.size() != 0?(ContentResult)layouts.get(0):null;
    }

    public List<PageRange> getPiecesOrdered(long instanceId) {
        // Sorts by start page ascending. The query leaves the order of pieces sharing a start page
        // unspecified.
        return this.queryPieces((Long)null, instanceId, (Boolean)null, (StorageMode)null, (Set)null, ContentKey.START_PAGE + " ASC", (Integer)null);
    }

    public List<BookResource> getResources(long bookId) {
        // Returns all resources of the book, in whatever order the query returns them.
        return this.queryResources((Long)null, bookId, (Boolean)null, (StorageMode)null, (Set)null, (String)null, (Integer)null);
    }

    /**
     * Builds one clause per non-null argument. Each ? placeholder has a matching string in values
     * at the same position, so clause order and argument order stay aligned. For example, asin X
     * with SAMPLE_ONLY gives an asin test bound to X plus an inlined IS_SAMPLE = 1 test that needs
     * no argument.
     */
    private List<Book> queryBooks(Long bookId, String asin, int sampleFlag, String contentGuid, String yjrVersion) {
        List books = new ArrayList();
        ArrayList clauses = new ArrayList();
        ArrayList values = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        if (bookId != null) {
            clauses.add(RendererMetadataKey.ID + " = ?");
            values.add(String.valueOf(bookId));
        }

        if (asin != null) {
            clauses.add(RendererMetadataKey.ASIN + " = ?");
            values.add(asin);
        }

        // 0 leaves the sample flag unfiltered
        if (sampleFlag != 0) {
            // SAMPLE_ONLY and NON_SAMPLE_ONLY inline a literal 1 or 0. ALL (3), like any other
            // value, adds no clause.
            if (sampleFlag == SampleFlag.SAMPLE_ONLY) {
                clauses.add(RendererMetadataKey.IS_SAMPLE + " = 1");
            } else if (sampleFlag == SampleFlag.NON_SAMPLE_ONLY) {
                clauses.add(RendererMetadataKey.IS_SAMPLE + " = 0");
            }
        }

        if (contentGuid != null) {
            clauses.add(RendererMetadataKey.CONTENT_GUID + " = ?");
            values.add(contentGuid);
        }

        if (yjrVersion != null) {
            clauses.add(RendererMetadataKey.YJR_VERSION + " = ?");
            values.add(yjrVersion);
        }

        String where = StringUtils2.join(clauses, " AND ");
        String[] selectionArgs = (String[])values.toArray(new String[values.size()]);
        // No ORDER BY or limit is given, so callers that take element 0 get whatever row SQLite
        // returns first.
        Cursor cursor = db.query("books", bookColumns, where, selectionArgs, null, null, null);

        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(RendererMetadataKey.ID.ordinal());
                String asinFound = cursor.getString(RendererMetadataKey.ASIN.ordinal());
                // A flag is true only for the exact stored value 1.
                boolean isSample = cursor.getInt(RendererMetadataKey.IS_SAMPLE.ordinal()) == 1;
                String acr = cursor.getString(RendererMetadataKey.ACR.ordinal());
                String guid = cursor.getString(RendererMetadataKey.CONTENT_GUID.ordinal());
                String yjr = cursor.getString(RendererMetadataKey.YJR_VERSION.ordinal());
                boolean rendererMetadataRecorded = cursor.getInt(RendererMetadataKey.RENDERER_METADATA_PRESENT.ordinal()) == 1;
                String bookTitle = cursor.getString(RendererMetadataKey.BOOK_TITLE.ordinal());
                String authors = cursor.getString(RendererMetadataKey.AUTHORS.ordinal());
                String language = cursor.getString(RendererMetadataKey.LANGUAGE.ordinal());
                // getInt cannot return null, so isNull is checked first to keep an absent value as
                // null instead of a number.
                Integer surrogateRatioLow = cursor.isNull(RendererMetadataKey.SRL.ordinal())?null:Integer.valueOf(cursor.getInt(RendererMetadataKey.SRL.ordinal()));
                Integer surrogateRatioHigh = cursor.isNull(RendererMetadataKey.ERL.ordinal())?null:Integer.valueOf(cursor.getInt(RendererMetadataKey.ERL.ordinal()));
                Integer coverPosition = cursor.isNull(RendererMetadataKey.COVER_POSITION.ordinal())?null:Integer.valueOf(cursor.getInt(RendererMetadataKey.COVER_POSITION.ordinal()));
                Integer initialMrpr = cursor.isNull(RendererMetadataKey.INITIAL_MRPR.ordinal())?null:Integer.valueOf(cursor.getInt(RendererMetadataKey.INITIAL_MRPR.ordinal()));
                Long initialMrprTimestamp = cursor.isNull(RendererMetadataKey.INITIAL_MRPR_TIMESTAMP.ordinal())?null:Long.valueOf(cursor.getLong(RendererMetadataKey.INITIAL_MRPR_TIMESTAMP.ordinal()));
                Book cc = new Book(id, asinFound, isSample, acr, guid, yjr, rendererMetadataRecorded, bookTitle, authors, language, surrogateRatioLow, surrogateRatioHigh, coverPosition, initialMrpr, initialMrprTimestamp);
                books.add(cc);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return books;
    }

    /**
     * instanceId is a layout row id. When params is given, the three integer settings must match
     * exactly and the six float settings must each be within 0.001.
     */
    private List<ContentResult> queryLayouts(Long instanceId, Long bookId, LayoutParams params) {
        SQLiteDatabase db = this.getReadableDatabase();
        List results = new ArrayList();
        List clauses = new ArrayList();
        List values = new ArrayList();
        if (instanceId != null) {
            clauses.add(DownloadKey.ID + " = ?");
            values.add(String.valueOf(instanceId));
        }

        if (bookId != null) {
            clauses.add(DownloadKey.BOOK_ID + " = ?");
            values.add(String.valueOf(bookId));
        }

        if (params != null) {
            clauses.add(DownloadKey.PAGE_WIDTH + " = ?");
            values.add(String.valueOf(params.pageWidth));
            clauses.add(DownloadKey.PAGE_HEIGHT + " = ?");
            values.add(String.valueOf(params.pageHeight));
            clauses.add(DownloadKey.DPI + " = ?");
            values.add(String.valueOf(params.dpi));
            // Each float test takes two string arguments, the wanted value and then the tolerance,
            // appended to values in that order. The CAST makes the tolerance compare as a number
            // rather than as text. For example, a stored font size of 12.0 matches a request of
            // 12.0005 but not one of 12.002.
            clauses.add("abs(" + DownloadKey.FONT_SIZE + " - ?) <= CAST(? AS FLOAT)");
            values.add(String.valueOf(params.fontSize));
            values.add("0.001");
            clauses.add("abs(" + DownloadKey.LINE_HEIGHT + " - ?) <= CAST(? AS FLOAT)");
            values.add(String.valueOf(params.lineHeight));
            values.add("0.001");
            clauses.add("abs(" + DownloadKey.MARGIN_LEFT + " - ?) <= CAST(? AS FLOAT)");
            values.add(String.valueOf(params.marginLeft));
            values.add("0.001");
            clauses.add("abs(" + DownloadKey.MARGIN_RIGHT + " - ?) <= CAST(? AS FLOAT)");
            values.add(String.valueOf(params.marginRight));
            values.add("0.001");
            clauses.add("abs(" + DownloadKey.MARGIN_TOP + " - ?) <= CAST(? AS FLOAT)");
            values.add(String.valueOf(params.marginTop));
            values.add("0.001");
            clauses.add("abs(" + DownloadKey.MARGIN_BOTTOM + " - ?) <= CAST(? AS FLOAT)");
            values.add(String.valueOf(params.marginBottom));
            values.add("0.001");
        }

        // no book ids are excluded here
        Set excludeBookIds = null;

        if (!CollectionUtils.isEmpty(excludeBookIds)) {
            for (Iterator iterator = excludeBookIds.iterator(); iterator.hasNext(); ) {
                long excludedBookId = (Long) iterator.next();
                clauses.add(DownloadKey.BOOK_ID + " <> ?");
                values.add(String.valueOf(excludedBookId));
            }
        }

        // No ORDER BY is given, so findLayoutForBook and getLayoutById take the first row SQLite
        // returns.
        Cursor instance = db.query("book_layouts", layoutColumns, StringUtils2.join(clauses, " AND "), (String[]) values.toArray(new String[values.size()]), (String) null, (String) null, (String) null, (String) null);

        try {
            while (instance.moveToNext()) {
                long id = instance.getLong(DownloadKey.ID.ordinal());
                long _bookId = instance.getLong(DownloadKey.BOOK_ID.ordinal());
                boolean completed = instance.getInt(DownloadKey.COMPLETED.ordinal()) == 1;
                // The stored integer is mapped back through StorageMode.fromCode, so it has to be
                // a value that setDownloadType or the insert code wrote.
                StorageMode downloadType = StorageMode.fromCode(instance.getInt(DownloadKey.DOWNLOAD_TYPE.ordinal()));
                int pageWidth = instance.getInt(DownloadKey.PAGE_WIDTH.ordinal());
                int pageHeight = instance.getInt(DownloadKey.PAGE_HEIGHT.ordinal());
                int dpi = instance.getInt(DownloadKey.DPI.ordinal());
                float fontSize = instance.getFloat(DownloadKey.FONT_SIZE.ordinal());
                float lineHeight = instance.getFloat(DownloadKey.LINE_HEIGHT.ordinal());
                float marginLeft = instance.getFloat(DownloadKey.MARGIN_LEFT.ordinal());
                float marginRight = instance.getFloat(DownloadKey.MARGIN_RIGHT.ordinal());
                float marginTop = instance.getFloat(DownloadKey.MARGIN_TOP.ordinal());
                float marginBottom = instance.getFloat(DownloadKey.MARGIN_BOTTOM.ordinal());
                results.add(new ContentResult(id, _bookId, completed, downloadType, pageWidth, pageHeight, dpi, fontSize, marginLeft, marginRight, marginTop, marginBottom, lineHeight));
            }
        } finally {
            if (instance != null) {
                instance.close();
            }

        }

        return results;
    }

    /**
     * Package-visible helper in which each non-null argument narrows the result. Here exclusion
     * holds layout ids, each becoming a not-equal test on the layout column, while the update
     * helpers exclude piece ids. orderBy is passed straight into the ORDER BY clause.
     */
    List<PageRange> queryPieces(Long pieceId, Long instanceId, Boolean isDownloaded, StorageMode downloadType, Set<Long> exclusion, String orderBy, Integer limit) {
        List pieces = new ArrayList();
        ArrayList clauses = new ArrayList();
        ArrayList values = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        if (pieceId != null) {
            clauses.add(ContentKey.ID + " = ?");
            values.add(String.valueOf(pieceId));
        }

        if (instanceId != null) {
            clauses.add(ContentKey.BOOK_LAYOUT_ID + " = ?");
            values.add(String.valueOf(instanceId));
        }

        if (isDownloaded != null) {
            // The downloaded flag is inlined as a literal, so it uses no entry in values.
            clauses.add(ContentKey.IS_DOWNLOADED + " = " + (isDownloaded.booleanValue() ? "1" : "0"));
        }

        String where;
        if (downloadType != null) {
            where = ContentKey.BOOK_LAYOUT_ID + " IN (SELECT " + DownloadKey.ID + " FROM book_layouts WHERE " + DownloadKey.DOWNLOAD_TYPE + " = ?)";
            clauses.add(where);
            values.add(String.valueOf(downloadType.code));
        }

        if (!CollectionUtils.isEmpty(exclusion)) {
            for (Long exclusionInstanceId : exclusion) {
                clauses.add(ContentKey.BOOK_LAYOUT_ID + " <> ?");
                values.add(String.valueOf(exclusionInstanceId));
            }
        }

        String ct1 = StringUtils2.join(clauses, " AND ");
        String[] selectionArgs = (String[])values.toArray(new String[values.size()]);
        // A null limit means no LIMIT clause.
        String limitArg = limit == null ? null : String.valueOf(limit);
        Cursor results = db.query("book_pieces", pieceColumns,ct1, selectionArgs, null, null, orderBy, limitArg);

        try {
            while (results.moveToNext()) {
                long id = results.getLong(ContentKey.ID.ordinal());
                int piecePiece = results.getInt(ContentKey.BOOK_LAYOUT_ID.ordinal());
                String url = results.getString(ContentKey.URL.ordinal());
                String optimalUrl = results.getString(ContentKey.OPTIMAL_URL.ordinal());
                Integer optimalUrlExpiration = results.isNull(ContentKey.OPTIMAL_URL_EXPIRATION.ordinal())?null:Integer.valueOf(results.getInt(ContentKey.OPTIMAL_URL_EXPIRATION.ordinal()));
                Long optimalUrlRetrievalTimestamp = results.isNull(ContentKey.OPTIMAL_URL_RETRIEVAL_TIMESTAMP.ordinal())?null:Long.valueOf(results.getLong(ContentKey.OPTIMAL_URL_RETRIEVAL_TIMESTAMP.ordinal()));
                long size = results.getLong(ContentKey.SIZE.ordinal());
                int startPage = results.getInt(ContentKey.START_PAGE.ordinal());
                int endPage = results.getInt(ContentKey.END_PAGE.ordinal());
                int startPosition = results.getInt(ContentKey.START_POSITION.ordinal());
                int endPosition = results.getInt(ContentKey.END_POSITION.ordinal());
                // A piece counts as downloaded only when the stored value is exactly 1.
                boolean pieceDownloaded = results.getInt(ContentKey.IS_DOWNLOADED.ordinal()) == 1;
                Long downloadTimestamp = results.isNull(ContentKey.DOWNLOAD_TIMESTAMP.ordinal())?null:Long.valueOf(results.getLong(ContentKey.DOWNLOAD_TIMESTAMP.ordinal()));
                Long downloadSize = results.isNull(ContentKey.DOWNLOAD_SIZE.ordinal())?null:Long.valueOf(results.getLong(ContentKey.DOWNLOAD_SIZE.ordinal()));
                Long lastRequestTimestamp = results.isNull(ContentKey.LAST_REQUEST_TIMESTAMP.ordinal())?null:Long.valueOf(results.getLong(ContentKey.LAST_REQUEST_TIMESTAMP.ordinal()));
                int requestCount = results.getInt(ContentKey.REQUEST_COUNT.ordinal());
                PageRange record = new PageRange(id, piecePiece, url, optimalUrl, optimalUrlExpiration, optimalUrlRetrievalTimestamp, size, startPage, endPage, startPosition, endPosition, pieceDownloaded, downloadTimestamp, downloadSize, lastRequestTimestamp, requestCount);
                pieces.add(record);
            }
        } finally {
            if (results != null) {
                results.close();
            }

        }

        return pieces;
    }

    /**
     * Resources belong to books, not layouts, so downloadType is resolved by whether the book has
     * any PERMANENT layout. STREAMED selects books with none; any other non-null mode selects
     * books with at least one. Here exclusion holds book ids.
     */
    List<BookResource> queryResources(Long resourceId, Long bookId, Boolean isDownloaded, StorageMode downloadType, Set<Long> exclusion, String orderBy, Integer limit) {
        List resources = new ArrayList();
        ArrayList clauses = new ArrayList();
        ArrayList values = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        if (resourceId != null) {
            clauses.add(BookResourceColumns.ID + " = ?");
            values.add(String.valueOf(resourceId));
        }

        if (bookId != null) {
            clauses.add(BookResourceColumns.BOOK_ID + " = ?");
            values.add(String.valueOf(bookId));
        }

        if (isDownloaded != null) {
            clauses.add(BookResourceColumns.IS_DOWNLOADED + " = " + (isDownloaded.booleanValue() ? "1" : "0"));
        }

        if (downloadType != null) {
            // For example, if book 4 has one PERMANENT and one STREAMED layout, its resources
            // match a PERMANENT query and are left out of a STREAMED query. The PERMANENT code is
            // inlined, so this clause adds no argument.
            clauses.add(BookResourceColumns.BOOK_ID + (downloadType == StorageMode.STREAMED ? " NOT IN " : " IN ") + "(SELECT " + DownloadKey.BOOK_ID + " FROM book_layouts WHERE " + DownloadKey.DOWNLOAD_TYPE + " = " + StorageMode.PERMANENT.code + ")");
        }

        if (!CollectionUtils.isEmpty(exclusion)) {
            for (Long excludedBookId : exclusion) {
                clauses.add(BookResourceColumns.BOOK_ID + " <> ?");
                values.add(String.valueOf(excludedBookId));
            }
        }

        String ct = StringUtils2.join(clauses, " AND ");
        String[] selectionArgs = (String[])values.toArray(new String[values.size()]);
        String limitArg1 = limit == null ? null : String.valueOf(limit);
        Cursor cursor1 = db.query("book_resources", resourceColumns, ct, selectionArgs, null, null, orderBy, limitArg1);

        try {
            while (cursor1.moveToNext()) {
                // Optional columns are read through isNull so they reach BookResource.create as
                // null. The type arrives as the raw text that insertResources stored.
                BookResource resourceTuple = BookResource.create(cursor1.getLong(BookResourceColumns.ID.ordinal()),cursor1.getLong(BookResourceColumns.BOOK_ID.ordinal()), cursor1.getString(BookResourceColumns.NAME.ordinal()), cursor1.getString(BookResourceColumns.URL.ordinal()), cursor1.getString(BookResourceColumns.OPTIMAL_URL.ordinal()), cursor1.isNull(BookResourceColumns.OPTIMAL_URL_EXPIRATION.ordinal())?null:Integer.valueOf(cursor1.getInt(BookResourceColumns.OPTIMAL_URL_EXPIRATION.ordinal())), cursor1.isNull(BookResourceColumns.OPTIMAL_URL_RETRIEVAL_TIMESTAMP.ordinal())?null:Long.valueOf(cursor1.getLong(BookResourceColumns.OPTIMAL_URL_RETRIEVAL_TIMESTAMP.ordinal())), cursor1.getInt(BookResourceColumns.SIZE.ordinal()), cursor1.getString(BookResourceColumns.TYPE.ordinal()), cursor1.getInt(BookResourceColumns.IS_DOWNLOADED.ordinal()) == 1, cursor1.isNull(BookResourceColumns.DOWNLOAD_TIMESTAMP.ordinal())?null:Long.valueOf(cursor1.getLong(BookResourceColumns.DOWNLOAD_TIMESTAMP.ordinal())), cursor1.isNull(BookResourceColumns.DOWNLOAD_SIZE.ordinal())?null:Long.valueOf(cursor1.getLong(BookResourceColumns.DOWNLOAD_SIZE.ordinal())), cursor1.isNull(BookResourceColumns.LAST_REQUEST_TIMESTAMP.ordinal())?null:Long.valueOf(cursor1.getLong(BookResourceColumns.LAST_REQUEST_TIMESTAMP.ordinal())), cursor1.getInt(BookResourceColumns.REQUEST_COUNT.ordinal()));
                resources.add(resourceTuple);
            }
        } finally {
            if (cursor1 != null) {
                cursor1.close();
            }

        }

        return resources;
    }

    private int getPieceDownloadSize(StorageMode downloadType) {
        // TOTAL yields 0.0 rather than NULL when no row matches, so an empty cache gives 0; the
        // sum is then read as an int. The mode code is concatenated into the SQL, so no arguments
        // are bound.
        String query = "SELECT TOTAL(" + ContentKey.DOWNLOAD_SIZE + ") FROM book_pieces " + "WHERE " + ContentKey.IS_DOWNLOADED + " = 1 " + (downloadType == null ? "" : "AND " + ContentKey.BOOK_LAYOUT_ID + " IN " + "(SELECT " + DownloadKey.ID + " FROM book_layouts WHERE " + DownloadKey.DOWNLOAD_TYPE + " = " + downloadType.code + ")");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor results = db.rawQuery(query, null);

        int size;
        try {
            // An aggregate query returns one row, so this branch runs in the normal case;
            // otherwise the result stays 0.
            boolean isEmptyResults = results.moveToNext();
            int result = 0;
            if (isEmptyResults) {
                result = results.getInt(0);
            }

            size = result;
        } finally {
            if (results != null) {
                results.close();
            }

        }

        return size;
    }

    private int getResourceDownloadSize(StorageMode downloadType) {
        // Computes the same total over book_resources, with the mode resolved through each book's
        // PERMANENT layouts as in queryResources.
        String query = "SELECT TOTAL(" + BookResourceColumns.DOWNLOAD_SIZE + ") FROM book_resources " + "WHERE " + BookResourceColumns.IS_DOWNLOADED + " = 1 " + (downloadType == null ? "" : "AND " + BookResourceColumns.BOOK_ID + (downloadType == StorageMode.STREAMED ? " NOT IN " : " IN ") + "(SELECT " + DownloadKey.BOOK_ID + " FROM book_layouts WHERE " + DownloadKey.DOWNLOAD_TYPE + " = " + StorageMode.PERMANENT.code + ")");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor results = db.rawQuery(query, null);

        int size;
        try {
            boolean isEmptyResults = results.moveToNext();
            int result = 0;
            if (isEmptyResults) {
                result = results.getInt(0);
            }

            size = result;
        } finally {
            if (results != null) {
                results.close();
            }

        }

        return size;
    }

    /**
     * Sets the flag, download timestamp and download size of matching pieces in one UPDATE. The
     * three SET arguments are added first, then the WHERE arguments in clause order, because
     * execSQL binds them by position.
     */
    private void updatePieceDownload(Long pieceId, Long instanceId, List<Long> exclusion, boolean isDownloaded, Long downloadSize) {
        // Rejects a download mark that has no size, and an update with neither a piece id nor a
        // layout id, so every update targets a piece or a layout.
        if (isDownloaded && downloadSize == null) {
            throw new IllegalArgumentException("downloadSize can\'t be null if not downloaded.");
        } else if (pieceId == null && instanceId == null) {
            throw new IllegalArgumentException("One of pieceId or instanceId needs to be specified");
        } else {
            ArrayList clauses = new ArrayList();
            ArrayList values = new ArrayList();
            values.add(Integer.valueOf(isDownloaded ? 1 : 0));
            // When the piece is not downloaded, the timestamp and size are bound as null, which
            // clears both columns.
            values.add(isDownloaded ? Long.valueOf(System.currentTimeMillis()) : null);
            values.add(!isDownloaded ? null : downloadSize);
            if (pieceId != null) {
                clauses.add(ContentKey.ID + " = ?");
                values.add(pieceId);
            }

            if (instanceId != null) {
                clauses.add(ContentKey.BOOK_LAYOUT_ID + " = ?");
                values.add(instanceId);
            }

            // Exclusion ids are piece ids, grouped in parentheses. For example, layout 5 with
            // exclusion [10, 11] binds 0, null, null, 5, 10, 11 to the three SET placeholders, the
            // layout test and the two not-equal tests.
            if (!CollectionUtils.isEmpty(exclusion)) {
               ArrayList exclusionClauses = new ArrayList();
                Iterator query = exclusion.iterator();

                while (query.hasNext()) {
                    Long db = (Long) query.next();
                    exclusionClauses.add(ContentKey.ID + " <> ?");
                    values.add(db);
                }

                String exclusionSql = StringUtils2.join(exclusionClauses, " AND ");
                clauses.add("(" + exclusionSql + ")");
            }

            String sql = "UPDATE book_pieces SET " + ContentKey.IS_DOWNLOADED + " = ?, " + ContentKey.DOWNLOAD_TIMESTAMP + " = ?, " + ContentKey.DOWNLOAD_SIZE + " = ? WHERE " + StringUtils2.join(clauses, " AND ");
            SQLiteDatabase writableDb = this.getWritableDatabase();
            writableDb.execSQL(sql, values.toArray());
        }
    }

    /**
     * Resource counterpart of updatePieceDownload with the same argument order and checks. A
     * non-null timestamp replaces the current time when marking downloaded and is ignored when
     * clearing.
     */
    private void updateResourceDownload(Long resourceId, Long bookId, List<Long> exclusion, boolean isDownloaded, Long downloadSize, Long timestamp) {
        if (isDownloaded && downloadSize == null) {
            throw new IllegalArgumentException("downloadSize can\'t be null if downloaded.");
        } else if (resourceId == null && bookId == null) {
            throw new IllegalArgumentException("At least resourceId or bookId needs to be specified");
        } else {
            ArrayList clauses = new ArrayList();
            ArrayList values = new ArrayList();
            values.add(Integer.valueOf(isDownloaded ? 1 : 0));
            values.add(isDownloaded ? Long.valueOf(timestamp == null ? System.currentTimeMillis() : timestamp.longValue()) : null);
            values.add(!isDownloaded ? null : downloadSize);
            if (resourceId != null) {
                clauses.add(BookResourceColumns.ID + " = ?");
                values.add(resourceId);
            }

            if (bookId != null) {
                clauses.add(BookResourceColumns.BOOK_ID + " = ?");
                values.add(bookId);
            }

            // Here the exclusion ids are resource ids.
            if (!CollectionUtils.isEmpty(exclusion)) {
                ArrayList exclusionClauses = new ArrayList();
                Iterator query = exclusion.iterator();

                while (query.hasNext()) {
                    Long db = (Long) query.next();
                    exclusionClauses.add(BookResourceColumns.ID + " <> ?");
                    values.add(db);
                }

                String exclusionSql = StringUtils2.join(exclusionClauses, " AND ");
                clauses.add("(" + exclusionSql + ")");
            }

            String sql = "UPDATE book_resources SET " + BookResourceColumns.IS_DOWNLOADED + " = ?, " + BookResourceColumns.DOWNLOAD_TIMESTAMP + " = ?, " + BookResourceColumns.DOWNLOAD_SIZE + " = ? WHERE " + StringUtils2.join(clauses, " AND ");
            SQLiteDatabase writableDb = this.getWritableDatabase();
            writableDb.execSQL(sql, values.toArray());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the four tables for a fresh database. Flags carry CHECK 0 to 1, sizes must be at
        // least 0, and piece pages and positions must be above 0. IS_DOWNLOADED and REQUEST_COUNT
        // default to 0, so a new row starts not downloaded with no requests.
        db.execSQL("CREATE TABLE books (" + RendererMetadataKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + RendererMetadataKey.ASIN + " TEXT NOT NULL, " + RendererMetadataKey.IS_SAMPLE + " INTEGER NOT NULL CHECK(" + RendererMetadataKey.IS_SAMPLE + " BETWEEN 0 AND 1), " + RendererMetadataKey.CONTENT_GUID + " TEXT, " + RendererMetadataKey.YJR_VERSION + " TEXT, " + RendererMetadataKey.ACR + " TEXT, " + RendererMetadataKey.RENDERER_METADATA_PRESENT + " INTEGER CHECK(" + RendererMetadataKey.RENDERER_METADATA_PRESENT + " BETWEEN 0 AND 1), " + RendererMetadataKey.BOOK_TITLE + " TEXT, " + RendererMetadataKey.AUTHORS + " TEXT, " + RendererMetadataKey.LANGUAGE + " TEXT, " + RendererMetadataKey.SRL + " INTEGER, " + RendererMetadataKey.ERL + " INTEGER, " + RendererMetadataKey.COVER_POSITION + " INTEGER, " + RendererMetadataKey.INITIAL_MRPR + " INTEGER, " + RendererMetadataKey.INITIAL_MRPR_TIMESTAMP + " INTEGER" + ")");
        // Layout rows reference books by id. The float settings are REAL so that queryLayouts can
        // match them with a tolerance.
        db.execSQL("CREATE TABLE book_layouts (" + DownloadKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DownloadKey.BOOK_ID + " INTEGER NOT NULL, " + DownloadKey.COMPLETED + " INTEGER CHECK(" + DownloadKey.COMPLETED + " BETWEEN 0 AND 1), " + DownloadKey.DOWNLOAD_TYPE + " INTEGER NOT NULL, " + DownloadKey.PAGE_WIDTH + " INTEGER NOT NULL, " + DownloadKey.PAGE_HEIGHT + " INTEGER NOT NULL, " + DownloadKey.FONT_SIZE + " REAL NOT NULL, " + DownloadKey.MARGIN_LEFT + " REAL NOT NULL, " + DownloadKey.MARGIN_RIGHT + " REAL NOT NULL, " + DownloadKey.MARGIN_TOP + " REAL NOT NULL, " + DownloadKey.MARGIN_BOTTOM + " REAL NOT NULL, " + DownloadKey.LINE_HEIGHT + " REAL NOT NULL, " + DownloadKey.DPI + " INTEGER NOT NULL, " + "FOREIGN KEY (" + DownloadKey.BOOK_ID + ") REFERENCES books (" + RendererMetadataKey.ID + ")" + ")");
        // Pieces reference layouts rather than books, and deleteBook reaches them through that
        // link.
        db.execSQL("CREATE TABLE book_pieces (" + ContentKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ContentKey.BOOK_LAYOUT_ID + " INTEGER NOT NULL, " + ContentKey.URL + " TEXT NOT NULL, " + ContentKey.OPTIMAL_URL + " TEXT, " + ContentKey.OPTIMAL_URL_EXPIRATION + " INTEGER, " + ContentKey.OPTIMAL_URL_RETRIEVAL_TIMESTAMP + " INTEGER, " + ContentKey.SIZE + " INTEGER CHECK(" + ContentKey.SIZE + " >= 0), " + ContentKey.START_PAGE + " INTEGER CHECK(" + ContentKey.START_PAGE + " > 0), " + ContentKey.END_PAGE + " INTEGER CHECK(" + ContentKey.END_PAGE + " > 0), " + ContentKey.START_POSITION + " INTEGER CHECK(" + ContentKey.START_POSITION + " > 0), " + ContentKey.END_POSITION + " INTEGER CHECK(" + ContentKey.END_POSITION + " > 0), " + ContentKey.IS_DOWNLOADED + " INTEGER NOT NULL DEFAULT(0) CHECK(" + ContentKey.IS_DOWNLOADED + " BETWEEN 0 AND 1), " + ContentKey.DOWNLOAD_TIMESTAMP + " INTEGER, " + ContentKey.DOWNLOAD_SIZE + " INTEGER, " + ContentKey.LAST_REQUEST_TIMESTAMP + " INTEGER, " + ContentKey.REQUEST_COUNT + " INTEGER NOT NULL DEFAULT(0), " + "FOREIGN KEY (" + ContentKey.BOOK_LAYOUT_ID + ") REFERENCES book_layouts (" + DownloadKey.ID + ")" + ")");
        // Resources reference books directly, which is why their download mode is resolved through
        // the book's layouts.
        db.execSQL("CREATE TABLE book_resources (" + BookResourceColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + BookResourceColumns.BOOK_ID + " INTEGER NOT NULL, " + BookResourceColumns.NAME + " TEXT NOT NULL, " + BookResourceColumns.URL + " TEXT NOT NULL, " + BookResourceColumns.OPTIMAL_URL + " TEXT, " + BookResourceColumns.OPTIMAL_URL_EXPIRATION + " INTEGER, " + BookResourceColumns.OPTIMAL_URL_RETRIEVAL_TIMESTAMP + " INTEGER, " + BookResourceColumns.SIZE + " INTEGER CHECK(" + BookResourceColumns.SIZE + " >= 0), " + BookResourceColumns.TYPE + " TEXT, " + BookResourceColumns.IS_DOWNLOADED + " INTEGER NOT NULL DEFAULT(0) CHECK(" + BookResourceColumns.IS_DOWNLOADED + " BETWEEN 0 AND 1), " + BookResourceColumns.DOWNLOAD_TIMESTAMP + " INTEGER, " + BookResourceColumns.DOWNLOAD_SIZE + " INTEGER, " + BookResourceColumns.LAST_REQUEST_TIMESTAMP + " INTEGER, " + BookResourceColumns.REQUEST_COUNT + " INTEGER NOT NULL DEFAULT(0), " + "FOREIGN KEY (" + BookResourceColumns.BOOK_ID + ") REFERENCES books (" + RendererMetadataKey.ID + ")" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (oldVersion <= 2) {
                ContentCacheUpgradeToV3.upgrade(this.context, db, oldVersion, this.settings);
            }

            if (oldVersion <= 3) {
                AddInitialMrprColumns.apply(db);
            }

            if (oldVersion <= 4) {
                // a book_id column on book_pieces marks a broken schema that has to be rebuilt
                if (SqliteColumnChecker.hasColumn(db, "book_pieces", "book_id")) {
                    Log.d("ContentCacheUpgradeV4ToV5", "Database is in an invalid state, will recreate.");
                    // The rebuild repeats the v3 and mrpr steps and returns early, skipping the
                    // log line below.
                    ContentCacheUpgradeToV3.upgrade(this.context, db, oldVersion, this.settings);
                    AddInitialMrprColumns.apply(db);
                    return;
                }
                Log.d("ContentCacheUpgradeV4ToV5", "Current database is fine, no alterations needed.");
            }

        } catch (Exception e) {
            // Any exception is rethrown as RuntimeException with its cause attached. It surfaces
            // at the getReadableDatabase or getWritableDatabase call that triggered the upgrade,
            // and SQLiteOpenHelper then leaves the stored version unchanged.
            throw new RuntimeException("Failed to upgrade content database", e);
        }
    }

    /**
     * Input row for insertPieces, which reads its fields directly. Pages and positions must be
     * above 0 and size at least 0 to pass the table's CHECK rules.
     */
    public static final class PieceRecord {
        String url;
        String optimalUrl;
        Integer optimalUrlExpiration;
        Long optimalUrlRetrievalTimestamp;
        long size;
        int startPage;
        int endPage;
        int startPosition;
        int endPosition;

        public PieceRecord(String url, String optimalUrl, Integer optimalUrlExpiration, Long optimalUrlRetrievalTimestamp, long size, int startPage, int endPage, int startPosition, int endPosition) {
            this.url = url;
            this.optimalUrl = optimalUrl;
            this.optimalUrlExpiration = optimalUrlExpiration;
            this.optimalUrlRetrievalTimestamp = optimalUrlRetrievalTimestamp;
            this.size = size;
            this.startPage = startPage;
            this.endPage = endPage;
            this.startPosition = startPosition;
            this.endPosition = endPosition;
        }
    }

    /**
     * Input row for insertResources. name and url must be non-null for the insert to succeed.
     */
    public static final class ResourceRecord {
        String name;
        String url;
        String optimalUrl;
        Integer optimalUrlExpiration;
        Long optimalUrlRetrievalTimestamp;
        long size;
        ResourceType type;

        public ResourceRecord(String name, String url, String optimalUrl, Integer optimalUrlExpiration, Long optimalUrlRetrievalTimestamp, long size, ResourceType type) {
            this.name = name;
            this.url = url;
            this.optimalUrl = optimalUrl;
            this.optimalUrlExpiration = optimalUrlExpiration;
            this.optimalUrlRetrievalTimestamp = optimalUrlRetrievalTimestamp;
            this.size = size;
            this.type = type;
        }
    }

    /**
     * Int codes for the sample filter of queryBooks. SAMPLE_ONLY keeps rows with IS_SAMPLE 1 and
     * NON_SAMPLE_ONLY rows with 0. ALL, like the 0 that getBookById passes, applies no filter.
     */
    public static final class SampleFlag {
        public static final int SAMPLE_ONLY = 1;
        public static final int NON_SAMPLE_ONLY = 2;
        public static final int ALL = 3;
        private static final int[] VALUES = new int[]{1, 2, 3};

        protected SampleFlag() {
        }
    }
}
