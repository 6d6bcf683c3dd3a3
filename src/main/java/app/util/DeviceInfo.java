package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.velvivel.mdm.VelvivelApplication;

import app.logging.LogUtil;

/**
 * Server addresses built from the stored MDM server.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** Download address of a file (e.g. a wallpaper image) the server stores under fileId. */
    public static String getDownloadUrl(String fileId) {
        return "https://" + MdmUtil.getMdmServer() + "/downloadfile/?fileId=" + Uri.encode(fileId);
    }

    /** The agent-info header: "<package>/<version> (Android <release>; <manufacturer> <model>)". */
    public static String getAgentInfo() {
        Context context = VelvivelApplication.appContext;
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logError("DeviceInfo", "getAgentInfo: ", e);
        }
        return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }
}
