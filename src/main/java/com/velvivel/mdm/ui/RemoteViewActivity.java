/*
 * Guides the user through installing the remote-view or assist companion app, then hands off to
 * that app's screen-capture activity. onCreate compares the active package to the assist package
 * to choose the app, builds a DownloadInfo and the expected APK path, attaches a progress listener
 * to any download of that path that is already running, and deletes any APK left on disk. The
 * continue button runs checkPrerequisites, which checks network and storage and may ask for
 * storage permission (onRequestPermissionsResult resumes from there) before startDownload(1)
 * installs; the store button calls startDownload(2), which uninstalls. onResume launches the
 * capture activity once per creation when the companion is already enabled, and a failure
 * broadcast brings back the continue button.
 */
package com.velvivel.mdm.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.DownloadService;
import com.velvivel.mdm.download_manager.helpers.DownloadException;
import com.velvivel.uem.androidtv.R;

import core.platform.common.util.DeviceCapabilities;
import app.devicemanager.AppDownloadManager;
import app.devicemanager.AppInstallHelper;
import app.devicemanager.DownloadInfo;
import app.download.DownloadTask;
import app.download.listener.DownloadListener;
import app.download.model.DownloadFile;
import app.download.model.DownloadProgress;
import app.main.core.remote.RemoteSession;
import app.mdm.core.ui.BaseActivity;
import app.main.core.ui.CancelDownloadListener;
import app.main.core.ui.ResumeDownloadListener;
import app.main.core.ui.RetryListener;
import app.util.DevicePolicyController;
import app.util.MdmUtil;
import app.util.PreferenceStore;

import java.io.File;

public class RemoteViewActivity extends BaseActivity {

    /**
     * Expected APK location for the companion app, or null when external storage was not writable
     * in onCreate; startDownload and the reattach lookup both skip the file when it is null.
     */
    public File remoteAppFile;
    public Button continueButton, storeButton;
    public TextView descriptionText;
    public ProgressBar progressBar;
    public DownloadInfo appInfo;
    /**
     * Set in onCreate when the active package is the assist app; it selects the title,
     * description, DownloadInfo, download URL and which enabled check is used.
     */
    public boolean isAssist = false;
    public String targetPackage;
    /**
     * Keeps onResume from launching the capture activity and resetting RemoteSession again on
     * later resumes after the same onCreate.
     */
    public Boolean firstResume = true;

    public static String getLogTag() {
        return "RemoteViewActivity";
    }

    /**
     * In mode 1 it opens the package installer if the APK is already on disk, otherwise it shows
     * progress and has AppDownloadManager fetch and install from the server. Any other mode
     * uninstalls the remote app and does nothing for assist. Both buttons are hidden first in
     * every mode.
     */
    public void startDownload(int mode) {
        continueButton.setVisibility(View.GONE);
        /* Hide store button */
        storeButton.setVisibility(View.GONE);

        /* If this app is profile or device owner, clear the no_install_unknown_sources user restriction
         * so that the APK can be installed */
        new DevicePolicyController(this).enableUnknownPermissionForRemote();

        AppInstallHelper appInstallHelper = new AppInstallHelper(this);
        if (mode == 1) {
            boolean isInstalled = false;
            if (remoteAppFile != null && remoteAppFile.exists()) {
                new MdmUtil(this).launchPackageInstaller(remoteAppFile, appInfo.identifier);
                isInstalled = true;
            }

            if (!isInstalled) {
                progressBar.setProgress(appInfo.progress);
                progressBar.setVisibility(View.VISIBLE);
                appInfo.progressBar = progressBar;

                final String serverUrl;
                // Assist downloads use the server name stored in preferences under MdmServer, and
                // remote downloads use MdmUtil.getMdmServer(); both use https with a fixed path,
                // and a missing preference leaves the host part empty.
                if (isAssist) {
                  serverUrl = "https://" + PreferenceStore.getInstance(VelvivelApplication.getAppContext()).getString("MdmServer", "")
                      + "/getassistapp/";
                } else {
                  serverUrl =
                        "https://" + MdmUtil.getMdmServer() + "/getremoteapp/";
                }

                new AppDownloadManager(this).installEnterpriseApp(appInfo, serverUrl, null);
            }
        } else {
          if (!isAssist) {
                appInstallHelper.uninstall(appInfo.identifier);
            }
        }
    }

    /**
     * With no network it only shows a toast. With writable storage it installs at once. With
     * unwritable storage it either installs directly, as the comment below describes, or on
     * Android 6 and later requests WRITE_EXTERNAL_STORAGE with request code 1 so
     * onRequestPermissionsResult can continue. Below Android 6 with unwritable storage, nothing
     * happens.
     */
    public final void checkPrerequisites() {
        if (!MdmUtil.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getText(R.string.no_network), Toast.LENGTH_SHORT).show();
        } else {
            if (!MdmUtil.isExternalStorageWritable()) {
                // On Android 10 and later, if storage is not writable and this is a QR or
                // zero-touch enrolled device owner, the install path runs instead of asking for
                // storage permission.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && (MdmUtil.isQrCodeEnrolment(this) || MdmUtil.isZeroTouchEnrolled(this)) && MdmUtil.isDeviceOwner(this)) {
                    startDownload(1);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }
            } else {
                startDownload(1);
            }
        }
    }

    /**
     * Starts the ScreenCapture activity inside targetPackage as a new, cleared task; if the
     * component cannot be started, the exception is only logged.
     */
    private void getRemotePermission() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(targetPackage, "com.velvivel.hexnoderemote.view.ScreenCapture"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }catch (Exception e){
            Log.e(getLogTag(),"getRemotePermission: ",e);
        }
    }

    /**
     * When the identifier extra of the failure broadcast matches this screen's app, it shows a
     * toast and restores the continue button so the user can try again. Exceptions thrown here are
     * swallowed.
     */
    public BroadcastReceiver downloadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getStringExtra("identifier");
                if (action.equals(appInfo.identifier)) {
                    Toast.makeText(RemoteViewActivity.this, "Remote View Service download failed", Toast.LENGTH_SHORT).show();
                    continueButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }

    };

    @Override
    public void onResume() {
        super.onResume();
        // If the companion is already enabled, the first resume hands off straight to its capture
        // screen. Otherwise the store button is hidden unless a download is in progress.
        if ((isAssist && DeviceCapabilities.isAssistEnabled(getApplicationContext())) || (!isAssist && DeviceCapabilities.isRemoteEnabled(this))) {
            if (firstResume) {
                firstResume = false;
                getRemotePermission();
                RemoteSession.reset();
            }
        } else {
            if (appInfo.state != DownloadInfo.State.DOWNLOADING) {
                /* Hide store button */
                storeButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // During a download, back asks for confirmation: YES goes to CancelDownloadListener and No
        // to ResumeDownloadListener. In any other state the activity just closes.
        if (appInfo.state == DownloadInfo.State.DOWNLOADING) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AlertDialog));
            builder.setMessage(R.string.remote_app_download_cancel)
                    .setPositiveButton("YES", new CancelDownloadListener(this))
                    .setNegativeButton("No", new ResumeDownloadListener(this)).setCancelable(true).create().show();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_view);
        // This package decides which companion the screen serves, and it is also the package that
        // getRemotePermission launches into.
        targetPackage = DeviceCapabilities.getActivePackage();

        isAssist = targetPackage.equals("com.velvivel.hexnodeassist");


        Toolbar toolbar = findViewById(R.id.toolbar);
        descriptionText = findViewById(R.id.installRemoteDescription);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            String title = isAssist ? getString(R.string.title_download_assist) : "Remote View";
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String descriptionString = isAssist ? getString(R.string.assist_activate_msg) : getString(R.string.remote_activate_msg);
        descriptionText.setText(descriptionString);
        if (toolbar != null) {
            // The toolbar's up arrow goes through onBackPressed, so it gets the same
            // cancel-download confirmation.
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
        firstResume = true;
        continueButton = findViewById(R.id.btn_continue);
        storeButton = findViewById(R.id.btn_store);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        // The two entries differ only in display name and package identifiers.
        if (isAssist)
            appInfo = new DownloadInfo("Velvivel Assist", "com.velvivel.hexnodeassist", "2",
                    false, "-1", "com.velvivel.hexnodeassist", "1", -1);
        else
            appInfo = new DownloadInfo("Velvivel Remote View", "com.velvivel.hexnoderemote", "2", false, "-1", "com.velvivel.hexnoderemote", "1", -1);

        // When storage is not writable, remoteAppFile stays null, which turns off both the
        // reattach lookup and the delete below.
        if(MdmUtil.isExternalStorageWritable()) {
            // Slashes are replaced so the version cannot add directories. For example:
            // com.velvivel.hexnoderemote_VN_<version>.apk.
            String fileName = (appInfo.identifier + "_VN_" + appInfo.version + ".apk").replace("/", "_");
            remoteAppFile = new File(MdmUtil.getStoragePath("/EnterpriseApp/", fileName));
        }
        else{
            remoteAppFile =  null;
        }

        // Reattach to a download of the app that is already running, if any
        String downloadId = remoteAppFile == null ? null : DownloadService.getDownloadId(remoteAppFile.getPath());
        if (downloadId != null) {
            // A running task is found by mapping the APK path to a download id. If one is found,
            // the continue button is hidden, the bar shows the task's current percent (0 before
            // any progress) and a listener is added.
            DownloadTask task = DownloadService.getInstance().getActiveDownload(downloadId);
            if (task != null) {
                continueButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(task.progress == null ? 0 : (int) task.progress.getPercent());
                appInfo.progressBar = progressBar;
                task.addListener(new DownloadListener() {
                    @Override
                    public String getId() {
                        // Joins the log tag and the download id, giving one listener id per
                        // download.
                        return getLogTag() + "-" + task.downloadId;
                    }

                    @Override
                    public void onDownloadComplete(DownloadFile file, boolean isCached) {
                        // Completion just closes this screen, and onDownloadFailed below does
                        // nothing here.
                        finish();
                    }

                    @Override
                    public void onDownloadFailed(DownloadException e, boolean isCached) {

                    }

                    @Override
                    public void onProgressChange(DownloadProgress downloadProgress) {
                        // A null progress sets the stored percent to 0 without touching the bar.
                        // After a cancel, updates are ignored so the bar stays where it was. For
                        // example, a percent of 42.7 is stored and shown as 42.
                        if (downloadProgress == null) {
                            appInfo.progress = 0;
                        } else {
                            if (appInfo.state == DownloadInfo.State.CANCELLED) {
                                return;
                            }
                            appInfo.progress = (int) downloadProgress.getPercent();
                            if (progressBar != null) {
                                progressBar.setProgress(appInfo.progress);
                                progressBar.invalidate();
                            }
                        }
                    }

                    @Override
                    public void onNetworkLost() {
                        // Posted to the main looper because views must be changed on the UI
                        // thread.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            continueButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                            // Inside this lambda, this refers to the DownloadListener instance,
                            // not the activity.
                            continueButton.setOnClickListener(new RetryListener(this));
                        });
                    }
                });
            }
        }

        // An APK from an earlier attempt is removed on every create, so a later startDownload(1)
        // finds no file and downloads again rather than reinstalling an old copy.
        try {
            if (remoteAppFile!=null && remoteAppFile.exists()) {
                if (remoteAppFile.delete()) {
                    Log.i("RemoteViewActivity", "onCreate: RemoteAppFile deleted successfully");
                }
            }
        } catch (Exception e) {
            Log.e("RemoteViewActivity", "onCreate: ", e);
        }


        continueButton.setOnClickListener(view -> checkPrerequisites());

        storeButton.setOnClickListener(view -> startDownload(2));

        // When the companion is already enabled there is nothing to install, so continue is
        // hidden.
        if ((isAssist && DeviceCapabilities.isAssistEnabled(this)) || (!isAssist && DeviceCapabilities.isRemoteEnabled(this)))
            continueButton.setVisibility(View.GONE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velvivel.mdm.APP_DOWNLOAD_FAILED");
        // Registered through MdmUtil.registerNotExported and paired with unregisterReceiver in
        // onDestroy.
        MdmUtil.registerNotExported(this, downloadFailedReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(downloadFailedReceiver != null)
            unregisterReceiver(downloadFailedReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only request code 1, used by checkPrerequisites, is handled. A denial or an empty result
        // leaves the screen waiting for another tap on continue.
        if (requestCode != 1) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startDownload(1);
    }
}
