package app.util;

import java.util.Arrays;
import java.util.List;

/**
 * Known system settings screens, as package and class names at the same index. The phone app's
 * network screens at 2 and 6 offer the preferred network type.
 */
public class SettingsComponents {

    public static final List<String> packageNames = Arrays.asList(
            "com.android.settings",
            "com.android.settings",
            "com.android.phone",
            "com.android.settings",
            "com.android.settings",
            "com.android.settings",
            "com.android.phone");

    public static final List<String> classNames = Arrays.asList(
            "com.android.settings.Settings$DataUsageSummaryActivity",
            "com.android.settings.Settings$TetherSettingsActivity",
            "com.android.phone.MobileNetworkSettings",
            "com.android.settings.Settings$WifiSettingsActivity",
            "com.android.settings.Settings$BluetoothSettingsActivity",
            "com.android.settings.Settings$DisplaySettingsActivity",
            "com.android.phone.NetworkSetting");
}
