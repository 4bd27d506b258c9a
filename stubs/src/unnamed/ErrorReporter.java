// Stand-in for the outside crash and error reporting SDK: exceptions handed to its logger are
// kept until send(), which writes them to the device log instead of a reporting server.
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class ErrorReporter {
    private static ErrorReporter instance;

    public final ExceptionLogger logger = new ExceptionLogger();

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public synchronized void send() {
        for (String entry : logger.drain()) {
            Log.e("ErrorReporter", entry);
        }
    }

    public static final class ExceptionLogger {
        private final List<String> entries = new ArrayList<>();

        public synchronized void logException(Throwable throwable, String tag) {
            entries.add(tag + ": " + Log.getStackTraceString(throwable));
        }

        synchronized List<String> drain() {
            List<String> drained = new ArrayList<>(entries);
            entries.clear();
            return drained;
        }
    }
}
