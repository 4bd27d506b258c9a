/*
 * Builds one warning line from a message and optional details and writes it to the Android log
 * under a fixed tag; the class has only static use.
 */
package unnamed;

import android.util.Log;

/**
 * Reports problems when no {@link ClientContext} is at hand: the report goes to the log.
 */
public final class FallbackLogger {
    private static final String TAG = "FallbackLogger";

    private FallbackLogger() {
    }

    /**
     * Reports a problem.
     *
     * @param message what happened
     * @param details further facts, appended in order
     */
    public static void report(String message, String... details) {
        // For example, report("x", "a", "b") logs "Report: x, a, b"; a null details array adds
        // nothing, while a null element is appended as "null".
        final StringBuilder builder = new StringBuilder("Report: ").append(message);
        if (details != null) {
            for (String detail : details) {
                builder.append(", ").append(detail);
            }
        }
        Log.w(TAG, builder.toString());
    }
}
