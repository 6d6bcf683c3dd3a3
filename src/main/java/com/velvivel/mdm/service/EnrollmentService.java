/*
 * Maps each enrolment action to a server path, a request body and a result code, sends the request
 * through send(), and hands the resulting bundle to the caller's receiver. handleIntent is static
 * and takes its context as an argument, so another runner can call it. onHandleIntent only
 * forwards to it. An unknown action stops after the code-0 notice and sends no request.
 */
package com.velvivel.mdm.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import app.logging.LogUtil;
import app.util.MdmUtil;

/**
 * Runs the enrolment requests below Android O; from O on EnrollmentJobService runs them through
 * the same handler. Each action is POSTed to the server (the "server" extra, else pref MdmServer)
 * and the reply goes to the "receiver" extra as (code, {statusCode, response}): code 0 first says
 * the service is running; statusCode is the HTTP status of a 200 or 403 reply, 500 for a network
 * error or another status, 501 for a certificate error, 502 for a timeout.
 */
public class EnrollmentService extends IntentService {
    public static final String ACTION_AUTHENTICATE = "com.velvivel.mdm.AUTHENTICATE";
    public static final String ACTION_AUTO_ENROLL = "com.velvivel.mdm.AUTO_ENROLL";
    public static final String ACTION_OKTA_AUTHENTICATE = "com.velvivel.mdm.OKTAAUTHENTICATE";
    public static final String ACTION_ENROLL = "com.velvivel.mdm.ENROLL";
    public static final String ACTION_GET_AFW_USER = "com.velvivel.mdm.GET_AFW_USER";
    public static final String ACTION_UPDATE_ANDROID_ID = "com.velvivel.mdm.UPDATE_ANDROID_ID";

    private static final String TAG = "EnrollmentService";

    public EnrollmentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handleIntent(this, intent);
    }

    public static void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.logDebug(TAG, "handleIntent: ", action);
        // The receiver may be absent; the request is then still sent, but its result goes nowhere.
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        if (receiver != null) {
            // Code 0 goes out before any network work, which can take up to the connect and read
            // timeouts.
            receiver.send(0, new Bundle());
        }
        // An explicit "server" extra takes precedence over the stored MdmServer preference.
        String server = intent.getStringExtra("server") != null ? intent.getStringExtra("server") : MdmUtil.getMdmServer();
        try {
            String path;
            int code;
            JSONObject body;
            if (ACTION_AUTHENTICATE.equals(action) || ACTION_AUTO_ENROLL.equals(action)) {
                path = ACTION_AUTHENTICATE.equals(action) ? "/enroll/authenticate" : "/enroll/autoenroll";
                // Authenticate reports code 1, the same code as ENROLL, and auto-enroll reports
                // code 4.
                code = ACTION_AUTHENTICATE.equals(action) ? 1 : 4;
                // The body arrives ready-made as a JSON string; a malformed string throws
                // JSONException, which is caught below, so no result is sent.
                body = new JSONObject(intent.getStringExtra("parameter"));
            } else if (ACTION_OKTA_AUTHENTICATE.equals(action)) {
                path = "/enroll/okta";
                code = 5;
                // putOpt leaves out a null domain, so the key is absent rather than set.
                body = new JSONObject().put("username", intent.getStringExtra("username"))
                        .putOpt("domain", intent.getStringExtra("domain"));
            } else if (ACTION_ENROLL.equals(action)) {
                path = "/enroll/device";
                code = 1;
                // The body comes from the device's build fields and package name, not from extras.
                body = new JSONObject().put("DeviceModel", Build.MODEL).put("DeviceManufacturer", Build.MANUFACTURER)
                        .put("OSVersion", Build.VERSION.RELEASE).put("PackageName", context.getPackageName());
            } else if (ACTION_GET_AFW_USER.equals(action)) {
                path = "/enroll/afwuser";
                code = 3;
                body = new JSONObject();
            } else if (ACTION_UPDATE_ANDROID_ID.equals(action)) {
                path = "/enroll/androidid";
                // -1 marks a request whose result is never passed back, although the request is
                // still made.
                code = -1;
                body = new JSONObject().put("AndroidID", intent.getStringExtra("AndroidID"));
            } else {
                return;
            }
            // send() catches network failures itself and always returns a bundle.
            Bundle result = send(context, server, path, body);
            if (receiver != null && code != -1) {
                receiver.send(code, result);
            }
        } catch (JSONException e) {
            // Only a failure while building the body reaches this point, so the receiver has heard
            // only code 0.
            LogUtil.logError(TAG, "handleIntent: ", e);
        }
    }

    /** POSTs the request and turns the outcome into the {statusCode, response} bundle. */
    private static Bundle send(Context context, String server, String path, JSONObject body) {
        Bundle result = new Bundle();
        try {
            ServerClient.Reply reply = ServerClient.post(context, server, path, body);
            // Example: a 403 reply keeps statusCode 403, while a 404 becomes 500; in both cases
            // the body is kept under "response".
            result.putInt("statusCode", reply.code == 200 || reply.code == 403 ? reply.code : 500);
            result.putString("response", reply.body);
        } catch (SSLException e) {
            LogUtil.logError(TAG, path, e);
            result.putInt("statusCode", 501);
        } catch (SocketTimeoutException e) {
            LogUtil.logError(TAG, path, e);
            result.putInt("statusCode", 502);
        } catch (IOException e) {
            LogUtil.logError(TAG, path, e);
            result.putInt("statusCode", 500);
        }
        return result;
    }
}
