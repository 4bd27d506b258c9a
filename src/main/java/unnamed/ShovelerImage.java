/*
 * Plain holder filled by its constructors; the six-argument form delegates with id 0. The fields
 * are package-private and mutable, so other code in the package reads and sets them directly.
 */
package unnamed;

/**
 * One book image of a home book set: the book's ASIN, its title, authors line and description,
 * and the cover image with its alternative text. The id is 0 when the image has not come from the
 * database.
 */
public final class ShovelerImage {
    /**
     * 0 for images built with the shorter constructor, otherwise whatever id the caller passed.
     */
    long id;
    String asin;
    String title;
    String authors;
    String description;
    String imageUrl;
    String imageAltText;

    public ShovelerImage(long id, String asin, String title, String authors, String description,
                         String imageUrl, String imageAltText) {
        this.id = id;
        this.asin = asin;
        this.title = title;
        this.authors = authors;
        this.description = description;
        this.imageUrl = imageUrl;
        this.imageAltText = imageAltText;
    }

    public ShovelerImage(String asin, String title, String authors, String description,
                         String imageUrl, String imageAltText) {
        this(0, asin, title, authors, description, imageUrl, imageAltText);
    }
}
