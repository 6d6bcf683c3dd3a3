package app.mdm.core.push;

import android.content.Context;

import app.util.PreferenceStore;

/**
 * Which push channel the agent uses: pref pushMode 1 is FCM, any other value the Pushy channel.
 */
public final class PushUtil {

    private PushUtil() {
    }

    /** True when the Pushy channel is in use. */
    public static boolean isPushEnabled(Context context) {
        return PreferenceStore.getInstance(context).getInt("pushMode", 0) != 1;
    }
}
