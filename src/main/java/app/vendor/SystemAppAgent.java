package app.vendor;

import android.content.Context;

/**
 * Installs through a vendor's privileged system agent. No such agent's SDK is part of this build,
 * so no device is managed through one and installs through it report failure.
 */
public class SystemAppAgent {

    private static SystemAppAgent instance;

    public static synchronized SystemAppAgent getInstance() {
        if (instance == null) {
            instance = new SystemAppAgent();
        }
        return instance;
    }

    public static boolean isManagedDevice(Context context) {
        return false;
    }

    public boolean installApplication(String apkPath) {
        return false;
    }
}
