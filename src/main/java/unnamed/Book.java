/*
 * Holds a cache row's id, its identity key and the renderer metadata for one cached book. The
 * constructor packs the identity arguments into a BookKey, and the getters read the asin and
 * sample flag back through that key's bookId. Identity for equals and hashCode is the database id
 * alone.
 */
package unnamed;

/**
 * One cached copy of a book in the book cache database: which book it is (asin, sample flag,
 * content GUID and YJR version, kept together as its key) and the renderer metadata the manifest
 * gave for it.
 */
public final class Book {
    long id;
    BookKey key;
    String acr;
    boolean rendererMetadataPresent;
    String title;
    String authors;
    String language;
    Integer srl;
    Integer erl;
    Integer coverPosition;
    Integer initialMrpr;
    Long initialMrprTimestamp;

    public Book(long id, String asin, boolean isSample, String acr, String contentGuid, String yjrVersion,
                boolean rendererMetadataPresent, String title, String authors, String language,
                Integer srl, Integer erl, Integer coverPosition, Integer initialMrpr, Long initialMrprTimestamp) {
        this.id = id;
        // BookKey takes yjrVersion before contentGuid, the reverse of this constructor's argument
        // order.
        this.key = new BookKey(asin, isSample, yjrVersion, contentGuid);
        this.acr = acr;
        this.rendererMetadataPresent = rendererMetadataPresent;
        this.title = title;
        this.authors = authors;
        this.language = language;
        this.srl = srl;
        this.erl = erl;
        this.coverPosition = coverPosition;
        this.initialMrpr = initialMrpr;
        this.initialMrprTimestamp = initialMrprTimestamp;
    }

    public final String getAsin() {
        return key.bookId.asin;
    }

    public final boolean isSample() {
        return key.bookId.sample;
    }

    public final BookTarget getTarget() {
        return key.bookId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two Books with the same id are equal even if their keys or metadata differ, and hashCode
        // follows the same id so hashed sets treat them as one entry.
        return id == ((Book) o).id;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
