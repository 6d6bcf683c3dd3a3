package app.mdm.core.managed;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.velvivel.mdm.VelvivelApplication;

import app.logging.LogUtil;
import app.service.SystemUpdateService;

/**
 * Finds out at start-up whether the agent runs as a privileged system app. Only then can it
 * install system updates, so systemUpdateService is set only in that case and is null otherwise.
 */
public final class ManagedStateChecker {

    public static SystemUpdateService systemUpdateService;
    private static ManagedStateChecker instance;

    private ManagedStateChecker(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        boolean systemApp = (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        if (systemApp) {
            systemUpdateService = new SystemUpdateService(context);
        }
        LogUtil.logDebug("ManagedStateChecker", "system app: ", systemApp);
    }

    public static synchronized ManagedStateChecker getInstance() {
        if (instance == null) {
            instance = new ManagedStateChecker(VelvivelApplication.appContext);
        }
        return instance;
    }

    public static void initialize() {
        getInstance();
    }
}
