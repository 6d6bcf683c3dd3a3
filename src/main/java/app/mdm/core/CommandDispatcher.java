package app.mdm.core;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaScannerConnection;

import com.google.gson.Gson;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.DownloadService;
import com.velvivel.mdm.ui.RemoteViewRequestActivity;
import com.velvivel.mdm.ui.RingActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.command.ResponseSender;
import app.database.InstalledAppsStore;
import app.devicemanager.AppDataUsage;
import app.download.DownloadTask;
import app.location.LocationErrorHandler;
import app.location.LocationResultHandler;
import app.location.LocationSession;
import app.location.LocationUtil;
import app.devicemanager.AppDownloadManager;
import app.logging.LogUtil;
import app.main.core.util.RingtonePlayer;
import app.mdm.core.gcm.GcmRegistrar;
import app.mdm.core.policy.PayloadRemark;
import app.policy.AppLoggingPolicy;
import app.policy.AppPermissionPolicy;
import app.policy.ApnPolicy;
import app.policy.BlacklistPolicy;
import app.policy.CertificatePolicy;
import app.policy.ConfigFetcher;
import app.policy.GlobalProxyPolicy;
import app.policy.KioskLockDownPolicy;
import app.policy.KioskPolicy;
import app.policy.MandatoryAppsPolicy;
import app.policy.PasscodePolicy;
import app.policy.PayloadPolicy;
import app.policy.RestrictionPolicy;
import app.policy.ScreensaverPolicy;
import app.policy.SettingsPolicy;
import app.policy.SignagePolicy;
import app.policy.VpnPolicy;
import app.policy.WallpaperPolicy;
import app.policy.WifiPolicy;
import app.policy.WorkPasscodePolicy;
import app.util.AfwUtil;
import app.util.AppsDataUsageSyncThread;
import app.util.DataUsageUtil;
import app.util.DeviceInfo;
import app.util.RingtoneScanListener;
import app.util.SystemUpdateUtil;
import location.LocationConfig;
import location.LocationTracker;
import app.util.MdmUtil;
import app.util.PreferenceStore;

/**
 * Runs one server command through the code that handles its RequestType. InstallPolicy and
 * RemovePolicy carry CommandData {"PayloadContent":[payload, ...]}; a payload names its class by
 * PayloadType. A type without a handler here answers Error 1001, as an unlisted type does.
 */
public class CommandDispatcher {

    /** Remark for a payload whose PayloadType this agent has no policy for; it is skipped. */
    public static final int REMARK_UNSUPPORTED_PAYLOAD = 1;

    private static final String TAG = "CommandDispatcher";

    private final Context context;

    public CommandDispatcher(Context context) {
        this.context = context;
    }

    /**
     * Returns false when the handler sends the response itself (wipeAppData, once the data is
     * cleared; LocationInfo, with the location or the error that stopped it); otherwise the caller
     * posts command.buildResponse(). A handler that throws leaves status 2 (Error).
     */
    public boolean dispatch(DeviceCommand command) {
        try {
            switch (String.valueOf(command.getRequestType())) {
                case "InstallPolicy":
                    installPolicy(command);
                    break;
                case "RemovePolicy":
                    removePolicy(command);
                    break;
                case "wipeAppData":
                    // clearAppData posts the response from its listener; when the call itself
                    // throws it only sets status 2, and the caller sends that.
                    AfwUtil.clearAppData(context, command.getCommandData().getString("identifier"), command);
                    return command.status == 2;
                case "LocationInfo":
                    requestLocation(command);
                    return false;
                case "PlayLostModeSound":
                    // RingActivity shows the CommandData's Message, and its stop button unless
                    // allowStopRing is false, while the ringtone plays.
                    RingtonePlayer.getInstance().start(context);
                    context.startActivity(new Intent(context, RingActivity.class)
                            .putExtra("actionPayload", command.getCommandData().toString())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "RemoteControl":
                    // CommandData {session_id, remote_server, portal, isRemoteEnabled}. The request
                    // asks the user's consent, and closes at once while the companion app is
                    // missing; the main screen then offers that app (MainScreenChecks).
                    JSONObject session = command.getCommandData();
                    PreferenceStore.getInstance(context).putBoolean("remoteControlRequested", true);
                    context.startActivity(new Intent(context, RemoteViewRequestActivity.class)
                            .putExtra("session_id", session.optString("session_id"))
                            .putExtra("remote_server", session.optString("remote_server"))
                            .putExtra("portal", session.optString("portal"))
                            .putExtra("isRemoteEnabled", session.optBoolean("isRemoteEnabled"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "InstallApplication":
                    // CommandData {appId, identifier, versionCode}; false when this device cannot
                    // install silently (or has no writable storage).
                    if (!new AppDownloadManager(context).installAppSilent(command.getCommandData(),
                            command.getCommandData().optString("identifier", null))) {
                        command.setStatus(2);
                    }
                    break;
                case "RemoveApplication":
                    MdmUtil.uninstallApplication(context, command.getCommandData());
                    break;
                case "AndroidId":
                    AfwUtil.refreshAndroidId(context);
                    break;
                case "upgradeFirmware":
                    // CommandData {fileId, osPackageMD5, shouldPromptUser}: the package is fetched to
                    // the path SystemUpdateUtil reads, and offered or applied when its MD5 holds.
                    JSONObject firmware = command.getCommandData();
                    PreferenceStore.getInstance(context).putString("osPackageMD5", firmware.optString("osPackageMD5"));
                    PreferenceStore.getInstance(context).putBoolean("shouldPromptUser", firmware.optBoolean("shouldPromptUser"));
                    DownloadTask ota = new DownloadTask(12, DeviceInfo.getDownloadUrl(firmware.optString("fileId")),
                            MdmUtil.getStoragePath("/OtaPackage/", ""), "ota_update.zip");
                    ota.onComplete = () -> {
                        if (SystemUpdateUtil.isOtaMd5Valid()) {
                            SystemUpdateUtil.checkAndApplyUpdate();
                        }
                    };
                    DownloadService.getInstance().enqueue(ota);
                    break;
                case "registerGcm":
                    GcmRegistrar.register(context);
                    break;
                case "ChangeRingtone":
                    // CommandData {fileId, fileName, title}: the downloaded tone is scanned, then set.
                    JSONObject tone = command.getCommandData();
                    DownloadTask ringtone = new DownloadTask(13, DeviceInfo.getDownloadUrl(tone.optString("fileId")),
                            MdmUtil.getStoragePath("/Ringtones/", ""), tone.optString("fileName"));
                    // The scan outlives the service that ran this command, so it binds from the application.
                    ringtone.onComplete = () -> MediaScannerConnection.scanFile(context.getApplicationContext(),
                            new String[]{ringtone.getFilePath()}, null, new RingtoneScanListener(tone.optString("title")));
                    DownloadService.getInstance().enqueue(ringtone);
                    break;
                case "InstalledApplicationList":
                    command.setResponseData(new JSONObject().put("InstalledApplicationList",
                            new InstalledAppsStore().saveInstalledApps()));
                    break;
                case "dataUsageReport":
                    ArrayList<AppDataUsage> usage = DataUsageUtil.readUsage(context);
                    new AppsDataUsageSyncThread(null, usage).run();
                    command.setResponseData(new JSONObject().put("dataUsageReport", new JSONArray(new Gson().toJson(usage))));
                    break;
                case "Unknown":
                    // DeviceCommand has set 1001 or 1002.
                    break;
                default:
                    command.setError(1001);
            }
        } catch (Exception e) {
            LogUtil.logError(TAG, "dispatch: ", e);
            command.setStatus(2);
        }
        return true;
    }

    /**
     * The session's callback posts the location, or the error the tracker reports, as this
     * command's response. Without Play services the tracker's LocationManager path runs, on GPS
     * when it is on, else on the network provider.
     */
    private void requestLocation(DeviceCommand command) {
        LocationConfig.Builder config = new LocationConfig.Builder();
        if (!LocationUtil.isPlayServicesAvailable(context)) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            config.provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        }
        LocationResultHandler results = new LocationResultHandler(new LocationResultHandler.Request(context,
                config.provider, config.priority,
                response -> new ResponseSender().send(new Intent().putExtra("DATA", response.toString()))),
                new LocationResultHandler.Response(command));
        LocationSession.setCurrent(new LocationSession(new LocationErrorHandler(results), results));
        LocationTracker.getInstance(context).requestLocation(new LocationConfig(config));
    }

    /** install then savePayload: the policies compare against the copy stored before them. */
    private void installPolicy(DeviceCommand command) throws Exception {
        VelvivelApplication.setPolicy(command);
        JSONArray payloads = command.getCommandData().getJSONArray("PayloadContent");
        for (int i = 0; i < payloads.length(); i++) {
            JSONObject payload = payloads.getJSONObject(i);
            PayloadPolicy policy = policyFor(payload);
            if (policy == null) {
                command.addRemark(new PayloadRemark(payload.optString("PayloadType"), "Unsupported payload type",
                        REMARK_UNSUPPORTED_PAYLOAD));
                continue;
            }
            policy.install(command);
            policy.savePayload();
        }
    }

    /** Each entry names the payload by PayloadType and PayloadIdentifier; the stored copy is removed. */
    private void removePolicy(DeviceCommand command) throws Exception {
        JSONArray payloads = command.getCommandData().getJSONArray("PayloadContent");
        for (int i = 0; i < payloads.length(); i++) {
            JSONObject payload = payloads.getJSONObject(i);
            JSONObject stored = new ConfigFetcher().fetchPolicy(payload.optString("PayloadIdentifier"),
                    payload.optString("PayloadType"));
            PayloadPolicy policy = policyFor(stored != null ? stored : payload);
            if (policy == null) {
                command.addRemark(new PayloadRemark(payload.optString("PayloadType"), "Unsupported payload type",
                        REMARK_UNSUPPORTED_PAYLOAD));
                continue;
            }
            policy.remove();
        }
    }

    /** The policy class for the payload's PayloadType, or null for a type this build has none for. */
    private static PayloadPolicy policyFor(JSONObject payload) {
        switch (payload.optString("PayloadType")) {
            case "com.velvivel.android.restriction":
                return new RestrictionPolicy(payload);
            case "com.velvivel.android.kiosk":
                return new KioskPolicy(payload);
            case "com.velvivel.android.wallpaper":
                return new WallpaperPolicy(payload);
            case "com.apple.mobiledevice.passwordpolicy":
                return new PasscodePolicy(payload);
            case "com.apple.mobiledevice.workpasswordpolicy":
                return new WorkPasscodePolicy(payload);
            case "com.velvivel.android.lockdown":
                return new KioskLockDownPolicy(payload);
            case "com.velvivel.android.apn":
                return new ApnPolicy(payload);
            case "com.velvivel.android.applogsettings":
                return new AppLoggingPolicy(payload);
            case "com.velvivel.mdm.app.permission":
                return new AppPermissionPolicy(payload);
            case "com.velvivel.mdm.blacklist":
                return new BlacklistPolicy(payload);
            case "com.velvivel.android.certificate":
                return new CertificatePolicy(payload);
            case "com.velvivel.android.globalproxy":
                return new GlobalProxyPolicy(payload);
            case "com.velvivel.mdm.android.mandatoryapps":
                return new MandatoryAppsPolicy(payload);
            case "com.velvivel.mdm.android.kioskscreensaver":
                return new ScreensaverPolicy(payload);
            case "com.velvivel.mdm.android.digitalsignage":
                return new SignagePolicy(payload);
            case "com.velvivel.android.settings":
                return new SettingsPolicy(payload);
            case "com.velvivel.android.vpn":
                return new VpnPolicy(payload);
            case "com.velvivel.android.wifi":
                return new WifiPolicy(payload);
            default:
                return null;
        }
    }
}
