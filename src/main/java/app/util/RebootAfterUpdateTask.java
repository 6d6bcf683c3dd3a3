/*
 * Runs the inherited copy-APK-to-system task with a null second argument, then reboots the device
 * once the task reports success.
 */
package app.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class RebootAfterUpdateTask extends MdmUtil.CopyApkToSystemTask {

    public RebootAfterUpdateTask(Context context) {
        super(context, null);
    }

    @Override
    public void onPostExecute(Object result) {
        // The result is cast to Boolean, so a false result leaves the device running without a
        // reboot.
        if ((Boolean) result) {
            Log.d("Util", "reboot device for system app");
            ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
        }
    }
}
