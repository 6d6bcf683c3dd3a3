package app.util;

import android.net.Uri;

/**
 * Server addresses of enterprise apps.
 */
public class ConnectionUtil {

    /** Download address of the enterprise app (APK or XAPK) the server stores under appId. */
    public String getApkAppUrl(String appId) {
        return "https://" + MdmUtil.getMdmServer() + "/getenterpriseapp/?appId=" + Uri.encode(appId);
    }
}
