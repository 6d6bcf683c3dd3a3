package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Reads the MDM server out of a Knox Mobile Enrollment URI.
 */
public final class KmeUriParser {

    private KmeUriParser() {
    }

    /** The server (host, plus port when given) of the URI; "" when it has none. */
    public static String getServerUrl(String kmeUri) {
        if (kmeUri == null || kmeUri.isEmpty()) {
            return "";
        }
        Uri uri = Uri.parse(kmeUri.contains("://") ? kmeUri : "https://" + kmeUri);
        String host = uri.getHost();
        if (host == null) {
            return "";
        }
        return uri.getPort() != -1 ? host + ":" + uri.getPort() : host;
    }

    private static KmeUriParser instance;

    public static synchronized KmeUriParser getInstance() {
        if (instance == null) {
            instance = new KmeUriParser();
        }
        return instance;
    }

    /**
     * Goes on after the AUTO_ENROLL of a device owner (work app or Knox Mobile Enrollment): the
     * agent grants its own runtime permissions in the background and opens the screen the state
     * now calls for, in place of the login screen.
     */
    public void process(Activity activity) {
        new AfwUtil.AutoGrantTask(activity.getApplicationContext()).execute();
        Class<?> next = MdmUtil.getDefaultReceiverClass();
        if (next != null) {
            activity.startActivity(new Intent(activity, next)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        activity.finish();
    }
}
