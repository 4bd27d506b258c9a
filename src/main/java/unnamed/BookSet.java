/*
 * Holds one titled group of books for the home database, with the text and target of its see-more
 * link.
 */
package unnamed;

import java.util.List;

public final class BookSet {
    private long id;
    String title;
    String seeMoreText;
    String seeMoreUrl;
    List<ShovelerImage> books;

    public BookSet(long id, String title, List<ShovelerImage> books, String seeMoreText,
                   String seeMoreUrl) {
        this.id = id;
        this.title = title;
        this.books = books;
        this.seeMoreText = seeMoreText;
        this.seeMoreUrl = seeMoreUrl;
    }

    /**
     * Sets id to 0; saveBookSets never writes the id, because SQLite assigns a new one.
     */
    public BookSet(String title, List<ShovelerImage> books, String seeMoreText, String seeMoreUrl) {
        this(0, title, books, seeMoreText, seeMoreUrl);
    }
}
