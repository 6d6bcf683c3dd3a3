/*
 * Shows a non-cancelable dialog asking the user to allow a remote session, then opens the
 * companion app's ScreenCapture activity with the session details. onCreate takes the package from
 * RemoteSession.defaultPackage and finishes at once if it is the assist or remote package and that
 * app is not enabled. Both buttons start the intent from buildScreenCaptureIntent, which copies
 * session_id, remote_server and portal from the launching intent; DENY also adds
 * deniedPermission=true.
 */
package com.velvivel.mdm.ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvivel.uem.androidtv.R;

import core.platform.common.util.DeviceCapabilities;
import app.main.core.remote.RemoteSession;
import app.mdm.core.ui.BaseActivity;

public class RemoteViewRequestActivity extends BaseActivity {
    /**
     * Serves only as a default until onCreate replaces it with RemoteSession.defaultPackage; the
     * ScreenCapture class name stays the same whichever package is used.
     */
    public String remotePackage = "com.velvivel.hexnoderemote";

    /**
     * Both dialog buttons start from this intent. It opens the capture screen in a fresh, cleared
     * task, and any extra missing from the launching intent is copied as null.
     */
    public final Intent buildScreenCaptureIntent() {
        Intent launchIntent = new Intent();
        Intent intent = getIntent();
        launchIntent.setComponent(new ComponentName(remotePackage, "com.velvivel.hexnoderemote.view.ScreenCapture"));
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent.putExtra("session_id", intent.getStringExtra("session_id"));
        launchIntent.putExtra("remote_server",intent.getStringExtra("remote_server"));
        launchIntent.putExtra("portal",intent.getStringExtra("portal"));
        return launchIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remotePackage = RemoteSession.defaultPackage;
        boolean isAssistEnabled = DeviceCapabilities.isAssistEnabled(getApplicationContext());
        boolean isRemoteEnabled = DeviceCapabilities.isRemoteEnabled(getApplicationContext());
        // A package other than the two known ones skips this check and always gets the dialog.
        if ((remotePackage.equals("com.velvivel.hexnodeassist") &&
                !isAssistEnabled) || (remotePackage.equals("com.velvivel.hexnoderemote") && !isRemoteEnabled)) {
            finish();
        } else {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            final View remoteViewPermissionDialog = inflater.inflate(R.layout.remoteview_permission_dialog, null);
            LinearLayout linearLayout = remoteViewPermissionDialog.findViewById(R.id.remote_msg_layout);
            ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            TextView title = remoteViewPermissionDialog.findViewById(R.id.remote_title);
            title.setText(R.string.remote_session);

            TextView message = remoteViewPermissionDialog.findViewById(R.id.remote_msg);
            message.setText(R.string.remote_view_permission_message);
            message.setGravity(Gravity.START);

            TextView notes = remoteViewPermissionDialog.findViewById(R.id.remote_notes);
            // The caller's isRemoteEnabled extra, not the device check above, chooses which note
            // text is shown.
            int noteRes = getIntent().getBooleanExtra("isRemoteEnabled",false)
                            ? R.string.remote_view_notes_2 : R.string.remote_view_notes_1  ;
            notes.setText(noteRes);

            TextView footerMessage = remoteViewPermissionDialog.findViewById(R.id.remote_footer_message);
            footerMessage.setText(R.string.remote_footer_message);
            footerMessage.setGravity(Gravity.START);

            alertDialogBuilder.setView(remoteViewPermissionDialog);

            // GRANT is wired to this listener: it opens the capture screen and leaves finishing to
            // the dismiss listener.
            DialogInterface.OnClickListener neutralListener = (dialog, which) -> {
                startActivity(buildScreenCaptureIntent());
            };

            // DENY is wired to this listener: it marks the intent with deniedPermission and
            // finishes directly.
            DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
                Intent intent = buildScreenCaptureIntent();
                intent.putExtra("deniedPermission",true);
                startActivity(intent);
                finish();
            };

            alertDialogBuilder.setPositiveButton("GRANT", neutralListener);
            alertDialogBuilder.setNegativeButton("DENY", positiveListener)
                    .setCancelable(false);

            // The dismiss listener is set only on Android 4.2 and later. A button tap dismisses
            // the dialog, so after GRANT this listener is what finishes the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DialogInterface.OnDismissListener dismissListener = dialog -> finish();
                alertDialogBuilder.setOnDismissListener(dismissListener);
            }
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }
    }
}
