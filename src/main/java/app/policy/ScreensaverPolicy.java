/*
 * Drives a screensaver from a policy payload. install hands the whole policy JSON to the
 * screensaver instance of HexWallpaperManager. remove clears the screensaver data, cancels its
 * refresh alarm and any scheduled screensaver, then deletes the stored payload. Device work is
 * skipped for a profile owner in both directions, but remove deletes the payload in every case.
 */
package app.policy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.HexAlarmReceiver;

import app.mdm.core.DeviceCommand;
import app.mdm.core.HexWallpaperManager;
import app.mdm.core.ScreensaverScheduler;
import app.logging.LogUtil;
import app.model.SummaryItem;
import app.util.MdmUtil;

import java.util.List;

import org.json.JSONObject;

public class ScreensaverPolicy extends BasePasscodePolicy {

    /**
     * Kept whole so install can pass it unchanged to processPayload.
     */
    public final JSONObject policyJson;
    private final static String TAG = "ScreensaverPolicy";

    public ScreensaverPolicy(JSONObject policyJson) {
        super(policyJson);
        this.policyJson = policyJson;
    }

    /**
     * Processes the screensaver payload.
     *
     */
    @Override
    public void install(DeviceCommand command) {
        LogUtil.logDebug(TAG, "install: ");
        Context context = VelvivelApplication.appContext;
        // Both checks must pass; otherwise install does nothing beyond the debug log.
        if (MdmUtil.hasWriteStoragePermission()) {
            if (!MdmUtil.isProfileOwner(context)) {
                HexWallpaperManager screensaverManager = HexWallpaperManager.getScreensaverInstance();
                screensaverManager.processPayload(policyJson);
            }
        }
    }

    @Override
    public void deletePayload() {
        super.deletePayloadData("com.velvivel.mdm.android.kioskscreensaver", payloadIdentifier);
    }

    /**
     * Removes the screensaver setting and the state data.
     *
     */
    @Override
    public void remove() {
        LogUtil.logDebug(TAG, "removePolicy: ");
        Context context = VelvivelApplication.appContext;

        if (!MdmUtil.isProfileOwner(context)) {
            HexWallpaperManager.clearScreensaverData();

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // The cancel matches only if this PendingIntent has the same receiver class, action
            // and request code as the one the alarm was set with, because AlarmManager compares
            // the intent and the request code.
            Intent intentVideoAlarm = new Intent(context, HexAlarmReceiver.class);
            intentVideoAlarm.setAction("com.velvivel.mdm.REFRESH_SCREENSAVER");
            PendingIntent pendingIntentVideoAlarm = PendingIntent.getBroadcast(context, 545759, intentVideoAlarm, MdmUtil.getPendingIntentFlags());

            if (alarmManager != null) {
                alarmManager.cancel(pendingIntentVideoAlarm);
            }
            if (ScreensaverScheduler.sInstance != null) {
                ScreensaverScheduler.sInstance.removeScheduledScreensaver();
            }
        }

        deletePayload();
    }

    /**
     * Saves the screen saver payload
     *
     */
    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType, payloadIdentifier);
    }

    /**
     * This payload has no summary items
     *
     * @return null
     */
    @Override
    public List<SummaryItem> getSummary() {
        // Callers must accept null here, not an empty list.
        return null;
    }
}
