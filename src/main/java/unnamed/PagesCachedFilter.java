/*
 * Holds only int codes and a private constructor, so the class itself is never instantiated.
 */
package unnamed;

/**
 * Filter on a book's cached page count, in the constant scheme of LibraryDatabase's
 * RemoveBookFilter. Only CACHED (more than zero pages) and NOT_CACHED (zero or NULL) add a
 * clause; ANY, or 0, leaves the count unfiltered.
 */
public final class PagesCachedFilter {
    public static final int ANY = 1;
    public static final int CACHED = 2;
    public static final int NOT_CACHED = 3;

    private PagesCachedFilter() {
    }
}
