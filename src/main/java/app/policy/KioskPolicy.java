/*
 * Turns a kiosk policy payload into typed settings and pushes them into the device's stores. The
 * constructor reads each key once through the inherited optString, optInt, optBoolean and
 * optJsonArray helpers. It then applies a few overrides (power button, touch, theme color,
 * download path) and prepares quoted package names and a copy of the payload. install stages the
 * settings between beginEdit and apply on PreferenceStore, then writes the webfilter rows and the
 * trimmed browserSettings payload, sends broadcasts and adjusts the launcher layout, floating icon
 * and device-owner settings. remove undoes this with its own edit and also clears the icon cache
 * and thumbnail folder, while getSummary only counts entries of kioskMainApps.
 */
package app.policy;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.velvivel.mdm.HexContentProvider;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.LauncherActivity;

import core.platform.common.util.DeviceCapabilities;
import app.mdm.core.DeviceCommand;
import app.database.DatabaseHelper;
import app.util.MdmUtil;
import app.util.DeviceUtils;
import app.util.LauncherLayoutManager;
import app.util.PreferenceStore;
import app.util.DevicePolicyController;
import app.util.IconCache;
import app.logging.LogUtil;
import app.devicemanager.AppInstallHelper;
import app.model.SummaryItem;
import app.vendor.BrowsingDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kiosk policy built from a JSON payload. The constructor reads every setting once, with a default
 * for each missing key. install writes them to PreferenceStore, the webfilter table and
 * browserSettings, then broadcasts the change. remove undoes this.
 */
public class KioskPolicy extends BasePasscodePolicy {

    private static final String TAG = "KioskPolicy";
    /**
     * Each array is written to storage as its toString() text. kioskMainApps is the only one read
     * with a null default, so install and getSummary both check it for null before use.
     */
    public JSONArray kioskMainApps, whiteListUrls, blackListUrls, kioskWebApps, scheduleClearTime, scheduleClearDays, scheduleClearTypes, lockTaskFeatures;
    public boolean hiddenWifi, disableSilentInstall, disableRootCheck, showWifiPage, refreshAfterScreensaver, enableSingleAppRebootExit, refreshWebApp, allowFileUpload, allowCameraUpload;
    /**
     * Boxed Booleans, each assigned from optBoolean in the constructor and handed to putBoolean in
     * install. Their defaults differ: enforceAppUpdate defaults to true, while the other two
     * default to false.
     */
    public Boolean enableBrowser, enforceAppUpdate, enforceAppDowngrade;
    public boolean showCatalog, showAboutApp, aboutInMenu, showPasswordPrompt, allowKioskExit, showMessage, tapAndSwipeEnabled;
    /**
     * Launcher grid sizes. Portrait defaults are 6 rows by 4 columns and landscape defaults are 4
     * rows by 6 columns, each with one page. install stores the landscape values under keys with a
     * "landscape" prefix, and remove deletes all of them.
     */
    public int appLaunchTime, singleAppRebootLaunchTime, iconSizeLandscape, pageCount, landscapePageCount, rowCount, landscapeRowCount, columnCount, landscapeColumnCount, launcherOrientation;
    public boolean kioskExitAllowed;
    public boolean shouldScheduleClearBrowser;
    public boolean scheduleClearDownloads;
    /**
     * Filled only in the constructor, from the kioskApps key. When that key is missing the list
     * stays empty, and install then stores the text "[]".
     */
    public ArrayList<String> kioskApps;
    /**
     * Copy of the whole payload made in the constructor. install removes six list keys from it and
     * stores the rest as the single browserSettings row.
     */
    public JSONObject policyJson;
    /**
     * backgroundImageUrl defaults to null rather than an empty string, and install stores it
     * unchanged under wallPaper.
     */
    public String kioskPassword, backgroundImageUrl;
    /**
     * Defaults when the keys are missing: browserType 2, wifiPageTimeout 10, ring and music volume
     * 75, pwdPageCloseInterval 10 and webAppRefreshInterval 5. None of these values is
     * range-checked in this class.
     */
    public int browserType, wifiPageTimeout, ringVolumeLevel, musicVolumeLevel, pwdPageCloseInterval, webAppRefreshInterval;
    public boolean enableLocationCheckIn, allowBrightness, allowTorch, disableVolume, enableMobileData, enableNetworkType, showBlockedPackage, allowPowerOff, allowHotSpot, configureHotSpot, kioskAirplaneMode;
    public boolean webViewFullScreen, swipeRefresh, enablePermissionPage, enableKioskSyncDevice, enableRecentButton, clearActivityApps, disableCrashReport;
    public String browserPackageName, kioskDefaultApp, appTextColor, appTextSize, peripheralSettingsIcon, customAgentString;
    public int timeOutDelay, peripheralSettingsGravity, screenOrientation, webAgentType;
    public boolean showForward, showHome, showRefresh, reloadOnIdleTimeout, showPrint, showClearSession, redirectBlockedUrl, autoPlayVideo, showWebViewTitle, allowWebViewZoom, enableDebugging, showToolbar;
    public boolean reloadFromHome, reloadOnNetConnect, clearCacheOnReload, enableOverViewMode, enableWideViewport, enableGeoLocation, ignoreSslError, allowJavascript, disablePowerButton, autoOpenDownloads, shouldPromptExit;
    public boolean showBack, clearWebStorageOnReload, clearHistoryOnReload, clearCookieOnReload, clearFormOnReload, hideSystemBars, enableSaveFormData, showBluetooth, showWifiList, allowWifiDisable;
    public boolean enableStatusBar, tripleTapMenu, configureDtExit, blockDownloads, kioskExitAutoLaunch, disableTouch, floatingSettingsEnabled, enforceMandatoryAppInstallation, gotoKioskOnIdle;
    /**
     * Kept in milliseconds and computed in long arithmetic from a value given in seconds.
     */
    public long exitToKioskTimeout;
    public boolean keepScreenOn;
    public boolean disableSoftKey, disableTextSelection, disableBackButton, enableLockTaskMode, lockTaskIgnoreRebootLockScreen, enableCustomLauncher, launcherPaginationEnabled, browserResumeOnPause;
    public JSONObject titleBarDetails;
    public int cacheMode, titleType, iconSize, mandatoryAppsDialogInterval, tapCount, peripheralTapCount;
    /**
     * Taken from the application's static context in the constructor, so install and remove need
     * no Context argument.
     */
    public Context mContext;
    /**
     * When downloadPath is not null, it always ends with a slash after the constructor runs.
     */
    public String webViewTitle, downloadPath;
    /**
     * Never empty after the constructor runs, because an empty or missing value is replaced with a
     * fixed color.
     */
    public String themeColor;


    /**
     * Runs the base constructor on the same payload, then reads settings in a fixed order. The
     * order matters only where a later step overrides an earlier one: disablePowerButton forces
     * allowPowerOff off, and disableTouch clears six options that were read before it.
     */
    public KioskPolicy(JSONObject data) {
        super(data);
        kioskApps = new ArrayList<>();
        // These two arrays get placeholders here but are reassigned just below, and kioskMainApps
        // can become null again at that point.
        kioskWebApps = new JSONArray();
        kioskMainApps = new JSONArray();
        mContext = VelvivelApplication.appContext;

        // The key is read exactly as spelled, kisok_pw. A missing key gives an empty password.
        kioskPassword = optString(data, "kisok_pw", "");
        // Held in a local variable until the end of the constructor, where each entry is quoted
        // into kioskApps.
        JSONArray kioskAppArray = optJsonArray(data, "kioskApps", null);
        kioskExitAllowed = optBoolean(data, "KioskExitAllow", false);
        kioskWebApps = optJsonArray(data, "kioskWebApps", new JSONArray());
        kioskMainApps = optJsonArray(data, "kioskMainApps", null);
        browserType = optInt(data, "browserType", 2);
        browserPackageName = optString(data, "browserPackageName", "");
        // Default 5, which is also the value remove writes back for kioskFloatingSettingsGravity.
        peripheralSettingsGravity = optInt(data, "peripheralSettingsGravity", 5);
        peripheralSettingsIcon = optString(data,"peripheralSettingsIcon","");
        allowWifiDisable = optBoolean(data, "KioskWifiAllow", false);
        showWifiList = optBoolean(data, "KioskWifiList", false);
        wifiPageTimeout = optInt(data, "WifiPageTimeout", 10);
        showWifiPage = optBoolean(data, "ShowWifiSettingsPage", false);
        backgroundImageUrl = optString(data, "BackgroundImageURL", null);
        kioskDefaultApp = optString(data, "KioskDefaultApp", "");
        enableBrowser = optBoolean(data, "EnableBrowser", false);
        enforceAppUpdate = optBoolean(data, "enforceAppUpdate", true);
        enforceAppDowngrade = optBoolean(data, "enforceAppDowngrade", false);
        appLaunchTime = optInt(data, "appLaunchTime", 30);
        refreshAfterScreensaver = optBoolean(data, "refreshAfterScreensaver", false);
        enableSingleAppRebootExit = optBoolean(data, "enableSingleAppRebootExit", false);
        singleAppRebootLaunchTime = optInt(data, "singleAppRebootLaunchTime", 20);
        showBluetooth = optBoolean(data, "kioskShowBluetooth", false);
        enableLocationCheckIn = optBoolean(data, "enableLocationCheckIn", false);
        allowBrightness = optBoolean(data, "showBrightness", false);
        optInt(data, "brightnessLevel", -1);
        keepScreenOn = optBoolean(data, "keepScreenOn", false);
        disablePowerButton = optBoolean(data, "disablePowerButton", false);
        allowTorch = optBoolean(data, "showTorch", false);
        disableVolume = optBoolean(data, "disableVolume", false);
        ringVolumeLevel = optInt(data, "volumeRingLevel", 75);
        musicVolumeLevel = optInt(data, "volumeMusicLevel", 75);
        hideSystemBars = optBoolean(data, "hideSystemBars", false);
        kioskExitAutoLaunch = optBoolean(data, "kioskExitAutoLaunch", false);
        showCatalog = optBoolean(data, "showCatalog", false);
        showAboutApp = optBoolean(data, "showAboutApp", false);
        aboutInMenu = optBoolean(data, "aboutInMenu", false);
        showPasswordPrompt = optBoolean(data, "showPasswordprompt", false);
        pwdPageCloseInterval = optInt(data, "pwdPageCloseInterval", 10);
        hiddenWifi = optBoolean(data, "hiddenWifi", false);
        disableSilentInstall = optBoolean(data, "disableSilentInstall", false);
        disableRootCheck = optBoolean(data, "disableRootCheck", false);
        enableMobileData = optBoolean(data, "enableMobileData", false);
        enableNetworkType = optBoolean(data, "enableNetworkType", false);
        showBlockedPackage = optBoolean(data, "showBlockedPackage", true);
        allowPowerOff = optBoolean(data, "allowPowerOff", true);
        allowHotSpot = optBoolean(data, "allowHotSpot", false);
        configureHotSpot = optBoolean(data, "configureHotSpot", false);
        kioskAirplaneMode = optBoolean(data, "kioskAirplaneMode", false);
        webViewFullScreen = optBoolean(data, "webViewFullScreen", true);
        swipeRefresh = optBoolean(data, "swipeRefresh", true);
        enablePermissionPage = optBoolean(data, "enablePermissionPage", false);
        enableKioskSyncDevice = optBoolean(data, "enableKioskSyncDevice", false);
        enableRecentButton = optBoolean(data, "enableRecentButton", false);
        disableCrashReport = optBoolean(data, "disableCrashReport", false);
        clearActivityApps = optBoolean(data, "clearActivityApps", false);
        refreshWebApp = optBoolean(data, "refreshWebApp", false);
        webAppRefreshInterval = optInt(data, "webAppRefreshInterval", 5);
        disableTouch = optBoolean(data, "disableTouch", false);
        configureDtExit = optBoolean(data, "configureDtExit", false);

        // A disabled power button overrides the payload's allowPowerOff. For example,
        // disablePowerButton true with allowPowerOff true stores allowPowerOff as false.
        if(disablePowerButton){
            allowPowerOff = false;
        }

        /**
         * Default Browser Policy keys
         */
        showToolbar = optBoolean(data, "showToolbar", false);
        showBack = optBoolean(data, "showBack", false);
        showForward = optBoolean(data, "showForward", false);
        showHome = optBoolean(data, "showHome", false);
        showPrint = optBoolean(data, "showPrint", false);
        showClearSession = optBoolean(data, "showClearSession", false);
        showRefresh = optBoolean(data, "showRefresh", false);
        reloadOnIdleTimeout = optBoolean(data, "reloadOnIdleTimeout", false);
        reloadFromHome = optBoolean(data, "reloadFromHome", false);
        // The payload gives seconds and the field holds milliseconds, so the default of 300
        // becomes 300000.
        timeOutDelay = optInt(data, "timeOutDelay", 300) * 1000;
        optBoolean(data, "reloadOnScreenON", false);
        reloadOnNetConnect = optBoolean(data, "reloadOnNetConnect", false);
        clearCacheOnReload = optBoolean(data, "clearCacheOnReload", false);
        clearWebStorageOnReload = optBoolean(data, "clearWebStorageOnReload", false);
        clearHistoryOnReload = optBoolean(data, "clearHistoryOnReload", false);
        clearCookieOnReload = optBoolean(data, "clearCookieOnReload", false);
        optBoolean(data, "clearDownloadedFiles", false);
        clearFormOnReload = optBoolean(data, "clearFormOnReload", false);

        screenOrientation = optInt(data, "screenOrientation", -1);
        allowWebViewZoom = optBoolean(data, "allowWebViewZoom", true);
        enableOverViewMode = optBoolean(data, "enableOverViewMode", false);
        enableWideViewport = optBoolean(data, "enableWideViewport", true);
        webAgentType = optInt(data, "webAgentType", 0);
        customAgentString = optString(data, "customAgentString", "");
        allowJavascript = optBoolean(data, "allowJavascript", true);
        enableSaveFormData = optBoolean(data, "enableSaveFormData", false);
        // Default -1. install compares this value with the stored one to decide whether
        // browsing-history settings changed.
        cacheMode = optInt(data, "cacheMode", -1);

        showWebViewTitle = optBoolean(data, "showWebViewTitle", false);
        titleType = optInt(data, "titleType", 0);
        webViewTitle = optString(data, "webViewTitle", "");

        autoPlayVideo = optBoolean(data, "autoPlayVideo", false);
        redirectBlockedUrl = optBoolean(data, "redirectBlockedUrl", false);

        themeColor = optString(data, "themeColor", "");
        // A missing key and an explicit empty string both end up as #1abc9b.
        if (themeColor.equals("")) themeColor = "#1abc9b";
        allowFileUpload = optBoolean(data, "allowFileUpload", false);
        allowCameraUpload = optBoolean(data, "allowCameraUpload", false);
        enableDebugging = optBoolean(data, "enableDebugging", false);
        disableSoftKey = optBoolean(data, "disableSoftKey", false);
        disableTextSelection = optBoolean(data, "disableTextSelection", false);
        disableBackButton = optBoolean(data, "disableBackButton", false);
        enableGeoLocation = optBoolean(data, "enableGeoLocation", false);
        optBoolean(data, "allowProxySettings", false);
        ignoreSslError = optBoolean(data, "ignoreSslError", false);
        optBoolean(data, "enableWebrtc", false);
        blockDownloads = optBoolean(data, "blockDownloads", false);
        autoOpenDownloads = optBoolean(data, "autoOpenDownloads", true);
        shouldPromptExit = optBoolean(data, "shouldPromptExit", false);

        enableLockTaskMode = optBoolean(data, "enableLockTaskMode", false);
        lockTaskIgnoreRebootLockScreen = optBoolean(data, "lockTaskIgnoreRebootLockScreen", false);
        lockTaskFeatures = optJsonArray(data, "lockTaskFeatures", new JSONArray());

        // The key is read exactly as spelled, enableCutomLauncher.
        enableCustomLauncher = optBoolean(data, "enableCutomLauncher", false);
        iconSize = optInt(data, "iconSize", 48);
        appTextSize = optString(data,"appTextSize","small");
        appTextColor = optString(data, "appTextColor", "#FFFFFF");

        iconSizeLandscape = optInt(data, "iconSizeLandscape", 48);
        // Read with org.json's own optBoolean instead of the inherited helper, which gives false
        // for a missing key.
        browserResumeOnPause = data.optBoolean("browserResumeOnPause", false);

        launcherPaginationEnabled = optBoolean(data, "launcherPaginationEnabled", false);
        pageCount = optInt(data, "pageCount", 1);
        landscapePageCount = optInt(data, "landscapePageCount", 1);
        rowCount = optInt(data, "rowCount", 6);
        landscapeRowCount = optInt(data, "landscapeRowCount", 4);
        columnCount = optInt(data, "columnCount", 4);
        landscapeColumnCount = optInt(data, "landscapeColumnCount", 6);
        launcherOrientation = optInt(data, "launcherOrientation", 2);
        // titleBarDetails falls back to an empty object when the key is missing or not an object,
        // so its toString() in install has an object to work on.
        JSONObject titleBarObject = new JSONObject();

        try {
            // getJSONObject throws when the key is missing or is not an object, and the catch then
            // leaves the empty object in place.
            titleBarObject = data.getJSONObject("titleBarDetails");
        } catch (Exception ignore) {

        }
        titleBarDetails = titleBarObject;

        floatingSettingsEnabled = optBoolean(data, "floatingSettingsEnabled", false);
        enforceMandatoryAppInstallation = optBoolean(data, "enforceMandatoryAppInstallation", false);
        mandatoryAppsDialogInterval = optInt(data, "mandatoryAppsDialogInterval", 0);
        showMessage = optBoolean(data, "showMessage", false);
        enableStatusBar = optBoolean(data, "enableStatusBar", false);
        tripleTapMenu = optBoolean(data, "tripleTapMenu", false);
        allowKioskExit = optBoolean(data, "allowKioskExit", true);
        gotoKioskOnIdle = data.optBoolean("gotoKioskOnIdle", false);
        // Multiplying by 1000L makes the product a long. For example, 3000000 seconds becomes
        // 3000000000 milliseconds, a value beyond the int range.
        exitToKioskTimeout = (optInt(data, "exitToKioskTimeout", 0)) * 1000L;

        // This runs after every one of these fields has been read, so disableTouch wins over
        // whatever the payload sets. As a result, a touch-disabled kiosk also always disables the
        // status bar in install.
        if (disableTouch) {
            floatingSettingsEnabled = false;
            enforceMandatoryAppInstallation = false;
            mandatoryAppsDialogInterval = 0;
            showMessage = false;
            enableStatusBar = false;
            tripleTapMenu = false;
        }

        downloadPath = optString(data, "downloadPath", null);
        // For example, "/sdcard/dl" becomes "/sdcard/dl/", while "/sdcard/dl/" stays unchanged.
        if (downloadPath != null && !downloadPath.endsWith("/")) {
            downloadPath += "/";
        }

        // These scheduled-clear settings are read with org.json's own opt methods, so a missing
        // key gives false.
        shouldScheduleClearBrowser = data.optBoolean("shouldScheduleClearBrowser", false);
        scheduleClearTime = optJsonArray(data, "scheduleClearTime", new JSONArray());
        scheduleClearDays = optJsonArray(data, "scheduleClearDays", new JSONArray());
        scheduleClearTypes = optJsonArray(data, "scheduleClearTypes", new JSONArray());
        scheduleClearDownloads = data.optBoolean("scheduleClearDownloads", false);
        tapAndSwipeEnabled = data.optBoolean("tapAndSwipeEnabled", false);
        // Read with org.json's optInt directly, defaulting to 3, while tapCount on the next line
        // uses the inherited helper with a default of 10.
        peripheralTapCount = data.optInt("peripheralTapCount", 3);
        tapCount = optInt(data, "tapCount", 10);
        // If KioskWebUrls is missing or not an object, both lists become empty arrays, so the
        // toString() calls in install have arrays to work on.
        try {
            // getJSONObject throws here when KioskWebUrls is missing or is not an object, which
            // sends control to the catch below.
            JSONObject kioskWebUrls = data.getJSONObject("KioskWebUrls");
            whiteListUrls = optJsonArray(kioskWebUrls, "WHITELIST", new JSONArray());
            blackListUrls = optJsonArray(kioskWebUrls, "BLACKLIST", new JSONArray());
        } catch (Exception e) {
            whiteListUrls = new JSONArray();
            blackListUrls = new JSONArray();
        }

        // policyJson is parsed from the text of data, so it is a separate object and the keys
        // install removes stay in data. Each package is wrapped in single quotes: "com.a" becomes
        // "'com.a'", and the stored list reads ['com.a', 'com.b']. If one entry throws, the
        // entries before it are kept and the rest are skipped.
        try {
            // The copy is made before the loop, so a failure while quoting packages still leaves
            // policyJson set.
            policyJson = new JSONObject(data.toString());
            if (kioskAppArray != null) {
                for (int x = 0; x < kioskAppArray.length(); x++) {
                    String str = "'" + kioskAppArray.getString(x) + "'";
                    kioskApps.add(str);
                }
            }
        } catch (Exception e) {
            LogUtil.logDebug(TAG, "adding kiosk apps", e);
        }
    }

    /**
     * Counts entries of kioskMainApps. An entry whose showIcon is true (the default) is a kiosk
     * app. A hidden entry whose type is not 2 is a background app, and a hidden entry of type 2 is
     * counted in neither. For example, [{}, {showIcon:false,type:1}, {showIcon:false,type:2}]
     * gives 1 kiosk app and 1 background app.
     */
    @Override
    public List<SummaryItem> getSummary() {
        List<SummaryItem> summaryList = new ArrayList<>();
        int noOfKioskApps = 0;
        int noOfBackGroundApps = 0;
        // Checking for null in the loop condition means a missing kioskMainApps yields counts of 0
        // and 0.
        for (int i = 0; kioskMainApps != null && i < kioskMainApps.length(); i++) {
            try {
                boolean showIcon = MdmUtil.getJsonBoolean(kioskMainApps.getJSONObject(i), "showIcon", true);
                int appType = MdmUtil.getJsonInt(kioskMainApps.getJSONObject(i), "type", 0);
                if (showIcon) {
                    noOfKioskApps++;
                } else if (appType != 2) {
                    noOfBackGroundApps++;
                }
            } catch (JSONException ignore) {
            }
        }
        summaryList.add(new SummaryItem("Kiosk apps", String.valueOf(noOfKioskApps)));
        summaryList.add(new SummaryItem("Background apps", String.valueOf(noOfBackGroundApps)));
        // The screensaver and signage rows are added only when those apps are installed, and their
        // value text is empty.
        if (MdmUtil.isKioskScreensaverInstalled()) {
            summaryList.add(new SummaryItem("Screensaver configured", ""));
        }
        if (MdmUtil.isDigitalSignageInstalled()) {
            summaryList.add(new SummaryItem("Digital signage configured", ""));
        }
        return summaryList;
    }

    /**
     * Expects an instance built by the constructor, so that every list field and policyJson is
     * set. All preferences are staged first and committed with apply. Only after that are the
     * webfilter rows written, the browserSettings payload stored and the broadcasts sent.
     */
    @Override
    public void install(DeviceCommand command) {
        LogUtil.logDebug(TAG, "install: ");
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        // Paired with the apply() call further down, and every put and get between them belongs to
        // this edit.
        preferenceStore.beginEdit();

        // This value comes from KioskExitAllow and defaults to false. allowKioskExit, stored
        // further down, is a separate key with a default of true.
        preferenceStore.putBoolean("KioskExit", kioskExitAllowed);
        // Set to true on every install, and remove does not reset it.
        preferenceStore.putBoolean("hasKioskPolicyChange", true);
        preferenceStore.putBoolean("hasKioskPolicy", true);
        preferenceStore.putString("kioskPassword", kioskPassword);
        preferenceStore.putString("kioskApps", kioskApps.toString());
        preferenceStore.putString("kioskWebApps", kioskWebApps.toString());
        preferenceStore.putInt("browserType", browserType);
        preferenceStore.putString("browserPackageName", browserPackageName);
        preferenceStore.putBoolean("showWifiList", showWifiList);
        preferenceStore.putBoolean("allowDisableWifi", allowWifiDisable);
        preferenceStore.putInt("wifiPageTimeout", wifiPageTimeout);
        preferenceStore.putBoolean("showWifiPage", showWifiPage);
        preferenceStore.putBoolean("enableBrowser", enableBrowser);
        preferenceStore.putString("whiteListUrl", whiteListUrls.toString());
        preferenceStore.putString("blackListUrl", blackListUrls.toString());
        preferenceStore.putString("kioskDefaultApp", kioskDefaultApp);
        // Stored as null when the payload has no BackgroundImageURL.
        preferenceStore.putString("wallPaper", backgroundImageUrl);
        preferenceStore.putBoolean("enforceAppUpdate", enforceAppUpdate);
        preferenceStore.putBoolean("enforceAppDowngrade", enforceAppDowngrade);
        preferenceStore.putInt("kioskDefaultAppLaunchTime", appLaunchTime);
        preferenceStore.putBoolean("refreshOnScreensaverStop", refreshAfterScreensaver);
        preferenceStore.putBoolean("enableSingleAppRebootExit", enableSingleAppRebootExit);
        preferenceStore.putInt("singleAppRebootLaunchTime", singleAppRebootLaunchTime);
        preferenceStore.putBoolean("showBluetooth", showBluetooth);
        preferenceStore.putBoolean("KioskEnableLocationCheckIn", enableLocationCheckIn);
        preferenceStore.putBoolean("allowBrightness", allowBrightness);
        preferenceStore.putBoolean("allowTorch", allowTorch);
        preferenceStore.putBoolean("disableVolume", disableVolume);
        preferenceStore.putInt("ringVolume", ringVolumeLevel);
        preferenceStore.putInt("musicVolume", musicVolumeLevel);
        preferenceStore.putBoolean("preventFromSleep", keepScreenOn);
        preferenceStore.putBoolean("disablePowerButton", disablePowerButton);
        preferenceStore.putBoolean("hideSystemBars", hideSystemBars);
        // Stored under a different key name, and always false for a touch-disabled policy because
        // the constructor cleared showMessage.
        preferenceStore.putBoolean("allowInstantMessage", showMessage);
        preferenceStore.putBoolean("kioskStatusbarExit", kioskExitAutoLaunch);
        preferenceStore.putBoolean("showAboutApp", showAboutApp);
        preferenceStore.putBoolean("showCatalog", showCatalog);
        preferenceStore.putBoolean("aboutInSettings", aboutInMenu);
        preferenceStore.putBoolean("tripleTapMenu", tripleTapMenu);
        preferenceStore.putBoolean("kioskShowPasswordPrompt", showPasswordPrompt);
        preferenceStore.putInt("pwdPageCloseInterval", pwdPageCloseInterval);
        preferenceStore.putBoolean("addWifi", hiddenWifi);
        preferenceStore.putBoolean("disableSilentInstall", disableSilentInstall);
        preferenceStore.putBoolean("disableRootCheck", disableRootCheck);
        preferenceStore.putBoolean("enableMobileData", enableMobileData);
        preferenceStore.putBoolean("enableNetworkType", enableNetworkType);
        // Always false when disableTouch is set, which later also disables the status bar in the
        // device-owner branch.
        preferenceStore.putBoolean("enableStatusBar", enableStatusBar);
        preferenceStore.putBoolean("showBlockedPackage", showBlockedPackage);
        preferenceStore.putBoolean("allowPowerOff", allowPowerOff);
        preferenceStore.putBoolean("enableHotspot", allowHotSpot);
        preferenceStore.putBoolean("configureHotspot", configureHotSpot);
        preferenceStore.putBoolean("kioskAirplaneMode", kioskAirplaneMode);
        preferenceStore.putBoolean("enableWebViewFullScreen", webViewFullScreen);
        preferenceStore.putBoolean("enablePermissionPage", enablePermissionPage);
        preferenceStore.putBoolean("enableKioskSyncDevice", enableKioskSyncDevice);
        preferenceStore.putBoolean("enableRecentButton", enableRecentButton);
        preferenceStore.putBoolean("kioskclearactivityapp", clearActivityApps);
        preferenceStore.putBoolean("disableCrashReport", disableCrashReport);
        preferenceStore.putBoolean("refreshWebApp", refreshWebApp);
        preferenceStore.putInt("webAppRefreshInterval", webAppRefreshInterval);
        preferenceStore.putBoolean("webFileUploadEnabled", allowFileUpload);
        preferenceStore.putBoolean("webCameraUploadEnabled", allowCameraUpload);
        preferenceStore.putBoolean("webPrintEnabled", showPrint);
        preferenceStore.putBoolean("enableLockTaskMode", enableLockTaskMode);
        preferenceStore.putBoolean("lockTaskIgnoreRebootLockScreen", lockTaskIgnoreRebootLockScreen);
        preferenceStore.putString("lockTaskFeatures", lockTaskFeatures.toString());
        preferenceStore.putBoolean("isCustomLAuncherEnabled", enableCustomLauncher);
        preferenceStore.putInt("appIconSize", iconSize);
        preferenceStore.putInt("appIconSizeLandscape", iconSizeLandscape);
        preferenceStore.putBoolean("isInstallMandatoryApps", enforceMandatoryAppInstallation);
        preferenceStore.putInt("mandatoryAppsDialogInterval", mandatoryAppsDialogInterval);
        preferenceStore.putString("fontColor", appTextColor);
        preferenceStore.putString("fontSize", appTextSize);
        preferenceStore.putInt("kioskFloatingSettingsGravity", peripheralSettingsGravity);
        preferenceStore.putBoolean("tapAndSwipePeripheralSettings",tapAndSwipeEnabled);
        preferenceStore.putInt("peripheralTapCount",peripheralTapCount);
        preferenceStore.putString("kioskSettingsAppIcon",peripheralSettingsIcon);

        preferenceStore.putBoolean("allowKioskExit", allowKioskExit);
        preferenceStore.putBoolean("browserResumeOnPause", browserResumeOnPause);
        preferenceStore.putString("launcherTittleBarDetails", titleBarDetails.toString());
        preferenceStore.putBoolean("disableTouch", disableTouch);
        preferenceStore.putBoolean("configureDtExit", configureDtExit);
        preferenceStore.putInt("tapCount", tapCount);

        preferenceStore.putBoolean("shouldScheduleClearBrowser", shouldScheduleClearBrowser);
        preferenceStore.putString("scheduleClearTime", scheduleClearTime.toString());
        preferenceStore.putString("scheduleClearDays", scheduleClearDays.toString());
        preferenceStore.putString("scheduleClearTypes", scheduleClearTypes.toString());
        preferenceStore.putBoolean("scheduleClearDownloads", scheduleClearDownloads);
        preferenceStore.putBoolean("isLauncherPaginationEnabled", launcherPaginationEnabled);
        preferenceStore.putInt("kioskPageCount", pageCount);
        preferenceStore.putInt("landscapekioskPageCount", landscapePageCount);
        preferenceStore.putInt("rowCount", rowCount);
        preferenceStore.putInt("landscaperowCount", landscapeRowCount);
        preferenceStore.putInt("columnCount", columnCount);
        preferenceStore.putInt("landscapecolumnCount", landscapeColumnCount);
        preferenceStore.putInt("launcherOrientation", launcherOrientation);

        // When kioskMainApps is null, the previously stored kioskMainApps value is left as it was
        // instead of being cleared.
        if (kioskMainApps != null) {
            preferenceStore.putString("kioskMainApps", kioskMainApps.toString());
        }

        // Browsing data is cleared only when the platform capability check passes, the kiosk
        // browser is enabled and the kiosk is currently active.
        if (DeviceCapabilities.isKnoxSupported() && DeviceUtils.isKioskBrowserEnabled(mContext)
                && DeviceUtils.getInstance().isKioskActive(mContext)) {
            BrowsingDataManager.getInstance().clearBrowsingData();
        }

        // Reads the stored values before they are overwritten just below, so these two steps must
        // stay in this order. The flag is true when any of the four clear flags or cacheMode
        // differs. For example, a stored cacheMode of -1 and a new value of 1 gives true, while a
        // first install with all defaults (false and -1) gives false.
        preferenceStore.putBoolean("hasPolicyChangeInBrowsingHistory", !(preferenceStore.getBoolean("clearCacheOnReload", false) == clearCacheOnReload
            && preferenceStore.getBoolean("clearWebStorageOnReload", false) == clearWebStorageOnReload
            && preferenceStore.getBoolean("clearHistoryOnReload", false) == clearHistoryOnReload
            && preferenceStore.getBoolean("clearCookieOnReload", false) == clearCookieOnReload
            && preferenceStore.getInt("cacheMode", -1) == cacheMode));

        preferenceStore.putBoolean("clearCacheOnReload", clearCacheOnReload);
        preferenceStore.putBoolean("clearWebStorageOnReload", clearWebStorageOnReload);
        preferenceStore.putBoolean("clearHistoryOnReload", clearHistoryOnReload);
        preferenceStore.putBoolean("clearCookieOnReload", clearCookieOnReload);
        preferenceStore.putInt("cacheMode", cacheMode);

        preferenceStore.apply();
        // Empties the shared install queue before the launcher layout is rebuilt.
        AppInstallHelper.installQueue.clear();
        // Rebuilds the layout from kioskMainApps when a launcher folder exists and clears it
        // otherwise, so a null kioskMainApps is passed through only in the folder case.
        boolean isFolderPresent = LauncherLayoutManager.isFolderPresent(mContext);
        if (isFolderPresent) {
            LauncherLayoutManager.getInstance().updateLauncherLayout(mContext, kioskMainApps);
        } else {
            LauncherLayoutManager.getInstance().clearLauncherLayout(mContext);
        }
        // Writes one webfilter row per key, so each later install replaces the earlier row for the
        // same key.
        saveWebFilter("web_apps", kioskWebApps.toString());
        saveWebFilter("whitelist_url", whiteListUrls.toString());
        saveWebFilter("blacklist_url", blackListUrls.toString());
        // These keys are stored elsewhere: the package and web lists go to preferences or the
        // webfilter table, the image goes to wallPaper and the lock task features go to
        // preferences. Dropping them keeps the browserSettings payload to the remaining settings.
        policyJson.remove("kioskApps");
        policyJson.remove("kioskWebApps");
        policyJson.remove("kioskMainApps");
        policyJson.remove("BackgroundImageURL");
        policyJson.remove("KioskWebUrls");
        policyJson.remove("lockTaskFeatures");
        ContentValues insertValue = new ContentValues();
        insertValue.put("payload", policyJson.toString());
        // No selection is given, so this insert-or-update is not narrowed by any key.
        new HexContentProvider().insertOrUpdate(mContext, insertValue, "browserSettings", null, null);
        Intent intent = new Intent();
        intent.setAction("com.velvivel.mdm.WEB_FILTER_UPDATED");
        // Android's FLAG_INCLUDE_STOPPED_PACKAGES also lets the broadcast reach apps that are in
        // the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        mContext.sendBroadcast(intent);
        DeviceUtils.updateSettingsApp();
        // Volume levels are applied only when volume is disabled. Otherwise the stored ring and
        // music levels are written but not applied here.
        if(disableVolume)
        DeviceUtils.applyVolumeLevels(mContext);
        // Passes the current kiosk-active state together with the fixed code 3001.
        DeviceUtils.refreshKioskState(mContext, DeviceUtils.getInstance().isKioskActive(mContext), 3001);
        // Receivers get the final floatingSettingsEnabled value, which is already false for a
        // touch-disabled policy.
        Intent policyAppliedIntent = new Intent("com.velvivel.mdm.POLICY_APPLIED");
        policyAppliedIntent.putExtra("floatingIconStatus", floatingSettingsEnabled);
        mContext.sendBroadcast(policyAppliedIntent);
        // A disabled icon is always hidden. An enabled one is shown only when the launcher is not
        // in the foreground and the kiosk is active, and in every other case its visibility is
        // left unchanged.
        if (!floatingSettingsEnabled) {
            Log.d(TAG, "install: floating settings enabled");
            DeviceUtils.setFloatingIconVisible(false);
        } else if (floatingSettingsEnabled && !LauncherActivity.isActivityInForeground) {
            Log.d(TAG, "install: not in launcher , show icon");
            if (DeviceUtils.getInstance().isKioskActive(mContext)) {
                DeviceUtils.setFloatingIconVisible(true);
            }
        }

        // Device-owner settings are skipped only when setup is still pending and the policy was
        // applied before permission was granted.
        if (MdmUtil.isWorkAppDeviceOwner(mContext)) {
            if (!(DeviceUtils.isSetupPending(mContext) && MdmUtil.isPolicyAppliedBeforePermission(mContext))) {
                DevicePolicyController devicePolicyController = new DevicePolicyController(mContext);
                // keepScreenOn forces the fixed value "3". Otherwise the device's current stay-on
                // setting, as read by MdmUtil, is written back.
                devicePolicyController.setStayOnWhilePluggedIn(keepScreenOn ? "3" : MdmUtil.getStayOnWhilePluggedIn(mContext));
                devicePolicyController.setUserRestriction(mContext, "no_adjust_volume", false);
                // The status bar is disabled whenever enableStatusBar is false, which includes
                // every touch-disabled policy.
                devicePolicyController.setStatusBarDisabled(!enableStatusBar);
            }
        }
    }

    @Override
    public void deletePayload() {
        // Deletes the stored payload under a fixed type string and this policy's
        // payloadIdentifier.
        deletePayloadData("com.velvivel.android.kiosk", payloadIdentifier);
    }

    /**
     * Undoes install. Some keys are removed outright, while others are reset to fixed values;
     * these are not always the constructor defaults, for example the font size becomes "medium"
     * rather than "small".
     */
    @Override
    public void remove() {
        // Runs its own preference edit, then deletes the provider rows and caches, and only then
        // resets the launcher and device-owner state.
        LogUtil.logDebug(TAG, "removePolicy");
        PreferenceStore preferenceStore = PreferenceStore.getInstance(mContext);
        preferenceStore.beginEdit();

        // Set to false rather than removed, so readers see an explicit "no kiosk policy" value.
        preferenceStore.putBoolean("hasKioskPolicy", false);
        // Removed keys fall back to whatever default each reader supplies, unlike the keys further
        // down, which are written with fixed values.
        preferenceStore.remove("mandatoryAppsDialogInterval");
        preferenceStore.remove("isInstallMandatoryApps");
        preferenceStore.remove("kioskApps");
        preferenceStore.remove("kioskWebApps");
        preferenceStore.remove("kioskMainApps");
        preferenceStore.remove("kioskPassword");
        preferenceStore.remove("enforceAppDowngrade");
        preferenceStore.remove("kioskDownloadingApps");
        preferenceStore.remove("showWifiPage");
        preferenceStore.remove("wifiPageTimeout");
        preferenceStore.remove("preventFromSleep");
        preferenceStore.remove("isLauncherPaginationEnabled");
        preferenceStore.remove("kioskPageCount");
        preferenceStore.remove("landscapekioskPageCount");
        preferenceStore.remove("rowCount");
        preferenceStore.remove("landscaperowCount");
        preferenceStore.remove("columnCount");
        preferenceStore.remove("landscapecolumnCount");
        preferenceStore.remove("launcherOrientation");

        preferenceStore.remove("tapAndSwipePeripheralSettings");
        preferenceStore.remove("peripheralTapCount");

        // The values from here to apply are written explicitly rather than removed.
        preferenceStore.putInt("numberOfAppsSilentlyDownloading", 1);
        preferenceStore.putBoolean("hideSystemBars", false);
        preferenceStore.putBoolean("kioskShowPasswordPrompt", false);
        preferenceStore.putBoolean("isCustomLAuncherEnabled", false);
        preferenceStore.putString("kioskSettingsAppIcon", "");
        preferenceStore.putBoolean("shouldScheduleClearBrowser", false);
        preferenceStore.putString("fontColor", "#FFFFFF");
        preferenceStore.putString("fontSize", "medium");
        // The value 5 matches the constructor's default for peripheralSettingsGravity.
        preferenceStore.putInt("kioskFloatingSettingsGravity", 5);

        // Commits the edit before the payload and provider rows are deleted.
        preferenceStore.apply();
        deletePayload();
        deleteWebFilter("web_apps");
        deleteWebFilter("whitelist_url");
        deleteWebFilter("blacklist_url");
        // With no selection, this deletes the browserSettings data written by install.
        new HexContentProvider().deleteData(mContext, "browserSettings", null, null);
        Intent intent = new Intent();
        intent.setAction("com.velvivel.mdm.WEB_FILTER_UPDATED");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        mContext.sendBroadcast(intent);
        DeviceUtils.updateSettingsApp();

        // Opens the database handle on first use when no other code has set it yet.
        if(IconCache.database == null) {
            IconCache.database = DatabaseHelper.getInstance(VelvivelApplication.appContext);
        }
        // Passes no where clause to clear the icon table.
        IconCache.database.delete("iconTable", null, null);
        // Thumbnails are deleted only when write storage permission is granted.
        if(MdmUtil.hasWriteStoragePermission()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Velvivel/.Thumbnails/";
            File file = new File(path);
            if (file.exists()) {
                File[] files = file.listFiles();
                // Only the direct children of the folder are deleted, one level deep.
                for (int i = 0; i < files.length; i++) {
                    if (files[i].delete())
                        Log.i("KioskFileAppUtil", "deleteThumbnailsDirectory: File deleted");
                }
                // File.delete fails on a directory that still has entries, so the folder stays in
                // place if any child could not be deleted.
                if (file.delete())
                    Log.i("KioskFileAppUtil", "deleteThumbnailsDirectory: deleted");
            }
        }

        LauncherLayoutManager.getInstance().clearLauncherLayout(mContext);
        // Device-owner cleanup is skipped while lock task mode is active.
        if (MdmUtil.isWorkAppDeviceOwner(mContext) && !DeviceUtils.isLockTaskActive(mContext)) {
            DevicePolicyController devicePolicyController = new DevicePolicyController(mContext);
            // An empty package list is passed for lock task, together with the device's current
            // stay-on setting and the status bar re-enabled.
            devicePolicyController.enableLockTaskPackages(new String[]{});
            devicePolicyController.setStayOnWhilePluggedIn(MdmUtil.getStayOnWhilePluggedIn(mContext));
            devicePolicyController.setUserRestriction(mContext, "no_adjust_volume", false);
            devicePolicyController.setStatusBarDisabled(false);

        }
    }

    @Override
    public void savePayload() {
        // Stores this policy's raw payload through the base class, keyed by its type and
        // identifier.
        savePayloadData(payloadData, payloadType, payloadIdentifier);
    }

    public final void deleteWebFilter(String key) {
        // Deletes only the webfilter rows whose key matches, with the key passed as a selection
        // argument.
        new HexContentProvider().deleteData(mContext, "webfilter", "key=?", new String[]{key});
    }

    /**
     * Stores one row per key in the webfilter table. The selection matches on key, so
     * insertOrUpdate updates the existing row for that key.
     */
    public final void saveWebFilter(String key, String newValue) {
        ContentValues insertValue = new ContentValues();
        insertValue.put("key", key);
        insertValue.put("payload", newValue);
        HexContentProvider hexContentProvider = new HexContentProvider();
        hexContentProvider.insertOrUpdate(mContext, insertValue, "webfilter", "key =?", new String[]{key});
    }

}
