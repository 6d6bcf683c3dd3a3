package app.vendor;

import java.io.File;

/**
 * Silent installs through the Kyocera device-management SDK. That SDK is not part of this build,
 * so nothing can be installed or removed through it: both calls report failure.
 */
public class KyoceraHelper {

    private static KyoceraHelper instance;

    public static synchronized KyoceraHelper getInstance() {
        if (instance == null) {
            instance = new KyoceraHelper();
        }
        return instance;
    }

    public boolean install(File apk, String packageName) {
        return false;
    }

    public boolean uninstall(String packageName) {
        return false;
    }
}
