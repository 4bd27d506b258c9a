/*
 * Wraps a request's own listener for a RequestBatch. Each completion is forwarded to that
 * listener, if any, and then counted by the batch's completion callback, which fires the batch
 * listener once the count reaches the number of requests.
 */
package unnamed;

public final class BatchResponseListener implements HttpRequest.ResponseListener {

    final RequestBatch batch;
    final HttpRequest.ResponseListener listener;

    public BatchResponseListener(RequestBatch batch, HttpRequest.ResponseListener listener) {
        this.batch = batch;
        this.listener = listener;
    }

    @Override
    public final void onRequestComplete(RequestResult requestResult) {
        if (listener != null) {
            listener.onRequestComplete(requestResult);
        }

        batch.completionCallback.onComplete();
    }

}
