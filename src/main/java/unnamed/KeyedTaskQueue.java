/*
 * Groups tasks by key and runs them on a supplied executor, with at most two keys computing at
 * once. enqueue adds a task to the list of a key that is already running or pending. Otherwise it
 * creates a pending list and appends the key to keyQueue in FIFO order. runPending moves keys from
 * that queue into runningTasks while capacity remains and submits the first task's computation.
 * When the computation ends, its key leaves runningTasks, the result is delivered, and runPending
 * fills the freed slot.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

// Runs one computation per key; every task queued under that key receives the shared result.
public final class KeyedTaskQueue {
    private Executor executor;
    private int maxConcurrent;
    private Map<Object, List<Task>> pendingTasks = new HashMap();
    private Deque<Object> keyQueue = new ArrayDeque();
    Map<Object, List<Task>> runningTasks = new HashMap();

    public static abstract class Task {
        public abstract Object compute();

        public abstract void deliver(Object obj);

        public abstract Object getKey();
    }

    public KeyedTaskQueue(Executor executor2) {
        this.executor = executor2;
        // Caps how many keys can be computing at the same time.
        this.maxConcurrent = 2;
    }

    public final synchronized void enqueue(Task task) {
        // A key that is already computing or waiting absorbs the task, so the task gets that run's
        // result and adds no extra computation.
        if (this.runningTasks.containsKey(task.getKey())) {
            ((List) this.runningTasks.get(task.getKey())).add(task);
        } else if (this.pendingTasks.containsKey(task.getKey())) {
            ((List) this.pendingTasks.get(task.getKey())).add(task);
        } else {
            List arrayList = new ArrayList();
            arrayList.add(task);
            this.pendingTasks.put(task.getKey(), arrayList);
            this.keyQueue.add(task.getKey());
            runPending();
        }
    }

    final synchronized void runPending() {
        // Loops until the cap is reached or the queue is empty. With a cap of two and three
        // distinct keys enqueued, the third key waits until one computation finishes.
        while (this.runningTasks.size() < this.maxConcurrent) {
            final Object remove = this.keyQueue.poll();
            if (remove == null) {
                return;
            }
            final List list = (List) this.pendingTasks.remove(remove);
            // A queued key with no pending list is skipped by recursing, which polls the next key.
            if (list == null) {
                runPending();
                return;
            }
            this.runningTasks.put(remove, list);
            // Only the first task computes. The rest of the list, including tasks added while it
            // runs, only receive the result.
            final Task task = (Task) list.get(0);
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    Object compute = null;
                    try {
                        compute = task.compute();
                    } finally {
                        synchronized (KeyedTaskQueue.this) {
                            // Removing the key before delivering means a task enqueued during
                            // delivery starts a new computation instead of joining the list being
                            // iterated.
                            KeyedTaskQueue.this.runningTasks.remove(remove);
                        }
                        // A computation that threw delivers null, so every waiting task still gets
                        // an answer.
                        for (Task deliver : (List<Task>) list) {
                            deliver.deliver(compute);
                        }
                        // Runs outside the block above; runPending takes the instance lock itself.
                        KeyedTaskQueue.this.runPending();
                    }
                }
            });
        }
    }
}
