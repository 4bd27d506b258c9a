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

    /**
     * Adds a request whose result goes to the given listener (may be null) and then counts toward
     * the batch.
     */
    public final void add(HttpRequest request, HttpRequest.ResponseListener listener) {
        requests.add(request);
        request.addListener(new BatchResponseListener(this, listener));
    }

    public interface CompletionListener {
        void onComplete();
    }
}
