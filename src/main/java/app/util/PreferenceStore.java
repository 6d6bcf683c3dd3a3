/*
 * Stores agent settings in Android default SharedPreferences, keeping a second copy of keys that
 * FeatureFlags marks as device-protected in device-protected storage on API 24 and up. Each read
 * or unbatched write first calls open(), so a store created while the user is locked starts using
 * the default preferences once MdmUtil.isUserLocked reports false. Reads of device-protected keys
 * prefer the secondary store. Writes go either straight through or into the editors opened by
 * beginEdit(). Those editors are only committed, then cleared, by apply().
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.velvivel.mdm.VelvivelApplication;

/**
 * The agent's preferences. Values go to the default (credential-protected) preferences; keys that
 * FeatureFlags marks as device-protected are written to the device-protected preferences as well
 * and read from there, so they stay readable before the user unlocks the device.
 * Single put/remove calls are applied at once; between beginEdit() and apply() they are batched.
 */
public class PreferenceStore {

    /**
     * Shared instance, rebuilt whenever a caller passes a different application context.
     */
    private static PreferenceStore instance;

    private final Context context;
    /** Default preferences; null while the user is locked. */
    public SharedPreferences preferences;
    /** Device-protected default preferences (API 24+); null below. */
    public SharedPreferences secondaryPreferences;
    /** Batch editors, open between beginEdit() and apply(); null otherwise or when unreadable. */
    public SharedPreferences.Editor editor;
    public SharedPreferences.Editor secondaryEditor;
    private boolean batch;

    public PreferenceStore(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when it reports no application context.
        this.context = app != null ? app : context;
        open();
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        // A reused instance is reopened, so a store first made while locked gains its default
        // preferences after unlock.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PreferenceStore(context);
        } else {
            instance.open();
        }
        return instance;
    }

    public static PreferenceStore getInstance() {
        return getInstance(VelvivelApplication.appContext);
    }

    /** Opens whichever stores are readable now: the default one becomes readable after unlock. */
    private void open() {
        // Each store is opened at most once, since its field stays set after the first successful
        // open.
        if (secondaryPreferences == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            secondaryPreferences = PreferenceManager.getDefaultSharedPreferences(
                    context.createDeviceProtectedStorageContext());
        }
        if (preferences == null && !MdmUtil.isUserLocked(context)) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public void beginEdit() {
        open();
        // A store that is not readable yet gets no editor, and batched writes for it are dropped.
        editor = preferences != null ? preferences.edit() : null;
        secondaryEditor = secondaryPreferences != null ? secondaryPreferences.edit() : null;
        // Until apply() runs, put() goes only to these editors and reads still see the old values.
        batch = true;
    }

    public void apply() {
        if (editor != null) {
            editor.apply();
        }
        if (secondaryEditor != null) {
            secondaryEditor.apply();
        }
        editor = null;
        secondaryEditor = null;
        // Leaving batch mode means put() goes back to applying each write at once.
        batch = false;
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    /**
     * Each key becomes a null write, which write() turns into an editor removal.
     */
    public void remove(String... keys) {
        for (String key : keys) {
            put(key, null);
        }
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String def) {
        SharedPreferences source = source(key);
        return source != null ? source.getString(key, def) : def;
    }

    public int getInt(String key, int def) {
        SharedPreferences source = source(key);
        return source != null ? source.getInt(key, def) : def;
    }

    public long getLong(String key, long def) {
        SharedPreferences source = source(key);
        return source != null ? source.getLong(key, def) : def;
    }

    public boolean getBoolean(String key, boolean def) {
        SharedPreferences source = source(key);
        return source != null ? source.getBoolean(key, def) : def;
    }

    /** Doubles are stored as their String form. */
    public double getDouble(String key, double def) {
        // The stored string is parsed, so a value that is not a number throws
        // NumberFormatException.
        String value = getString(key, null);
        return value != null ? Double.parseDouble(value) : def;
    }

    private SharedPreferences source(String key) {
        open();
        // A device-protected key falls back to the default store when the secondary is missing; if
        // that is also null, callers return their default.
        if (FeatureFlags.isDeviceProtectedKey(key) && secondaryPreferences != null) {
            return secondaryPreferences;
        }
        return preferences;
    }

    private void put(String key, Object value) {
        boolean deviceProtected = FeatureFlags.isDeviceProtectedKey(key);
        if (batch) {
            // In batch mode the default copy is always written and the secondary copy only for
            // device-protected keys, the same split as the unbatched path.
            write(editor, key, value);
            if (deviceProtected) {
                write(secondaryEditor, key, value);
            }
            return;
        }
        open();
        SharedPreferences.Editor single = preferences != null ? preferences.edit() : null;
        // For example, before unlock single is null and a device-protected key is still saved to
        // the secondary store alone.
        SharedPreferences.Editor secondary = deviceProtected && secondaryPreferences != null
                ? secondaryPreferences.edit() : null;
        write(single, key, value);
        write(secondary, key, value);
        if (single != null) {
            single.apply();
        }
        if (secondary != null) {
            secondary.apply();
        }
    }

    private static void write(SharedPreferences.Editor target, String key, Object value) {
        if (target == null) {
            return;
        }
        // Null removes the key; values of any type not listed below reach no editor.
        if (value == null) {
            target.remove(key);
        } else if (value instanceof String) {
            target.putString(key, (String) value);
        } else if (value instanceof Integer) {
            target.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            target.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            target.putBoolean(key, (Boolean) value);
        }
    }
}
