// Stand-in for the sign-in SDK's future: holds the result bundle of a request, or its error
// bundle, which get() throws as an AuthException.
package unnamed;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

public class ResultFuture<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private T result;
    private Bundle error;

    /**
     * Completes the future with a result and hands it to the callback, if any.
     */
    void succeed(T value, AuthCallback callback) {
        result = value;
        done.countDown();
        if (callback != null) {
            callback.onSuccess((Bundle) value);
        }
    }

    /**
     * Completes the future with an error bundle and hands it to the callback, if any.
     */
    void fail(Bundle errorBundle, AuthCallback callback) {
        error = errorBundle;
        done.countDown();
        if (callback != null) {
            callback.onError(errorBundle);
        }
    }

    public T get() throws AuthException, InterruptedException, ExecutionException {
        done.await();
        if (error != null) {
            throw new AuthException(error);
        }
        return result;
    }

    public T getResult() throws AuthException, InterruptedException, ExecutionException {
        return get();
    }
}
