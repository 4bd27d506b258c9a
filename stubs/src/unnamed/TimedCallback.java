// Stand-in for the sign-in SDK's timed callback: passes the result of a timed call on to the given
// callback and logs how the call went and how long it took.
package unnamed;

import android.os.Bundle;
import android.util.Log;

public final class TimedCallback implements AuthCallback {
    private static final String TAG = "TimedCallback";
    private final TimerResult timerResult;
    private final AuthCallback callback;

    private TimedCallback(TimerResult timerResult, AuthCallback callback) {
        this.timerResult = timerResult;
        this.callback = callback;
    }

    public static AuthCallback wrap(TimerResult timerResult, AuthCallback callback) {
        return new TimedCallback(timerResult, callback);
    }

    @Override
    public void onSuccess(Bundle result) {
        Log.d(TAG, "Succeeded: " + timerResult);
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    @Override
    public void onError(Bundle error) {
        Log.d(TAG, "Failed: " + timerResult);
        if (callback != null) {
            callback.onError(error);
        }
    }
}
