package app.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Names the preference keys that are also kept in device-protected storage, so that they can be
 * read before the user unlocks the device (direct boot).
 */
public final class FeatureFlags {

    private static final Set<String> DEVICE_PROTECTED_KEYS = new HashSet<>(Arrays.asList(
            "Authenticated", "DeviceId", "oktaserverstate", "TemporaryUrlStoredForOkta",
            "ScreensaverBgmInfo", "SignageBgmInfo", "permissionRestrictedAppSet",
            "AfwHiddenApps", "AfDisabledApps", "AfwNonLaunchableApps", "AfDisableWork",
            "AfDisableScheduled", "AfTimeToDisable", "afw_setup_wizard", "afw_account_migrated",
            "afwtype", "post_prov_done", "allowTethering", "KioskExit",
            "isVisibilityAutomaticallyOn", "directBootVersion"));

    private FeatureFlags() {
    }

    /** True when the key lives in device-protected storage as well as in the default one. */
    public static boolean isDeviceProtectedKey(String key) {
        return key != null && DEVICE_PROTECTED_KEYS.contains(key);
    }
}
