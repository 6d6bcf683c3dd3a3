package app.util;

import android.net.Uri;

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
}
