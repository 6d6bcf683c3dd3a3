package app.vendor;

/**
 * Silent installs through the LG device-management SDK. That SDK is not part of this build, so
 * nothing can be installed or removed through it: both calls report failure.
 */
public class LgHelper {

    private static LgHelper instance;

    public static synchronized LgHelper getInstance() {
        if (instance == null) {
            instance = new LgHelper();
        }
        return instance;
    }

    public boolean install(String apkPath) {
        return false;
    }

    public boolean uninstall(String packageName) {
        return false;
    }
}
