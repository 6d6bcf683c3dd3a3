package app.main.core.remote;

import core.platform.common.util.DeviceCapabilities;

/**
 * The companion app that serves remote sessions.
 */
public class RemoteSession {

    public static String defaultPackage = DeviceCapabilities.getActivePackage();

    /** Looks the companion app up again, e.g. after one was installed. */
    public static void reset() {
        defaultPackage = DeviceCapabilities.getActivePackage();
    }
}
