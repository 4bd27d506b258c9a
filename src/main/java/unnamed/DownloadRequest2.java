/*
 * Describes one book download: the book, its storage options and an optional range of positions
 * whose bounds are inclusive. A null bound means open-ended, and with both bounds null the request
 * is for the full book.
 */
package unnamed;

public final class DownloadRequest2 {
  BookTarget bookId;
  StorageMode options;
  Integer rangeStart;
  Integer rangeEnd;

  public DownloadRequest2(BookTarget bookId, StorageMode options, Integer start, Integer end) {
    this.bookId = bookId;
    this.options = options;
    this.rangeStart = start;
    this.rangeEnd = end;
  }

  public final boolean isFullBook() {
    return rangeStart == null && rangeEnd == null;
  }

  /**
   * Inclusive overlap with an open end for any null bound. For example, request [100, 200]
   * overlaps piece [200, 250] because 100 ≤ 250 and 200 ≤ 200.
   */
  public final boolean overlapsRange(int start2, int end2) {
    return (rangeStart == null || rangeStart.intValue() <= end2) && (rangeEnd == null || start2 <= rangeEnd.intValue());
  }

  @Override
  public final String toString() {
    // Prints "start" or "end" in place of a missing bound.
    if (rangeStart != null && rangeEnd != null) return bookId + " (download range: [" + rangeStart + ", " + rangeEnd + "])";
    if (rangeStart != null) return bookId + " (download range: [" + rangeStart + ", end])";
    return rangeEnd == null ? bookId + " (full download)" : bookId + " (download range: [start, " + rangeEnd + "])";
  }
}
