package app.logging;

/**
 * Small helpers for building log messages and logging a caught exception through LogUtil.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static StringBuilder builder(String prefix) {
        return new StringBuilder(prefix);
    }

    /** Appends the throwable's description to the message and returns the whole text. */
    public static String appendMessage(Throwable e, StringBuilder message) {
        return message.append(e).toString();
    }

    public static String concat(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            text.append(part);
        }
        return text.toString();
    }

    public static void logError(Throwable e, StringBuilder message, String tag) {
        LogUtil.logError(tag, message.toString(), e);
    }

    public static void logException(String tag, String message, Throwable e) {
        LogUtil.logException(tag, message, e);
    }

    public static void logError(String message, Throwable e, String tag) {
        LogUtil.logError(tag, message, e);
    }
}
