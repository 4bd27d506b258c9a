/*
 * Combines a cached Book with its layout result, piece and resource lists and manifest into the
 * object readers use. The constructor copies the Book's metadata into its own fields, so later
 * reassignments on the Book are not seen here.
 */
package unnamed;

import java.util.List;

/**
 * A book map: one cached copy of a book in one layout, as the reader and the download managers see
 * it. It holds the cache records it was built from and the map handed to the renderer, whose piece
 * and resource urls are bookpiece: and bookresource: URIs that the downloader resolves.
 */
public final class BookContent {
    Book book;
    ContentResult layout;
    List<PageRange> pieces;
    List<BookResource> resources;
    Manifest manifest;
    public String acr;
    /**
     * The content GUID of this copy of the book.
     */
    String guid;
    /**
     * Whether the manifest service sent renderer metadata (title, authors, language, reading
     * limits) for this copy.
     */
    boolean available;
    String title;
    String author;
    /**
     * The book's language code; readers pass it on to pick a fallback font.
     */
    String coverUrl;
    Integer srl;
    Integer erl;
    Integer mrprPosition;
    Long mrprTimestamp;

    /**
     * The lists and manifest are stored as given, not copied, so changes the caller makes to them
     * show through.
     */
    BookContent(Book book, ContentResult layout, List<PageRange> pieces, List<BookResource> resources, Manifest manifest) {
        this.book = book;
        this.layout = layout;
        this.pieces = pieces;
        this.resources = resources;
        this.manifest = manifest;
        this.acr = book.acr;
        // The GUID comes from the Book's key rather than from a field of its own.
        this.guid = book.key.contentGuid;
        this.available = book.rendererMetadataPresent;
        this.title = book.title;
        this.author = book.authors;
        this.coverUrl = book.language;
        this.srl = book.srl;
        this.erl = book.erl;
        // Position and timestamp start from the Book's initial values.
        this.mrprPosition = book.initialMrpr;
        this.mrprTimestamp = book.initialMrprTimestamp;
    }
}
