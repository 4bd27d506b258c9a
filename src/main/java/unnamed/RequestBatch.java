package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts completions across a group of requests and fires completionListener once every request
 * has reported.
 */
public final class RequestBatch {

    public List<HttpRequest> requests = new ArrayList<>();
    public CompletionListener completionListener;

    CompletionListener completionCallback = new CompletionListener() {
        @Override
        public final void onComplete() {
            // Locked so that completions arriving on different threads each increment the count
            // once.
            synchronized (RequestBatch.this) {
                completedCount++;
                // Uses >= on the current list size. A batch with no requests fires on the first
                // callback, and requests added late change the target.
                if (completedCount >= requests.size() && completionListener != null) {
                    completionListener.onComplete();
                }
            }
        }
    };

    int completedCount = 0;

    public interface CompletionListener {
        void onComplete();
    }
}
