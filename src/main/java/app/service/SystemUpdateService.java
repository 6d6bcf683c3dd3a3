package app.service;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;

/**
 * Installs an OTA package through the recovery system. This works only for a privileged system
 * app (RECOVERY/REBOOT permissions); the device reboots into recovery to apply it.
 */
public class SystemUpdateService {

    private final Context context;

    public SystemUpdateService(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Verifies the package signature, then reboots to install it. */
    public void installUpdate(String zipPath) throws Exception {
        File updateFile = new File(zipPath);
        RecoverySystem.verifyPackage(updateFile, null, null);
        RecoverySystem.installPackage(context, updateFile);
    }
}
