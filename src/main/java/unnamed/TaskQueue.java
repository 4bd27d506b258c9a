/*
 * Holds queued tasks in a priority queue ordered by QueuedTask.compareTo, and can pull out every
 * queued task that reports a conflict with a given one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public final class TaskQueue {
  PriorityQueue<QueuedTask> tasks;

  public TaskQueue() {
    this.tasks = new PriorityQueue();
  }

  public final void enqueue(QueuedTask task) {
    this.tasks.add(task);
  }

  /**
   * Conflicts are collected first and removed after the loop so the iterator is not disturbed. The
   * returned list follows the queue's iteration order, which is not priority order.
   */
  public final List<QueuedTask> removeConflicting(QueuedTask task) {
    ArrayList conflicting = new ArrayList();
    Iterator iterator = this.tasks.iterator();

    while(iterator.hasNext()) {
      QueuedTask queued = (QueuedTask)iterator.next();
      if (queued.conflictsWith(task)) {
        conflicting.add(queued);
      }
    }

    this.tasks.removeAll(conflicting);
    return conflicting;
  }
}
