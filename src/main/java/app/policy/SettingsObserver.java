/*
 * Reacts to changes in watched system and global settings and enforces device policy again. Volume
 * is reset, rotation and screen timeout are put back to their stored values, and a newly
 * provisioned device opens the splash screen. Any other watched setting queues a secure-settings
 * compliance check. A single shared instance is kept in a static field.
 */
package app.policy;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.JobIntentService;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.PolicyComplianceJobHandler;
import com.velvivel.mdm.service.PolicycomplianceHandler;
import com.velvivel.mdm.ui.SplashActivity;

import app.logging.LogUtil;
import app.util.ComplianceHolder;
import app.util.DeviceUtils;
import app.util.MdmUtil;
import app.util.PreferenceStore;

public class SettingsObserver extends ContentObserver {
    public Context context;
    public static SettingsObserver instance = null;

    public SettingsObserver(Handler handler) {
        super(handler);
        context = VelvivelApplication.appContext;
    }

    /**
     * Lazily creates the shared instance. Once it exists, the handler passed on later calls is
     * ignored.
     */
    public static SettingsObserver getInstance(Handler handler) {
        if (instance == null) {
            instance = new SettingsObserver(handler);
        }
        return instance;
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        try {
            // Volume is reset only when the device is managed and the disableVolume preference is
            // true.
            if (uri.toString().contains("volume_ring") || uri.toString().contains("volume_music")) {
                if (DeviceUtils.getInstance().isManaged(context)) {

                    boolean disableVolume = PreferenceStore.getInstance(context.getApplicationContext()).getBoolean("disableVolume", false);
                    if (disableVolume) {
                        LogUtil.logDebug("MdmContentObserver", "settings volume change");
                        DeviceUtils.resetVolume(context);
                    }
                }
            }

            //if user manually changes the auto rotation
            else if (uri.toString().equals("content://settings/system/accelerometer_rotation")) {

                int currentRotationSetting = ComplianceHolder.getRotationMode(context);

                // A stored mode above 1 is applied again through ComplianceHolder, and a mode of 1
                // turns auto-rotation back on. A mode of 0 or less leaves the user's change alone.
                if (currentRotationSetting > 1) {
                    ComplianceHolder.setRotationMode(context, currentRotationSetting);
                } else if (currentRotationSetting == 1) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                }
            }

            //if user manually changes brightness
            else if (uri.toString().equals("content://settings/system/screen_brightness") || uri.toString().equals("content://settings/system/screen_brightness_mode")) {
                if (DeviceUtils.getInstance().isManaged(context)) {
                    DeviceUtils.enforceScreenRotation(context);
                }
            }
            //if user manually changes the screen timeout
            else if (uri.toString().equals("content://settings/system/screen_off_timeout")) {
                // The stored value is in seconds: -1 means there is nothing to enforce, and 0
                // means no timeout. For example, 30 is written back as 30000 ms, unless
                // isMaxInactivityReached returns true for it.
                int screenTimeout = ComplianceHolder.getScreenOffTimeoutValue();
                if (screenTimeout != -1 && !MdmUtil.isMaxInactivityReached(screenTimeout)) {
                    MdmUtil.setScreenOffTimeout(context, screenTimeout == 0 ? Integer.MAX_VALUE : screenTimeout * 1000);
                }
            } else if (uri.toString().equals("content://settings/global/device_provisioned")) {
                int deviceProvisioned = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED);

                // Only a value of 1 opens the splash screen. FLAG_ACTIVITY_NEW_TASK is needed
                // because the application context is not an activity.
                if (deviceProvisioned != 1) return;
                Intent splashIntent = new Intent(context, SplashActivity.class);
                splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(splashIntent);
            } else {
                // From Android 8, background services can't be started freely, so the check is
                // queued as work on the JobIntentService with job id 927540. Older versions start
                // the service directly, and both paths carry the
                // RESTRICTION_SECURE_SETTINGS_CHANGE action.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent("RESTRICTION_SECURE_SETTINGS_CHANGE");
                    JobIntentService.enqueueWork(context,
                            PolicyComplianceJobHandler.class,
                            927540,
                            intent);
                } else {
                    Intent intent = new Intent(context, PolicycomplianceHandler.class);
                    intent.setAction("RESTRICTION_SECURE_SETTINGS_CHANGE");
                    context.startService(intent);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a setting that can't be found, is logged at debug level, and
            // the change is otherwise ignored.
            LogUtil.logDebug("MdmContentObserver", "onChange: ", e);
        }
    }
}
