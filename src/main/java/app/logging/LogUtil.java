package app.logging;

import android.util.Log;

/**
 * The agent's log: each call takes a tag and any mix of message parts, and a Throwable among the
 * parts is logged with its stack trace.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void logDebug(String tag, Object... parts) {
        log(Log.DEBUG, tag, parts);
    }

    public static void logInfo(String tag, Object... parts) {
        log(Log.INFO, tag, parts);
    }

    public static void logWarning(String tag, Object... parts) {
        log(Log.WARN, tag, parts);
    }

    public static void logError(String tag, Object... parts) {
        log(Log.ERROR, tag, parts);
    }

    public static void logException(String tag, String message, Throwable e) {
        log(Log.ERROR, tag, message, e);
    }

    private static void log(int level, String tag, Object... parts) {
        StringBuilder message = new StringBuilder();
        Throwable error = null;
        for (Object part : parts) {
            if (part instanceof Throwable) {
                error = (Throwable) part;
            } else {
                message.append(part);
            }
        }
        if (error != null) {
            message.append('\n').append(Log.getStackTraceString(error));
        }
        Log.println(level, tag, message.toString());
    }
}
