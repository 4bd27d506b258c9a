/*
 * A BookResource variant that adds two package-visible fields, a parsed flag and an ImageKey, both
 * unset at construction; its constructor passes every argument straight to BookResource.
 */
package unnamed;

public final class PieceDownloadTask extends BookResource {

  boolean parsed = false;
  ImageKey parsedInfo = null;

  public PieceDownloadTask(long id, long bookId, String name, String url, String localPath, Integer version, Long size, long timestamp, String checksum, boolean required, Long startTime, Long endTime, Long downloadedBytes, int priority) {
    super(id, bookId, name, url, localPath, version, size, timestamp, checksum, required, startTime, endTime, downloadedBytes, priority);
  }
}
