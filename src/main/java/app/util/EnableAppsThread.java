/*
 * Runs on its own thread over a package list when this app is device owner on L or later. Unless
 * skipHidden is set, it sets each package's hidden state. When not hiding, it re-enables each
 * package as a system app and collects the names for which that call threw, which it logs at the
 * end.
 */
package app.util;

import android.content.Context;

import app.logging.LogUtil;

import java.util.ArrayList;

public class EnableAppsThread extends Thread {

    /**
     * Raw list, cast to a list of String when iterated.
     */
    private final ArrayList list;
    private final Context context;
    /**
     * skipHidden leaves the hidden state untouched; hidden is the value to apply and also decides
     * whether enableSystemApp runs.
     */
    private final boolean skipHidden, hidden;

    public EnableAppsThread(Context context, ArrayList list, boolean skipHidden, boolean hidden) {
        this.context = context;
        this.list = list;
        this.skipHidden = skipHidden;
        this.hidden = hidden;
    }

    @Override
    public void run() {
        super.run();
        try {
            if (MdmUtil.isLollipopOrNewer()) {
                if (MdmUtil.isDeviceOwner(context) && (list != null)) {
                    DevicePolicyController controller = new DevicePolicyController(context);
                    ArrayList<String> exceptions = new ArrayList<>();
                    for (String packageName : (ArrayList<String>)list) {
                        try {
                            if (!skipHidden)
                                controller.setApplicationHidden(packageName, hidden);
                            // enableSystemApp runs even when skipHidden is set, as long as hidden
                            // is false.
                            if (!hidden) {
                                try {
                                    controller.dpm.enableSystemApp(controller.admin, packageName);
                                    LogUtil.logDebug("AfwTask", "enableSystemApp: app:", packageName);
                                } catch (Exception e) {
                                    // Collected only to be logged; the loop continues with the
                                    // next package.
                                    exceptions.add(packageName);
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.logError("AfwUtil", "setEnableApplications: ", e);
                        }
                    }
                    LogUtil.logDebug("AfwUtil", "Apps that got exceptions while enabling as System apps: " + exceptions);
                }
            }
        } catch (Exception e) {
            LogUtil.logError("AfwUtil", "setApplicationHidden: Exception:", e);
        }
    }
}
