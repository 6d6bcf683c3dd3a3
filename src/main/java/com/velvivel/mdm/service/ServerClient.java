package com.velvivel.mdm.service;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.util.MdmUtil;

/**
 * The app's one way to the MDM server: a POST of JSON to https://&lt;host&gt;&lt;path&gt;, naming the
 * device in header "udid" with "Authorization: Bearer &lt;api_key&gt;" (both "" before
 * authentication). Used by the enrolment and communication services and the server discovery.
 */
public final class ServerClient {
    private static final int TIMEOUT_MILLIS = 30000;

    /** The HTTP status and body of a reply. */
    public static final class Reply {
        public final int code;
        public final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private ServerClient() {
    }

    /** Throws IOException (SSLException, SocketTimeoutException, ...) when no reply arrives. */
    public static Reply post(Context context, String host, String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + host + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + MdmUtil.getApiKey(context));
            connection.setRequestProperty("udid", MdmUtil.getUdid(context));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192];
                for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
            }
            return new Reply(code, reply.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
