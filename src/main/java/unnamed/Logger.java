/*
 * Wraps android.util.Log so that every message goes out under a tag built from a shared prefix, an
 * optional caller tag and a suffix, cut to at most 23 characters. The prefix is a volatile static
 * set through setPrefix, so later calls on any thread see the change. The error helpers can also
 * forward a report to a ClientContext or, without one, to FallbackLogger, and the account helper
 * masks names before logging.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.util.Collection;

public final class Logger  {

    private static volatile String suffix = "";
    private static volatile String prefix = "Unknown";

    public static void info(String tag, String message) {
        Log.i(buildTag(tag), message);
    }

    public static void info(String tag, String message, Throwable throwable) {
        Log.i(buildTag(tag), message, throwable);
    }

    /**
     * <p>
     * Account names are masked so that only their last two characters are logged.
     * </p>
     */
    public static void accountNotRegistered(String tag, String accountName, Collection<String> registeredAccounts) {
        StringBuilder builder = new StringBuilder("Account not registered: ");
        if (accountName == null) {
            builder.append("null");
        } else {
            appendMasked(builder, accountName);
        }
        if (registeredAccounts != null) {
            builder.append(". Registered accounts are:");
            for (String registeredAccount : registeredAccounts) {
                builder.append(' ');
                appendMasked(builder, registeredAccount);
            }
        }
        // The new IllegalArgumentException is passed only so that the error log carries a stack
        // trace from this call.
        error(tag, builder.toString(), new IllegalArgumentException());
    }

    public static void info(String tag, String format, Object... args) {
        // String.format uses the default locale, and a mismatch between format and arguments
        // throws before anything is logged.
        info(tag, String.format(format, args));
    }

    /**
     * Convenience method that logs the event as error and reports. The client context may be null.
     */
    public static void errorAndReport(String logTag, ClientContext clientContext, String logMessage, String reportMessage) {
        error(logTag, logMessage);
        if (clientContext == null) {
            // Without a client context the report goes to FallbackLogger with an empty argument
            // array.
            FallbackLogger.report(reportMessage,new String[0]);
        } else {
            clientContext.report(reportMessage);
        }
    }

    public static void errorAndReport(String logTag, ClientContext clientContext, String logMessage, String reportMessage, Throwable throwable) {
        error(logTag, logMessage, throwable);
        if (clientContext == null) {
            FallbackLogger.report(reportMessage, new String[0]);
        } else {
            clientContext.report(reportMessage);
        }
    }

    /**
     * Splits the formatted text into 1000-character sections; the sections are not logged.
     */
    public static void logLong(String format, Object... params) {
        final String content = String.format(format, params);
        // For a 2500-character text the loop yields sections 0–1000, 1000–2000 and 2000–2500, with
        // the last end clamped to the length.
        for (int p = 0; p < content.length(); p += 1000) {
            final String section = content.substring(p, p + 1000 > content.length() ? content.length() : p + 1000);
        }
    }

    private static void appendMasked(StringBuilder builder, String email) {
        builder.append("***");
        // Keeps at most the last two characters: "abcd" becomes "***cd", "a" becomes "***a" and an
        // empty string becomes just "***".
        builder.append(email.substring(email.length() - Math.min(2, email.length())));
    }

    /**
     * Builds the log tag for the given name without logging anything.
     */
    public static void validateTag(String tag) {
        buildTag(tag);
    }

    public static void warn(String tag, String message) {
        Log.w(buildTag(tag), message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(buildTag(tag), message, throwable);
    }

    public static void warn(String tag, String format, Object... args) {
        warn(tag, String.format(format, args));
    }

    public static void format(String format, Object... args) {
        String.format(format, args);
    }

    public static void verifyTag(String tag) {
        buildTag(tag);
    }

    public static void error(String tag, String message) {
        Log.e(buildTag(tag), message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(buildTag(tag), message, throwable);
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(buildTag(tag), String.format(format, args));
    }

    private static String buildTag(String tag) {
        final String candidate;
        if (TextUtils.isEmpty(tag)) {
            // An empty or null tag drops the separator, giving just prefix plus suffix, which is
            // "Unknown" by default.
            candidate = prefix + suffix;
        } else {
            candidate = prefix + '/' + tag + suffix;
        }
        // A candidate over 23 characters keeps its last 20 characters behind "...", so the result
        // is exactly 23 long; a 30-character candidate is cut from index 10.
        if (candidate.length() > 23) {
            return "..." + candidate.substring((candidate.length() - 23) + 3);
        }
        return candidate;
    }

    public static void wtf(String tag, String message, Throwable throwable) {
        Log.wtf(buildTag(tag), message, throwable);
    }

    public static void setPrefix(String prefix) {
        Logger.prefix = prefix;
    }
}
