package app.util;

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
}
