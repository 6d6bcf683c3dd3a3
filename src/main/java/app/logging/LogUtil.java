package app.logging;

import android.util.Log;

import app.util.PreferenceStore;
import com.velvivel.mdm.VelvivelApplication;

/**
 * The agent's log: each call takes a tag and any mix of message parts, and a Throwable among the
 * parts is logged with its stack trace. Calls below the minimum level (an android.util.Log
 * priority) are dropped: the level set by the app-logging policy wins over the one the server
 * sent at enrolment; -1 means "not set".
 */
public final class LogUtil {

    private static final String KEY_GLOBAL_LEVEL = "MinimumLogLevelGlobal";
    private static final String KEY_POLICY_LEVEL = "MinimumLogLevelPolicy";
    private static final String KEY_SEND_SILENTLY = "sendLogsSilently";

    private static int globalMinimumLevel = Log.DEBUG;
    private static int policyMinimumLevel = -1;
    private static boolean levelsLoaded;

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

    public static void setGlobalMinimumLogLevel(int level) {
        globalMinimumLevel = level;
        store().putInt(KEY_GLOBAL_LEVEL, level);
    }

    public static void setPolicyMinimumLogLevel(int level) {
        policyMinimumLevel = level;
        if (level == -1) {
            store().remove(KEY_POLICY_LEVEL);
        } else {
            store().putInt(KEY_POLICY_LEVEL, level);
        }
    }

    /** Whether collected logs are sent to the server without asking the user. */
    public static void setSendLogsSilently(boolean silently) {
        store().putBoolean(KEY_SEND_SILENTLY, silently);
    }

    private static PreferenceStore store() {
        return PreferenceStore.getInstance(VelvivelApplication.appContext);
    }

    private static int minimumLevel() {
        if (!levelsLoaded && VelvivelApplication.appContext != null) {
            PreferenceStore store = store();
            globalMinimumLevel = store.getInt(KEY_GLOBAL_LEVEL, globalMinimumLevel);
            policyMinimumLevel = store.getInt(KEY_POLICY_LEVEL, policyMinimumLevel);
            levelsLoaded = true;
        }
        return policyMinimumLevel != -1 ? policyMinimumLevel : globalMinimumLevel;
    }

    private static void log(int level, String tag, Object... parts) {
        if (level < minimumLevel()) {
            return;
        }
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
