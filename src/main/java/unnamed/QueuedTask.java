/*
 * Base for tasks held in a priority queue, ordered by rank and then by sequence, with an optional
 * callback for reporting failure.
 */
package unnamed;

abstract class QueuedTask implements Comparable {
  private int rank;
  private int sequence;
  private AssetDownloader.ErrorCallback listener;

  public QueuedTask(int sequence, int rank, AssetDownloader.ErrorCallback listener) {
    this.sequence = sequence;
    this.rank = rank;
    this.listener = listener;
  }

  /**
   * Does nothing when no listener was given.
   */
  public final void notifyFailure(Exception error) {
    if (this.listener != null) {
      this.listener.onFailure(error);
    }

  }

  public abstract boolean conflictsWith(QueuedTask other);

  @Override
  public int compareTo(Object object) {
    QueuedTask other = (QueuedTask)object;
    if (this.rank < other.rank) {
      return -1;
    } else if (this.rank > other.rank) {
      return 1;
    } else if (this.sequence < other.sequence) {
      return -1;
    } else if (this.sequence > other.sequence) {
      return 1;
    } else {
      return 0;
    }
  }
}
