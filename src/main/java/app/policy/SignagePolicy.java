/*
 * Hands the whole digital-signage payload to the signage wallpaper manager on install and undoes
 * its effects on remove. Install runs only with write-storage permission and while
 * ConnectivityUtils does not report the context as restricted. Under the same restriction check,
 * remove clears signage data, cancels the refresh alarm and removes any scheduled signage, then
 * deletes the stored payload whether or not that check passed.
 */
package app.policy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.receivers.HexAlarmReceiver;

import app.logging.LogUtil;
import app.mdm.core.DeviceCommand;
import app.mdm.core.HexWallpaperManager;
import app.mdm.core.SignageScheduler;
import app.model.SummaryItem;
import app.util.MdmUtil;
import core.device.ConnectivityUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SignagePolicy extends BasePasscodePolicy {
    public final JSONObject settings;

    public SignagePolicy(JSONObject payload) {
        super(payload);
        // The full payload object is kept as is; processPayload receives the whole object at
        // install time.
        this.settings = payload;
    }

    @Override
    public List<SummaryItem> getSummary() {
        return new ArrayList<>();
    }

    @Override
    public void install(DeviceCommand deviceCommand) {
        LogUtil.logDebug("SignagePolicy", "install: ");
        if (MdmUtil.hasWriteStoragePermission() && !ConnectivityUtils.isRestricted(VelvivelApplication.appContext)) {
            HexWallpaperManager.getSignageInstance().processPayload(this.settings);
        }
    }

    @Override
    public void deletePayload() {
        super.deletePayloadData("com.velvivel.mdm.android.digitalsignage", payloadIdentifier);
    }

    @Override
    public void remove() {
        LogUtil.logDebug("SignagePolicy", "removePolicy: ");
        if (!ConnectivityUtils.isRestricted(VelvivelApplication.appContext)) {
            HexWallpaperManager.clearSignageData();

            Context context = VelvivelApplication.appContext;
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, HexAlarmReceiver.class);
            intent.setAction("com.velvivel.mdm.REFRESH_SIGNAGE");
            // AlarmManager.cancel matches a PendingIntent by request code and by an intent with
            // the same component and action. So 545760 and the REFRESH_SIGNAGE action must equal
            // those used when the alarm was set, or the alarm stays.
            PendingIntent pi = PendingIntent.getBroadcast(context,
                    545760, intent, MdmUtil.getPendingIntentFlags());
            if (mgr != null) {
                mgr.cancel(pi);
            }
            // sInstance can be null, in which case removing scheduled signage is skipped.
            if (SignageScheduler.sInstance != null) {
                SignageScheduler.sInstance.removeScheduledSignage();
            }
        }
        deletePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType, payloadIdentifier);
    }
}
