/*
 * Routes the library's log calls either to android.util.Log or, when the static output stream is
 * non-null, to that stream as one formatted line. Each public method first checks isLoggable
 * against the shared minimum level and then chooses the destination; tagFor supplies the per-class
 * tags that callers pass in.
 */
package unnamed;

import android.util.Log;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Internal OdotClient logger.
 */
public final class OdotLog {

  public static String tagFor(Class<?> clazz) {
    String tag = "ODOTCLIENT_" + clazz.getName();
    return tag;
  }

  /**
   * When set, log messages are written to this stream (e.g. {@link System#out}) instead of
   * {@link Log}.
   */
  private static volatile PrintStream output;

  /**
   * Minimum priority that passes isLoggable; with the INFO default, debug calls are dropped
   * because Log.DEBUG is lower than Log.INFO.
   */
  private static volatile int level = Log.INFO;

  private static final String lineSeparator = System.getProperty("line.separator");

  /**
   * Builds one line of the form date, level letter, tag, message, and appends the throwable's
   * stack trace after a line separator when one is given.
   */
  private static void write(int level, String tag, String msg, Throwable e) {
    StringBuilder buf = new StringBuilder();
    buf.append(new Date());
    buf.append(' ');
    buf.append(logCode(level));
    buf.append(' ');
    buf.append(tag);
    buf.append(' ');
    buf.append(msg);

    if (e != null) {
      buf.append(OdotLog.lineSeparator);

      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);

      buf.append(sw);
    }

    OdotLog.output.println(buf);
  }

  private static char logCode(int level) {
    switch (level) {
      case Log.DEBUG:
        return 'D';
      case Log.ERROR:
        return 'E';
      // ASSERT shares the 'W' letter with WARN.
      case Log.ASSERT:
        // fall through intentionally
      case Log.WARN:
        return 'W';
      case Log.INFO:
        return 'I';
      case Log.VERBOSE:
        return 'V';
      case 8:
        return 'O';
      default:
        // unknown mapping
        return 'X';
    }
  }

  public static void debug(String tag, String msg) {
    if (OdotLog.isLoggable(Log.DEBUG)) {
      if (OdotLog.output != null) {
        OdotLog.write(Log.DEBUG, tag, msg, null);
      } else {
        Log.d(tag, msg);
      }
    }
  }

  public static void info(String tag, String msg, Throwable e) {
    if (OdotLog.isLoggable(Log.INFO)) {
      if (OdotLog.output != null) {
        OdotLog.write(Log.INFO, tag, msg, e);
      } else {
        Log.i(tag, msg, e);
      }
    }
  }

  /**
   * A priority passes when it is at least the current level; at the INFO default, ERROR and WARN
   * pass while DEBUG and VERBOSE do not.
   */
  public static boolean isLoggable(int priority) {
    return priority >= OdotLog.level;
  }

  public static void info(String tag, String msg) {
    if (OdotLog.isLoggable(Log.INFO)) {
      if (OdotLog.output != null) {
        OdotLog.write(Log.INFO, tag, msg, null);
      } else {
        Log.i(tag, msg);
      }
    }
  }

  public static void error(String tag, String msg, Throwable t) {
    if (OdotLog.isLoggable(Log.ERROR)) {
      if (OdotLog.output != null) {
        OdotLog.write(Log.ERROR, tag, msg, t);
      } else {
        Log.e(tag, msg, t);
      }
    }
  }

  public static void warn(String tag, String msg) {
    if (OdotLog.isLoggable(Log.WARN)) {
      if (OdotLog.output != null) {
        OdotLog.write(Log.WARN, tag, msg, null);
      } else {
        Log.w(tag, msg);
      }
    }
  }

  public static void error(String tag, String msg) {
    if (OdotLog.isLoggable(Log.ERROR)) {
      if (OdotLog.output != null) {
        OdotLog.write(Log.ERROR, tag, msg, null);
      } else {
        Log.e(tag, msg);
      }
    }
  }
}
