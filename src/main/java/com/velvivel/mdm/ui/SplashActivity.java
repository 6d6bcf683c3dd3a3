/*
 * Prepares the device and then routes the first screen shown. On each create it starts push
 * listening when enabled, logs the most recent process exit once, and stores the display diagonal
 * on the first run. Then it may disable the launcher component and record a migrated account.
 * Finally it chooses one of three routes: account based enrollment from the setup wizard, a kiosk
 * relaunch, or the activity resolved from the intent. Only the enrollment route keeps this
 * activity open, so its result can be passed back to the caller.
 */
package com.velvivel.mdm.ui;

import android.accounts.Account;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velvivel.uem.androidtv.R;

import androidx.appcompat.app.AppCompatActivity;

import app.logging.LogUtil;
import app.mdm.core.push.PushUtil;
import app.util.AfwUtil;
import app.util.DeviceUtils;
import app.util.FeatureFlags;
import app.util.MdmUtil;
import app.util.PreferenceStore;

import java.util.List;
import java.util.Locale;

import me.pushy.sdk.Pushy;

/**
 * Entry activity. Records diagnostic information and then routes either to the
 * account based enrollment, to the kiosk or to the activity resolved from the intent.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String SHARED_PREF_APP_EXIT_TIME_STAMP = "appExitTimeStamp";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Push listening starts only when push is enabled, and it starts again on every create.
        if(PushUtil.isPushEnabled(this)) {
            // Start listening for notifications
            Pushy.listen(this);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            // check previous app exit info, available on Android 11 and higher.
            ActivityManager am =
                    (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            // A pid of 0 matches any process, and a maximum of 1 returns only the most recent exit
            // record for this package.
            List<ApplicationExitInfo> exitInfo =
                    am.getHistoricalProcessExitReasons(getApplicationContext().getPackageName(), 0, 1);
            // An empty list means no exit has been recorded, so nothing is logged or stored.
            if (exitInfo.size() != 0) {
                ApplicationExitInfo info = exitInfo.get(0);
                // the last exit reason is returned every time, so its timestamp is recorded
                // to log each exit only once.
                if (PreferenceStore.getInstance().getLong(SHARED_PREF_APP_EXIT_TIME_STAMP, 0L) !=
                        info.getTimestamp()) {
                    // With the 0L default, the first recorded exit always differs from the stored
                    // value and is logged.
                    LogUtil.logError("SplashActivity", "getApplicationExitInfo: reason for app exit " + info);
                    PreferenceStore.getInstance().putLong(SHARED_PREF_APP_EXIT_TIME_STAMP,
                            info.getTimestamp());
                }
            }
        }

        // store display size once.
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        // A stored value of 0 means the size was never saved. A failed measurement stores -1,
        // which is not 0, so it is not retried.
        if (preferenceStore.getDouble("displaySize", 0) == 0) {
            double displaySize = getDisplaySize(this);
            // Both editors are read after beginEdit and are skipped when null. A single apply
            // follows both writes, so the primary and backup copies are saved together.
            preferenceStore.beginEdit();
            SharedPreferences.Editor editor = preferenceStore.editor;
            if (editor != null) {
                editor.putString("displaySize", String.valueOf(displaySize));
            }
            // keys marked for backup are also written to the backup preferences
            if (FeatureFlags.isDeviceProtectedKey("displaySize")) {
                SharedPreferences.Editor backupEditor = preferenceStore.secondaryEditor;
                if (backupEditor != null) {
                    backupEditor.putString("displaySize", String.valueOf(displaySize));
                }
            }
            preferenceStore.apply();
        }

        setContentView(R.layout.activity_splash);

        // disable the launcher component
        if (!new DeviceUtils().isLauncherEnabled(this)) {
            ComponentName componentName = new ComponentName(getApplicationContext(), LauncherActivity.class);
            // DONT_KILL_APP keeps the running process, including this activity, alive while the
            // component is disabled.
            getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }

        // The account name is saved only when a migrated account already exists and the setup
        // wizard intent carries an account.
        if(AfwUtil.isSetupWizardIntent(getIntent()) && AfwUtil.getMigratedAccount(this) != null) {
            Account account = AfwUtil.getAccountFromIntent(getIntent());
            if(account != null) {
                new PreferenceStore(getApplicationContext()).putString("afw_account_migrated", account.name);
            }
        }

        if(AfwUtil.isSetupWizardIntent(getIntent()) && !MdmUtil.isDeviceOwner(this)
                && !AfwUtil.isPostProvisioningDone(this) && AfwUtil.getMigratedAccount(this) == null) {
            // Started from the setup wizard without device owner, finished provisioning
            // or migrated account: start the account based enrollment procedure.
            Intent enrollIntent = new Intent(SplashActivity.this, AfwSetupActivity.class);
            // The setup wizard extras are passed on unchanged to the enrollment screen.
            enrollIntent.putExtras(getIntent().getExtras());
            // Request code 1 is the code onActivityResult checks before forwarding the result.
            startActivityForResult(enrollIntent, 1);
        } else if ("KioskServiceNotification".equals(getIntent().getStringExtra("from"))) { // Want to relaunch Kiosk
            new DeviceUtils().launchKiosk(this);
            finish();
        } else {
            // start the activity resolved from the intent
            Class startClass = MdmUtil.getStartActivityClass(getIntent(), 0);
            if (startClass != null) {
                Intent startIntent = new Intent(SplashActivity.this, startClass);
                startActivity(startIntent);
            }
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The enrollment result is passed to this activity's caller and the splash closes. Other
        // request codes are ignored, and the activity stays open.
        if(requestCode == 1){
            setResult(resultCode);
            finish();
        }
    }

    // Calculates the diagonal size of the current display in inches.
    private double getDisplaySize(final Activity activity) {
        // A value of -1 is returned when any step throws.
        double ret = -1;
        try {
            final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int widthPixels;
            int heightPixels;

            final boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // In landscape the two pixel counts are swapped before they are divided by xdpi and
            // ydpi.
            if (isPortrait) {
                widthPixels = metrics.widthPixels;
                heightPixels = metrics.heightPixels;
            } else {
                widthPixels = metrics.heightPixels;
                heightPixels = metrics.widthPixels;
            }

            // get display size
            double x;
            double y;
            // The int divided by float division gives inches per axis. For 720x1280 pixels at 320
            // dpi, this is 2.25 and 4.0, whose squares sum to 21.0625.
            x = Math.pow(widthPixels / metrics.xdpi, 2);
            y = Math.pow(heightPixels / metrics.ydpi, 2);
            // Locale.US keeps a dot as the decimal separator, so parseDouble can read the rounded
            // text. In the example above, sqrt(21.0625) ≈ 4.589, which becomes 4.59.
            ret = Double.parseDouble(String.format(Locale.US, "%.2f", Math.sqrt(x + y)));
        } catch (final Exception e) {
            Log.d("SplashActivity", "getDisplaySize: exception in getting screen size");
        }
        return ret;
    }
}
