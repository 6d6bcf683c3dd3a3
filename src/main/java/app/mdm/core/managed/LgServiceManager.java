package app.mdm.core.managed;

import app.logging.LogUtil;

/**
 * Plain stand-in for the LG device service: the LG SDK is not available to this build, so there
 * is no LG service to initialise and nothing is done.
 */
public final class LgServiceManager {

    private LgServiceManager() {
    }

    public static void initialize() {
        LogUtil.logInfo("LgServiceManager", "initialize: LG SDK not available, LG service not started");
    }
}
