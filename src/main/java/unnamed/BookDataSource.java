/*
 * Declares requests for a book's map, pieces and resource data.
 */
package unnamed;

public interface BookDataSource {
    void getBookMap(int build, int version);

    void getBookPiece(int flags, String resourceId);

    void getResourceData(int flags, String resourceId, String filePath);
}
