/*
 * Runs a preload task at once when loadedCount equals limit, and otherwise stores it in pending.
 * Both counters start at 0, so tasks run immediately while they keep their constructed values.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class PreloadQueue {
    Context context;
    int limit;
    int loadedCount = 0;
    List<PreloadTask> pending = new ArrayList();

    public interface PreloadTask {
        void execute();
    }

    public PreloadQueue(Context context) {
        this.context = context;
        this.limit = 0;
    }

    public final void enqueue(PreloadTask preloadTask) {
        if (this.loadedCount == this.limit) {
            preloadTask.execute();
        } else {
            this.pending.add(preloadTask);
        }
    }
}
