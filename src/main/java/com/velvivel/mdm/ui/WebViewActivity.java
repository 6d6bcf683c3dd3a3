package com.velvivel.mdm.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvivel.uem.androidtv.R;

import android.text.TextUtils;

import app.logging.ErrorLogger;
import app.policy.ConfigFetcher;
import app.policy.KioskPolicy;
import app.devicemanager.AppItem;
import app.devicemanager.AppInstallHelper;
import app.ui.ScreensaverStopReceiver;
import app.ui.HttpAuthCancelListener;
import app.ui.HttpAuthOkListener;
import app.ui.DownloadMover;
import app.ui.SystemUiVisibilityListener;
import app.mdm.core.ui.BaseActivity;
import app.util.FeatureFlags;
import app.util.MdmUtil;
import app.util.DeviceUtils;
import app.util.PreferenceStore;
import app.mdm.core.BrowserChromeClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most members read config without a null check, so they assume onCreate got past loadConfig. When
 * no policy is found, loadConfig calls finish() and onCreate returns before any view, handler or
 * receiver beyond the screensaver one exists.
 */
public class WebViewActivity extends BaseActivity {

    /**
     * Assigned in onCreate, so it always points at the most recently created activity of this
     * class.
     */
    public static WebViewActivity instance;

    public WebView webView;
    public ProgressBar progressBar;
    public View customView;
    public Toolbar toolbar;
    public FrameLayout customViewContainer;
    public LinearLayout contentLayout;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public AlertDialog exitDialog;
    public AlertDialog blockedDialog;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Name of the latest download, with spaces turned into underscores. It is shared by
     * onDownloadStart and downloadCompleteReceiver, so any completion broadcast is matched against
     * the most recent download's name.
     */
    public String downloadFileName;
    /**
     * Filled only in orientation case 3. onPause writes both back when rotationOverridden is set;
     * savedUserRotation holds a Surface.ROTATION_* value, the same scale the user_rotation setting
     * uses.
     */
    public int savedAccelerometerRotation;
    public int savedUserRotation;
    /**
     * Placeholder-substituted url extra. Every navigation check compares URLs against it by string
     * prefix, as does its PDF-wrapped form.
     */
    public String homeUrl;
    public String serialNumber = "";
    public String macAddress = "";
    public String deviceName = "";
    public String deviceId = "";
    public String imeiNumber = "";
    /**
     * Built once in onCreate. The pattern matches %KEY% for exactly the keys in this map, and
     * substitutePlaceholders reads the values through it.
     */
    public Map<String, String> placeholderValues;
    public Pattern placeholderPattern;
    public BroadcastReceiver screensaverStopReceiver;
    /**
     * Becomes true only after case 3 of applyDisplaySettings has written user_rotation, so onPause
     * restores the system settings only when they were actually changed.
     */
    public Boolean rotationOverridden = false;
    /**
     * Copied from DeviceUtils.isReloadEnabled in updateRefreshState. onPageFinished reposts the
     * periodic reload only while this is true.
     */
    public boolean refreshScheduled;
    /**
     * From MdmUtil.isViewerRequired. When true, pressing back at the start of history does nothing
     * instead of leaving.
     */
    public boolean kioskMode = false;
    /**
     * Updated at page start and on every history update, so it tracks the page actually shown.
     * onNewIntent compares it with the new home URL.
     */
    public String currentUrl;
    /**
     * The home URL last loaded by onCreate or onNewIntent. It lets an avoidRefresh intent for the
     * same home skip the reload.
     */
    public String lastLoadedUrl = null;
    public KioskPolicy config;
    /**
     * Set by clearDataAndLoadHome and updateWebUrl, and cleared by onPageFinished after it wipes
     * the back stack once the new page has loaded.
     */
    public boolean historyClearPending = false;
    /**
     * The default is 300 000 ms (five minutes). loadConfig replaces it with the policy's
     * timeOutDelay before any timer is posted.
     */
    public int inactivityTimeoutMs = 300 * 1000; // in ms
    /**
     * Copied from the policy's exitToKioskTimeout. A value of 0 makes finishRunnable run on the
     * next message loop pass after scheduling.
     */
    public long finishTimeoutMs = 0; // in ms
    public Handler inactivityHandler;
    public Handler finishHandler;
    public Runnable inactivityRunnable;
    public Runnable finishRunnable;
    /**
     * Pending WebView file chooser callback. It is answered exactly once, either in
     * onActivityResult or with null when a newer chooser replaces it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * A "file:" URI string for the photo the camera was asked to write. onActivityResult returns
     * it when the camera result carries no intent.
     */
    public String cameraImagePath;
    public View decorView;
    /**
     * Static and re-read from DeviceUtils before every post in startRefreshRunnable, so a changed
     * web filter interval applies from the next cycle.
     */
    public static long reloadInterval;
    public Handler refreshHandler;
    public Runnable refreshRunnable;
    public boolean systemUiHidden;
    /**
     * An allowed network URL under one of these prefixes that does not end in ".pdf" is not
     * reloaded in the WebView. shouldOverrideUrlLoading passes it on to an external ACTION_VIEW
     * handler instead.
     */
    public static final String[] googleDocsUrls = new String[]{
            "https://drive.google.com",
            "https://docs.google.com",
            "https://spreadsheets.google.com"
    };

    /**
     * downloadCompleteReceiver is broadcast receiver for download manager
     */
    public BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onDownloadStart only for DOWNLOAD_COMPLETE. The finished file is
            // looked for under the Download folder of external storage, using the name saved at
            // download start.
            String action = intent.getAction();
            if (action.equals("android.intent.action.DOWNLOAD_COMPLETE")) {
                File downloadedFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/" + downloadFileName);

                WebViewActivity activity = WebViewActivity.this;

                // config.downloadPath is joined to the name without a separator, so it must end in
                // a slash: "/sdcard/Docs/" plus "report_1.pdf" gives "/sdcard/Docs/report_1.pdf".
                // The auto-open flag is passed along to DownloadMover.
                if (config.downloadPath != null) {
                    File targetFile = new File(config.downloadPath + downloadFileName);
                    new DownloadMover(WebViewActivity.this, targetFile, downloadedFile, config.autoOpenDownloads).start();
                } else if (config.autoOpenDownloads) {
                    openDownloadedFile(activity, downloadedFile);
                }
            }
        }
    };

    /**
     * Static entry points that take the activity explicitly and forward to its instance methods.
     * reloadHome passes false, so only the policy's own clear flags apply.
     */
    public static void reloadHome(WebViewActivity activity) {
        activity.clearDataAndLoadHome(false);
    }

    /**
     * Acts only when MdmUtil reports write storage permission. Without it, the file is neither
     * opened nor the download receiver unregistered.
     */
    public static void openDownloadedFile(WebViewActivity activity, File downloadedFile) {
        if (MdmUtil.hasWriteStoragePermission()) {
            if (downloadedFile.exists()) {
                try {
                    Log.d("WebViewActivity", "openDownloadFile: opening file.");
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri fileUri;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        fileUri = Uri.fromFile(downloadedFile);
                    } else {
                        String packageName = activity.getApplicationContext().getPackageName();
                        fileUri = FileProvider.getUriForFile(activity, packageName + ".provider", downloadedFile);
                    }

                    // The MIME type comes from the content resolver for the chosen URI. The viewer
                    // app is picked from that type, and the two grant flags let it read and write
                    // through the content URI.
                    intent.setDataAndType(fileUri, activity.getApplicationContext().getContentResolver().getType(fileUri));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.d("WebViewActivity", "openDownloadedFile: ", e);
                }
            }

            // Unregistered once a download has been handled, even when the file was missing. That
            // is why onDestroy wraps its own unregister in a try.
            if (activity.downloadCompleteReceiver != null) {
                activity.unregisterReceiver(activity.downloadCompleteReceiver);
            }
        }
    }

    public static void refreshWebFilterState(WebViewActivity activity) {
        activity.updateRefreshState();
    }

    public static void reloadConfig(WebViewActivity activity) {
        activity.loadConfig();
    }

    public static void reapplySystemUi(WebViewActivity activity) {
        activity.applySystemUiVisibility();
    }

    /**
     * connectivityReceiver is broadcast receiver monitors network changes
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore initial sticky broadcast.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && !isInitialStickyBroadcast()) {
                Log.d("WebViewActivity", "connection changes");

                // On connect, a reconnect policy wins and resets to home with the policy's clear
                // flags; otherwise the current page is just reloaded. A disconnect broadcast does
                // nothing, because both branches require a connection.
                if (MdmUtil.isNetworkConnected(context) && config.reloadOnNetConnect) {
                    clearDataAndLoadHome(false);
                    return;
                }

                if (webView != null && MdmUtil.isNetworkConnected(context)) {
                    webView.reload();
                }
            } else if ("com.velvivel.mdm.WEB_FILTER_UPDATED".equals(intent.getAction())) {
                // A web filter change can toggle hidden system bars and periodic reload, and
                // updateRefreshState re-reads both.
                updateRefreshState();
            } else if ("com.velvivel.launcher.stop".equals(intent.getAction())) {
                // The policy is fetched again first, because every step after it reads config. The
                // idle-finish timer is cancelled before being rescheduled, so only one finish
                // stays pending.
                loadConfig();
                applyToolbarSettings();
                applyDisplaySettings();
                invalidateOptionsMenu();
                updateWebUrl();
                kioskMode = MdmUtil.isViewerRequired(WebViewActivity.this);
                cancelFinish();
                if (config.gotoKioskOnIdle) scheduleFinish();
            }
        }
    };

    /**
     * Finds the policy's kioskDefaultApp among the installed app list. Only when that item's
     * isCustomIcon() is true, and its url differs from homeUrl, does that URL become the new home;
     * it is then loaded with the old history marked for clearing. Any exception, including a null
     * homeUrl or item url, is logged and leaves the page unchanged.
     */
    private void updateWebUrl() {
        try {
            AppInstallHelper appInstallHelper = new AppInstallHelper(this);
            List<AppItem> installedApps = appInstallHelper.getAppList(this, null, "-1");
            AppItem kioskDefaultApp = DeviceUtils.findAppByPackage(config.kioskDefaultApp, installedApps);
            if (kioskDefaultApp == null) return;
            if (kioskDefaultApp.isCustomIcon()) {
                String url = kioskDefaultApp.url.toString();
                if (!homeUrl.equals(url)) {
                    homeUrl = url;
                    historyClearPending = true;
                    webView.loadUrl(wrapPdfUrl(url));
                }
            }
        } catch (Exception e) {
            Log.d("WebViewActivity", "Exception in updateWebUrl");
        }
    }

    /**
     * Reads a JSON array stored under "kioskWebApps", where each element is itself a JSON string
     * holding an object with a "url". A URL matches when it starts with that url or its
     * PDF-wrapped form. Any parse error stops the loop and returns false, even if later entries
     * would have matched; a null url does the same.
     */
    public static Boolean isKioskWebApp(WebViewActivity activity, String url) {

        try {
            PreferenceStore preferenceStore = PreferenceStore.getInstance(activity.getApplicationContext());
            JSONArray jsonArray = new JSONArray(preferenceStore.getString("kioskWebApps", ""));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject webApp = new JSONObject(jsonArray.getString(i));
                String appUrl = webApp.getString("url");
                if (url.startsWith(appUrl) || url.startsWith(activity.wrapPdfUrl(appUrl))) {
                    return true;
                }
            }
        } catch (Exception e) {
            //ignore: cannot parse data of kiosk webApps, proceed with false condition
        }
        return false;
    }

    public final void handleIntentUri(String uri, WebView view) {
        try {
            Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            if (intent != null) {
                // As a browser does: only browsable activities, and no component or selector from the link
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                } else {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) {
                        view.loadUrl(fallbackUrl);
                    } else {
                        view.loadUrl(uri.replaceAll("intent://", "https://"));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("WebViewActivity", "handleUriIntentScheme: Cannot load url", e);
        }
    }

    // this method wraps a pdf url in the google docs viewer
    public final String wrapPdfUrl(String url) {
        final String PREFIX = "https://docs.google.com/gview?embedded=true&url=";

        try {
            if (url != null && url.endsWith(".pdf") && !url.contains(PREFIX)) {
                return PREFIX + url;
            }

        } catch (Exception e) {
            // ignored
        }
        return url;
    }

    public final void clearDataAndLoadHome(boolean clearAll) {
        // With clearAll true (the clear session menu item), every kind of data below is cleared
        // regardless of policy. With false, each one follows its own reload flag in config.
        historyClearPending = config.clearHistoryOnReload || clearAll;

        // The boolean passed to clearCache decides whether disk cache files are deleted too, not
        // only the in-memory cache.
        webView.clearCache((config.clearCacheOnReload || clearAll));

        if (config.clearCookieOnReload || clearAll) {
            // From API 22, removeAllCookies plus flush clears cookies and persists the change.
            // Older releases need the deprecated CookieSyncManager sequence to push the removal to
            // storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                //noinspection deprecation
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                //noinspection deprecation
                cookieManager.removeAllCookie();
                //noinspection deprecation
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        }

        if (config.clearWebStorageOnReload || clearAll) {
            WebStorage.getInstance().deleteAllData();
        }

        if (config.clearFormOnReload || clearAll) {
            WebViewDatabase.getInstance(this).clearFormData();
        }

        if (homeUrl.startsWith("intent://")) {
            handleIntentUri(homeUrl, webView);
        } else {
            webView.loadUrl(wrapPdfUrl(homeUrl));
        }
    }

    public final void loadConfig() {
        ConfigFetcher configFetcher = new ConfigFetcher();
        // Fetches one policy object keyed by the two identifiers and turns it into a KioskPolicy.
        JSONObject configObj = configFetcher.fetchPolicy("com.velvivel.mdm.android.common", "com.velvivel.android.kiosk");

        // The timeout fields are copied only on success. On failure, config keeps its old value,
        // which is null on the first call, and the activity finishes.
        if (configObj != null) {
            config = new KioskPolicy(configObj);
            inactivityTimeoutMs = config.timeOutDelay;
            finishTimeoutMs = config.exitToKioskTimeout;
        } else {
            finish();
        }
    }

    public final String substitutePlaceholders(String url) {
        Matcher matcher = placeholderPattern.matcher(url);
        StringBuffer result = new StringBuffer();
        while (matcher.find())
            matcher.appendReplacement(result, placeholderValues.get(matcher.group(1)));
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * helper method to hide or show navigation bar and status bar
     * and to schedule page reload based on web filter policy
     */
    public final void updateRefreshState() {

        // Both flags are read fresh from DeviceUtils on each call, so a web filter broadcast or
        // onResume picks up the current state.
        systemUiHidden = DeviceUtils.isSystemUiHidden(this);
        applySystemUiVisibility();

        refreshScheduled = DeviceUtils.isReloadEnabled(this);
        // Turning reload off does not remove a pending post here. That loop stops at the next
        // onPageFinished, which removes the post and reposts only while refreshScheduled is true.
        if (refreshScheduled) {
            refreshHandler.removeCallbacks(refreshRunnable);
            startRefreshRunnable();
        }
    }

    public final void applySystemUiVisibility() {
        if (systemUiHidden) {
            try {
                // The new flags are ORed onto the current ones, so unrelated visibility bits are
                // kept. Immersive sticky, available from KitKat, lets swiped-in bars hide again on
                // their own.
                int uiOptions = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                decorView.setSystemUiVisibility(uiOptions);
                decorView.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
            } catch (Exception e) {
                Log.e("WebViewActivity", "hideSystemUI: ", e);
            }
            // The idle reload timer is restarted on this branch only, so with visible system bars
            // onResume does not start it; only user interaction does.
            cancelInactivityReset();
            if (config.reloadOnIdleTimeout) scheduleInactivityReset();
        } else {
            try {
                int uiOptions = decorView.getSystemUiVisibility();
                // Only the four flags set by the hidden branch are cleared, and every other
                // visibility bit survives.
                uiOptions &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
                uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                decorView.setSystemUiVisibility(uiOptions);
            } catch (Exception e) {
                Log.e("WebViewActivity", "showSystemUI: ", e);
            }
        }
    }

    public final void applyToolbarSettings() {
        if (getSupportActionBar() != null) {
            try {
                if (config != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(config.showWebViewTitle);
                    String webViewNameSource = null;
                    try {
                        // titleType 0 uses the intent's "name" extra and 1 uses the policy title.
                        // Any other value, or type 0 without a name extra, gives a blank title;
                        // placeholders are then substituted in whichever title is chosen.
                        if (config.titleType == 0 && getIntent().hasExtra("name")) {
                            webViewNameSource = getIntent().getStringExtra("name");
                        } else if (config.titleType == 1) {
                            webViewNameSource = config.webViewTitle;
                        } else {
                            webViewNameSource = "";
                        }
                    } catch (Exception e) {
                        webViewNameSource = "";
                    }
                    getSupportActionBar().setTitle(substitutePlaceholders(webViewNameSource));
                    if (config.showToolbar) {
                        getSupportActionBar().show();
                    } else {
                        getSupportActionBar().hide();
                    }
                }
            } catch (Exception e) {
                Log.e("WebViewActivity", "setToolbarSettings: ", e);
            }
            try {
                // Color.parseColor throws IllegalArgumentException for strings it cannot parse. In
                // that case the toolbar falls back to R.color.primary_green, while a value like
                // "#FF8800" is used directly.
                toolbar.setBackgroundColor(Color.parseColor(config.themeColor));
            } catch (IllegalArgumentException e) {
                toolbar.setBackgroundColor(getResources().getColor(R.color.primary_green));
                e.printStackTrace();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                // setStatusBarColor only takes effect when the window draws system bar backgrounds
                // and the translucent status flag is off, hence the two flag changes first.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                try {
                    window.setStatusBarColor(Color.parseColor(config.themeColor));
                } catch (IllegalArgumentException e) {
                    window.setStatusBarColor(getResources().getColor(R.color.primary_green));
                }
            }
        }
    }

    /**
     * helper method to set screen orientation, user agent and web settings
     */
    public final void applyDisplaySettings() {

        // Orientation is left alone on television devices. Values -1 to 2 map to unspecified,
        // landscape, portrait and reverse landscape, and any other value leaves the current
        // request unchanged.
        if (!MdmUtil.isTelevision(getApplicationContext())) {

            switch (config.screenOrientation) {

                case -1:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                case 0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 1:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 2:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case 3:

                    try {
                        savedAccelerometerRotation = Settings.System.getInt(getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION);
                        savedUserRotation = getWindowManager().getDefaultDisplay().getRotation();
                    } catch (Exception e) {
                        Log.d("WebViewActivity", "setScreenOrientation: " + e.toString());
                    }

                    // If reading the settings failed, savedAccelerometerRotation keeps its earlier
                    // value, which starts at 0. With auto-rotate off (0), the system user_rotation
                    // is forced to 180 degrees so reverse portrait is honoured; writing
                    // Settings.System needs the write settings permission, and failures are only
                    // logged.
                    if (savedAccelerometerRotation == 0) {
                        rotationOverridden = true;
                        try {
                            Settings.System.putInt(getContentResolver(), "user_rotation",
                                    Surface.ROTATION_180);
                        } catch (Exception e) {
                            Log.d("WebViewActivity", "setScreenOrientation: " + e.toString());
                        }
                    }

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                    break;
            }
        }

        String userAgent = "";

        switch (config.webAgentType) {
            case 1:
                // Setting an empty agent restores WebView's default, so the following read returns
                // the stock string. Replacing the tokens "Mobile" and "Android" with reversed
                // spellings yields an agent that no longer contains either word.
                webView.getSettings().setUserAgentString("");
                userAgent = webView.getSettings()
                        .getUserAgentString()
                        .replace("Mobile", "eliboM")
                        .replace("Android", "diordnA");
                break;
            case 2:
                userAgent = config.customAgentString;
                break;
            default:
        }

        // Cases other than 1 and 2 leave userAgent empty, which restores the default agent.
        webView.getSettings().setUserAgentString(userAgent);
        swipeRefresh.setEnabled(config.swipeRefresh);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(config.allowJavascript);
        webSettings.setSaveFormData(config.enableSaveFormData);
        webSettings.setBuiltInZoomControls(config.allowWebViewZoom);
        // With built-in zoom on but the on-screen controls hidden, zooming works only by pinch.
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(config.allowWebViewZoom);
        webSettings.setUseWideViewPort(config.enableWideViewport);
        webSettings.setLoadWithOverviewMode(config.enableOverViewMode);
        webSettings.setCacheMode(config.cacheMode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(!config.autoPlayVideo);
        }
        // With disableSoftKey set, the WebView cannot take focus, either by touch or otherwise.
        webView.setFocusableInTouchMode(!config.disableSoftKey);
        webView.setFocusable(!config.disableSoftKey);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This switch is global to all WebViews in the process, not just this one.
            WebView.setWebContentsDebuggingEnabled(config.enableDebugging);
        }
        webSettings.setGeolocationEnabled(config.enableGeoLocation);
    }

    public void showBlockedDialog(String url) {
        // Only one blocked dialog is shown at a time; a blocked URL arriving while one is open is
        // ignored.
        if(blockedDialog != null && blockedDialog.isShowing()) {return;}
        View dialogView = getLayoutInflater().inflate(R.layout.webview_blocked_dialog, null);
        TextView blockedUrl = dialogView.findViewById(R.id.blockedurl);
        blockedUrl.setText(url);
        blockedDialog = new AlertDialog.Builder(WebViewActivity.this).setTitle("Forbidden")
                .setView(dialogView)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            blockedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Dismissing the dialog returns to the home page only when the policy asks for
                    // redirection. hide() in onStart and onStop does not count as a dismissal.
                    if (config.redirectBlockedUrl)
                        clearDataAndLoadHome(false);
                }
            });
        }
        blockedDialog.show();
    }

    public final boolean openFileChooser(ValueCallback<Uri[]> uploadMsg) {
        // A previous callback that was never answered gets null first, so the earlier request ends
        // before the new one takes its place.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }

        filePathCallback = uploadMsg;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera intent is kept only when a camera app resolves, camera upload is allowed,
        // write permission exists and the image file could be created. In each other
        // allowed-camera case it is dropped to null.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            if (config.allowCameraUpload) {
                try {
                    if (MdmUtil.hasWriteStoragePermission()) {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", cameraImagePath);
                    }
                } catch (IOException ex) {
                    Log.e("WebViewActivity", "Unable to create Image File", ex);
                }

                if (photoFile != null) {
                    Uri imageUri;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        imageUri = Uri.fromFile(photoFile);
                    } else {
                        String packageName = getApplicationContext().getPackageName();
                        imageUri = FileProvider.getUriForFile(this, packageName + ".provider", photoFile);
                    }

                    // Stored with a "file:" prefix so onActivityResult can turn it straight into a
                    // Uri when the camera returns no data.
                    cameraImagePath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                } else {
                    takePictureIntent = null;
                }
            } else {
                takePictureIntent = null;

            }
        }


        // Without file upload, the camera is launched directly with request code 1 when available.
        // The method still returns true, telling WebView that the callback is being handled.
        if (!config.allowFileUpload) {
            if (takePictureIntent != null && config.allowCameraUpload) {
                startActivityForResult(takePictureIntent, 1);
            }

            return true;
        }

        // The gallery intent is restricted to openable images, and the camera, if kept, is offered
        // beside it through EXTRA_INITIAL_INTENTS in the same chooser.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent[] intentArray;
        if (takePictureIntent != null && config.allowCameraUpload) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivityForResult(chooserIntent, 1);
        return true;
    }

    /**
     * Names the file "JPEG_" plus the current date and time as yyyyMMdd_HHmmss and an underscore,
     * followed by the random digits createTempFile adds, with a ".jpg" ending. It is created in
     * the public Pictures directory, and an IOException is thrown if it cannot be created there.
     */
    public final File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * postDelayed does not replace earlier posts of the same Runnable. Callers cancel first, as
     * onUserInteraction does, so that only one timer stays pending.
     */
    public void scheduleFinish() {
        finishHandler.postDelayed(finishRunnable, finishTimeoutMs);
    }

    public void scheduleInactivityReset() {
        inactivityHandler.postDelayed(inactivityRunnable, inactivityTimeoutMs);
    }

    public void cancelFinish() {
        // The null checks cover onPause or receiver calls made after onCreate returned early,
        // before the handlers were created.
        if (finishHandler != null) finishHandler.removeCallbacks(finishRunnable);
    }

    public void cancelInactivityReset() {
        if (inactivityHandler != null)
            inactivityHandler.removeCallbacks(inactivityRunnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 (camera or chooser) with a waiting callback is handled here;
        // everything else goes to the superclass.
        if (requestCode != 1 || filePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Uri[] results = null;
        // A picker result carries its URI in the returned intent, while a camera result with
        // EXTRA_OUTPUT may come back with no intent, so the saved photo path is used. Cancelling,
        // or a returned intent with no data string, sends null.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            } else if (cameraImagePath != null) {
                results = new Uri[]{Uri.parse(cameraImagePath)};
            }
        }

        // The callback is always answered and then dropped, so the next file chooser starts clean.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    @Override
    public void onBackPressed() {
        try {
            // With kiosk mode active, back walks the WebView history. At the first page it leaves
            // only when kioskMode is false, optionally after a confirmation dialog; moveTaskToBack
            // keeps the activity alive rather than finishing it. Outside kiosk mode, back finishes
            // the activity.
            if (config != null && config.disableBackButton) {
                return;
            }
            if (DeviceUtils.getInstance().isKioskActive(this)) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else if (!kioskMode) {
                    if (config.shouldPromptExit) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
                        builder.setMessage("Do you really want to exit Acme Viewer? ");
                        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                moveTaskToBack(true);
                            }
                        });
                        exitDialog = builder.create();
                        exitDialog.show();
                    } else {
                        moveTaskToBack(true);
                    }
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            // ignored
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, which is why this runs before
        // super.onCreate and setContentView.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        instance = this;
        IntentFilter stopfilter = new IntentFilter("com.velvivel.screensaver.stop");
        // On a fresh instance the field is null, so the receiver is created and registered as not
        // exported. The else branch re-registers an existing receiver after unregistering it.
        if (screensaverStopReceiver == null) {
            screensaverStopReceiver = new ScreensaverStopReceiver(this);
            MdmUtil.registerNotExported(this, screensaverStopReceiver, stopfilter);
        } else {
            try {
                unregisterReceiver(screensaverStopReceiver);
            } finally {
                MdmUtil.registerNotExported(this, screensaverStopReceiver, stopfilter);
            }
        }
        loadConfig();
        // loadConfig has already called finish(). Returning here skips all view setup, so later
        // lifecycle methods run with null views.
        if (config == null) return;

        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_web_view);
        this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        decorView = getWindow().getDecorView();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        deviceName = Build.MANUFACTURER + Build.MODEL;
        serialNumber = MdmUtil.getSerialNumber();

        SharedPreferences preferenceDeviceProtected = null;
        SharedPreferences preferenceCredentialProtected = null;

        Context connectionContext = this.getApplicationContext();

        // Device-protected storage, from Android 7.0, is readable before the user unlocks, while
        // the default credential-protected preferences are read only once the user is unlocked.
        // FeatureFlags decides which store holds DeviceId, and the credential store is the
        // fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceProtectedContext = connectionContext.createDeviceProtectedStorageContext();
            preferenceDeviceProtected = PreferenceManager.getDefaultSharedPreferences(deviceProtectedContext);
        }
        if (!MdmUtil.isUserLocked(connectionContext)) {
            preferenceCredentialProtected = PreferenceManager.getDefaultSharedPreferences(connectionContext);
        }
        if (FeatureFlags.isDeviceProtectedKey("DeviceId") && preferenceDeviceProtected != null) {
            deviceId = preferenceDeviceProtected.getString("DeviceId", "");
        } else if (preferenceCredentialProtected != null) {
            deviceId = preferenceCredentialProtected.getString("DeviceId", "");
        } else {
            deviceId = "";
        }
        imeiNumber = MdmUtil.getImei(this);
        macAddress = MdmUtil.getWifiMacAddress(this);

        // HashMap order is unspecified, so the alternation in the pattern can come out in any
        // order, e.g. "%(MAC|SERIAL|IME|DEVICEID|DEVICENAME)%". Because each key is fenced by %
        // signs, order does not change what matches; deviceName is manufacturer and model joined
        // with no space.
        placeholderValues = new HashMap<>();
        placeholderValues.put("SERIAL", serialNumber);
        placeholderValues.put("IME", imeiNumber);
        placeholderValues.put("MAC", macAddress);
        placeholderValues.put("DEVICENAME", deviceName);
        placeholderValues.put("DEVICEID", deviceId);
        placeholderPattern = Pattern.compile("%(" + TextUtils.join("|", placeholderValues.keySet()) + ")%");

        // Runs after the placeholder map exists, because the title goes through
        // substitutePlaceholders.
        applyToolbarSettings();

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        inactivityHandler = new Handler();
        // After an idle reset, the timer is re-armed only when reloadFromHome is off. Otherwise
        // one reset happens per idle spell, and onUserInteraction re-arms it.
        inactivityRunnable = new Runnable() {
            @Override
            public void run() {
                clearDataAndLoadHome(false);
                cancelInactivityReset();
                if (!config.reloadFromHome && config.reloadOnIdleTimeout) scheduleInactivityReset();
            }
        };
        finishHandler = new Handler();
        // Fires after finishTimeoutMs without user interaction, counted from the last
        // onUserInteraction or onResume.
        finishRunnable = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

        progressBar = findViewById(R.id.progressBar);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.primary_green);
        webView = (WebView) findViewById(R.id.webview);
        // An initial scale of 1 percent lets the WebView zoom out as far as its limits allow, so
        // wide pages start fully zoomed out.
        webView.setInitialScale(1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Must come after webView and swipeRefresh are assigned, since applyDisplaySettings
        // configures both.
        applyDisplaySettings();

        // scheduling page reload from web filter
        if (DeviceUtils.isReloadEnabled(this)) {
            reloadInterval = DeviceUtils.getReloadInterval(this);
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Alpha 1 out of 255 gives a black background that is almost fully transparent.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));

        refreshHandler = new Handler();

        // The repost made here is removed again by onPageFinished and replaced only while
        // refreshScheduled holds. In practice, the interval counts from when the reloaded page
        // finishes.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                webView.reload();
                refreshHandler.removeCallbacks(refreshRunnable);
                startRefreshRunnable();
            }
        };

        homeUrl = substitutePlaceholders(getIntent().getStringExtra("url"));
        // setWebviewclient to handle various webview client
        // callbacks
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // After page load hide the progress bar
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);

                // Any pending reload is removed whether or not reload is enabled, so a page
                // finishing after reload was switched off ends the loop.
                refreshHandler.removeCallbacks(refreshRunnable);
                if (refreshScheduled) {
                    refreshHandler.removeCallbacks(refreshRunnable);
                    startRefreshRunnable();
                }

                // drop the history of earlier loads once the home url has loaded
                if (historyClearPending) {
                    historyClearPending = false;
                    webView.clearHistory();
                }
                // Triggers onPrepareOptionsMenu so the back and forward items reflect the new
                // history.
                invalidateOptionsMenu();
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                currentUrl = url;
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url,
                                               boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);

                String newUrl = webView.getUrl();
                if (newUrl != null && !newUrl.isEmpty()) {
                    currentUrl = newUrl;
                }


                try {
                    // Block urls outside the home url and kiosk web apps
                    if (!(url.startsWith(homeUrl) || url.startsWith(wrapPdfUrl(homeUrl)) || isKioskWebApp(WebViewActivity.this, url) || url.startsWith("intent://"))) {
                        showBlockedDialog(url);
                        webView.goBack();
                    }
                } catch (Exception e) {
                    Log.e("WebViewActivity", "Exception in doUpdateVisitedHistory");
                }

            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Log.d("WebViewActivity", "onReceivedHttpAuthRequest ");
                try {
                    // The dialog cannot be cancelled, so the handler is always answered through
                    // either the OK or the Cancel listener. The message names currentUrl rather
                    // than the host argument.
                    View authView = LayoutInflater.from(WebViewActivity.this)
                            .inflate(R.layout.http_auth_request_alert, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
                    builder.setView(authView);
                    TextView message = authView.findViewById(R.id.aMessage);
                    EditText username = authView.findViewById(R.id.aUsername);
                    EditText password = authView.findViewById(R.id.aPassword);
                    message.setText(currentUrl + " requires a username and password.");
                    builder.setCancelable(false)
                            .setPositiveButton("OK", new HttpAuthOkListener(WebViewActivity.this, username, password, handler, view))
                            .setNegativeButton("Cancel", new HttpAuthCancelListener(WebViewActivity.this, handler));
                    builder.create().show();
                } catch (Exception e) {
                    // ignored
                }
            }


            @Override
            public void onReceivedSslError(
                    final WebView view,
                    final SslErrorHandler handler, SslError error) {
                Log.d("WebViewActivity", "OnReceivedSslError " + error);
                try {
                    LayoutInflater factory = LayoutInflater
                            .from(WebViewActivity.this);
                    View dialogSslerrorView = factory.inflate(
                            R.layout.dialog_generic_msg, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            WebViewActivity.this);
                    builder.setView(dialogSslerrorView);
                    TextView title = dialogSslerrorView
                            .findViewById(R.id.pTitle);
                    TextView message = dialogSslerrorView
                            .findViewById(R.id.pMessage);
                    final AlertDialog pDialog = builder.create();
                    String errorMessage = "A generic error occurred.";

                    // Only the primary error chooses the text; other codes keep the generic
                    // message.
                    int errorCode = error.getPrimaryError();
                    switch (errorCode) {
                        case SslError.SSL_NOTYETVALID:
                            errorMessage = "The certificate is not yet valid.";
                            break;
                        case SslError.SSL_EXPIRED:
                            errorMessage = "The certificate has expired.";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            errorMessage = "The certificate Hostname mismatch.";
                            break;
                        case SslError.SSL_UNTRUSTED:
                            errorMessage = "The certificate authority is not trusted.";
                            break;
                        default:
                            break;
                    }
                    message.setText(errorMessage + " Do you want to continue anyway?");
                    title.setText("SSL Certificate Error");
                    pDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    handler.proceed();
                                }
                            });
                    pDialog.setButton(
                            DialogInterface.BUTTON_NEGATIVE,
                            "Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    handler.cancel();
                                }
                            });
                    // With the policy's ignoreSslError set, the dialog is built but never shown
                    // and the load proceeds. Otherwise the user's button calls proceed or cancel
                    // on the handler.
                    if (config.ignoreSslError) {
                        handler.proceed();
                    } else {
                        pDialog.show();
                    }

                } catch (Exception e) {
                    ErrorLogger.logError("onReceiveSslError Exception ", e, "WebViewActivity");
                }
            }

            // Returning false lets the WebView load the URL itself, while true means this method
            // took over. Data URLs are always left to the WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (URLUtil.isDataUrl(url)) {
                    return false;
                }

                if (url.startsWith(homeUrl) || url.startsWith(wrapPdfUrl(homeUrl)) || isKioskWebApp(WebViewActivity.this, url) || url.startsWith("intent://")) {
                    if (URLUtil.isNetworkUrl(url)) {
                        boolean isGoogleDocsUrl = false;
                        for (String googleDocsUrl : googleDocsUrls) {
                            if (url.startsWith(googleDocsUrl) && !url.endsWith(".pdf")) {
                                isGoogleDocsUrl = true;
                                break;
                            }
                        }

                        if (!isGoogleDocsUrl) {
                            view.loadUrl(wrapPdfUrl(url));
                            return true;
                        }
                    }

                    if (url.startsWith("intent://")) {
                        handleIntentUri(url, view);
                        return true;
                    }

                    // Allowed URLs reaching this point, whether non-network schemes or Google Docs
                    // pages, go to an external ACTION_VIEW handler. goBack keeps the WebView on
                    // the page that linked there.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        view.goBack();
                        return true;
                    } catch (Exception e) {
                        ErrorLogger.logError("Exception ", e, "WebViewActivity");
                        return false;
                    }
                } else {
                    // Disallowed URLs are not loaded; returning true cancels the navigation.
                    showBlockedDialog(url);
                    return true;
                }
            }
        });

        // extract the host of the home url and reduce it to its last two labels
        int start = 0;
        String host = "";
        if (homeUrl == null || homeUrl.length() == 0) {
            host = "";
        } else {
            int slashSlash = homeUrl.indexOf("//");
            if (slashSlash == -1) {
                slashSlash  = 0;
            } else {
                slashSlash += 2;
            }
            int nextSlash = homeUrl.indexOf('/', slashSlash);
            int end = nextSlash >= 0 ? nextSlash : homeUrl.length();
            int port = homeUrl.indexOf(':', slashSlash);
            end = (port > 0 && port < end) ? port : end;
            host = homeUrl.substring(slashSlash, end);
        }
        int startIndex = host.indexOf('.');

        int lastDotIndex = host.lastIndexOf('.');

        while (startIndex < lastDotIndex){
            start = startIndex + 1;
            startIndex = host.indexOf('.', start);
        }

        String domainSubstring = host;
        if (start > 0)  {
            domainSubstring = host.substring(start);
        }
        final String domainSubFinal = domainSubstring;

        // BrowserChromeClient receives the reduced domain and the progress bar; the overrides
        // below add geolocation, fullscreen video and file chooser handling.
        webView.setWebChromeClient(new BrowserChromeClient(this, domainSubFinal, progressBar) {
            public FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Every origin is granted location access for this request only; retain is false,
                // so the choice is not remembered.
                callback.invoke(origin, true, false);
            }

            public void onShowCustomView(View view,
                                         WebChromeClient.CustomViewCallback callback) {
                try {
                    // Only one custom view is shown at a time, and a second request is refused at
                    // once through its callback.
                    if (customView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }
                    Log.e("WebViewActivity", "on Show Custom View");
                    // Fullscreen content replaces the whole content view with a black container.
                    // onHideCustomView undoes this and needs contentLayout and customViewCallback
                    // set here.
                    contentLayout = findViewById(R.id.linearLayout);
                    contentLayout.setVisibility(View.GONE);
                    customViewContainer = new FrameLayout(
                            WebViewActivity.this);
                    customViewContainer.setLayoutParams(layoutParams);
                    customViewContainer
                            .setBackgroundResource(android.R.color.black);
                    view.setLayoutParams(layoutParams);
                    customViewContainer.addView(view);
                    customView = view;
                    customViewCallback = callback;
                    customViewContainer.setVisibility(View.VISIBLE);
                    setContentView(customViewContainer);
                } catch (Exception e) {
                    // ignored
                }
            }

            @Override
            public void onHideCustomView() {
                try {
                    Log.e("WebViewActivity", "on Hide Custom View");
                    // Runs only when a custom view is showing. The callback is told the view was
                    // hidden after it has been detached, and then the normal layout is restored.
                    if (customView == null) {
                        return;
                    }
                    customView.setVisibility(View.GONE);
                    customViewContainer.removeView(customView);
                    customView = null;
                    customViewContainer.setVisibility(View.GONE);
                    customViewCallback.onCustomViewHidden();
                    contentLayout.setVisibility(View.VISIBLE);
                    setContentView(contentLayout);
                } catch (Exception e) {
                    // ignored
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {

                // When camera upload is allowed but the CAMERA permission is missing, permission
                // is requested with code 1001 and false is returned. That tells WebView the
                // callback will not be used; false is also returned when neither upload kind is
                // allowed.
                if (config.allowFileUpload || config.allowCameraUpload) {
                    if (!config.allowCameraUpload || ContextCompat.checkSelfPermission(WebViewActivity.this,
                            Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        return WebViewActivity.this.openFileChooser(filePathCallback);
                    } else {
                        ActivityCompat.requestPermissions(WebViewActivity.this,
                                new String[]{Manifest.permission.CAMERA}, 1001);
                    }
                }
                return false;
            }
        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so with disableTextSelection no
                // selection or context menu starts. setLongClickable applies the same policy.
                return config.disableTextSelection;
            }
        });

        webView.setLongClickable(!config.disableTextSelection);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // The name is guessed from the URL, the content disposition and the MIME type
                // before the block check, but it is stored only for downloads that go ahead.
                final String filename = URLUtil.guessFileName(url,
                        contentDisposition, mimetype);

                if (config.blockDownloads) {
                    return;
                }

                try {
                    Log.d("WebViewActivity", "download file");
                    // The completion receiver is registered per download and is unregistered after
                    // the file is opened, or in onDestroy.
                    registerReceiver(downloadCompleteReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
                    downloadFileName = filename.replace(" ", "_");
                    if (MdmUtil.hasWriteStoragePermission()) {
                        File newFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/" + WebViewActivity.this.downloadFileName);
                        // An older file with the same name is deleted so the new download can take
                        // that path. downloadCompleteReceiver looks for exactly that name.
                        if (newFile.exists()) {
                            if (newFile.delete()) {
                                Log.i("WebViewActivity", "onDownloadStart: File exist. File deleted successfully");
                            }
                        }
                    }
                    DownloadManager.Request request = new DownloadManager.Request(
                            Uri.parse(url));
                    request.setMimeType(mimetype);
                    // The page's cookies and user agent are copied onto the request, so downloads
                    // behind a logged-in session are fetched by DownloadManager with the same
                    // credentials.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.allowScanningByMediaScanner();
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, WebViewActivity.this.downloadFileName);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Downloading File..",
                            Toast.LENGTH_SHORT).show();
                } catch (Exception x) {
                    // suppress
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // swipe refresh does nothing here
            }
        });
        kioskMode = MdmUtil.isViewerRequired(this);
        lastLoadedUrl = homeUrl;
        // Uses the policy's own clear flags, and marks history for clearing when the policy asks
        // for it.
        clearDataAndLoadHome(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed here, after which no further loads may be issued on it.
        if (webView != null)
            webView.destroy();
        try {
            // Both receivers may be unregistered already or never registered, so each attempt is
            // guarded separately.
            unregisterReceiver(screensaverStopReceiver);
        } catch (Exception e) {
            //suppress this exception while unregistering the receiver
        }
        try {
            unregisterReceiver(downloadCompleteReceiver);
        } catch (Exception e) {
            //not registered: no download was started, or its file was opened already
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            setIntent(intent);
            // The new intent replaces the old one, so later getIntent calls, such as title type 0,
            // see the new extras.
            homeUrl = substitutePlaceholders(getIntent().getStringExtra("url"));
            if (DeviceUtils.isReloadEnabled(this)) {
                reloadInterval = DeviceUtils.getReloadInterval(this);
            }
            loadConfig();
            applyToolbarSettings();
            applyDisplaySettings();
            invalidateOptionsMenu();
            boolean avoidRefresh = getIntent().getBooleanExtra("avoidRefresh",false);
            // The home is reloaded unless it is already the current page, or avoidRefresh is set
            // and this home was the last one loaded. With home "H", current "H/p2" and
            // lastLoadedUrl "H": avoidRefresh true keeps the page, while false reloads home.
            if (!homeUrl.equals(currentUrl) && !(avoidRefresh && homeUrl.equals(lastLoadedUrl))) {
                lastLoadedUrl = homeUrl;
                clearDataAndLoadHome(false);
            }
        } catch (Exception e) {
            // ignored
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_home) {
            clearDataAndLoadHome(false);
        }

        if (item.getItemId() == R.id.action_refresh) {
            webView.reload();
        }

        if (item.getItemId() == R.id.action_back) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }

        if (item.getItemId() == R.id.action_forward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }

        // Printing needs KitKat. The job is named after the app and requests ISO A5 paper.
        if (item.getItemId() == R.id.action_print && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
                PrintDocumentAdapter printDocumentAdapter = webView.createPrintDocumentAdapter();
                String jobName = getString(R.string.app_name) + " Document";
                PrintAttributes.Builder builder = new PrintAttributes.Builder();
                builder.setMediaSize(PrintAttributes.MediaSize.ISO_A5);
                if (printManager != null) {
                    printManager.print(jobName, printDocumentAdapter,
                            builder.build());
                }
            } catch (Exception e) {
                // ignored
            }
        }

        if (item.getItemId() == R.id.action_clear_session) {
            clearDataAndLoadHome(true);
        }

        // Menu items are checked one after another and are not returned early; the superclass
        // still sees every selection.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (webView != null)
            webView.onPause();

        // The saved rotation settings are restored when the activity leaves the foreground.
        // applyDisplaySettings, which forces rotation again, runs from onResume only when
        // DeviceUtils reports changed settings.
        if (rotationOverridden) {
            rotationOverridden = false;
            try {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION,
                        savedAccelerometerRotation);
                Settings.System.putInt(getContentResolver(), "user_rotation",
                        savedUserRotation);
            } catch (Exception e) {
                Log.d("WebViewActivity", "onPause: " + e.toString());
            }
        }

        // All three timer loops stop while the activity is paused; onResume restarts them.
        refreshHandler.removeCallbacks(refreshRunnable);

        cancelInactivityReset();
        cancelFinish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each item's visibility comes from the policy. The print item's visibility is set only
        // when the device supports printing.
        menu.findItem(R.id.action_back).setVisible(config.showBack);
        menu.findItem(R.id.action_forward).setVisible(config.showForward);
        menu.findItem(R.id.action_home).setVisible(config.showHome);
        menu.findItem(R.id.action_refresh).setVisible(config.showRefresh);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PRINTING)) {
                menu.findItem(R.id.action_print).setVisible(config.showPrint);
            }
        }

        menu.findItem(R.id.action_clear_session).setVisible(config.showClearSession);

        // Back and forward are disabled at the ends of history, and their icons are dimmed to
        // alpha 130 of 255, about half opacity.
        if (!webView.canGoBack()) {
            menu.findItem(R.id.action_back).setEnabled(false);
            menu.findItem(R.id.action_back).getIcon().setAlpha(130);
        } else {
            menu.findItem(R.id.action_back).setEnabled(true);
            menu.findItem(R.id.action_back).getIcon().setAlpha(255);
        }

        if (!webView.canGoForward()) {
            menu.findItem(R.id.action_forward).setEnabled(false);
            menu.findItem(R.id.action_forward).getIcon().setAlpha(130);
        } else {
            menu.findItem(R.id.action_forward).setEnabled(true);
            menu.findItem(R.id.action_forward).getIcon().setAlpha(255);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null)
            webView.onResume();
        // The policy is fetched and applied again only when DeviceUtils reports a settings change
        // since it was last applied.
        if (DeviceUtils.isSettingsChanged(this)) {
            loadConfig();
            applyToolbarSettings();
            applyDisplaySettings();
            invalidateOptionsMenu();
        }
        // onPause cancelled any pending finish, so this leaves exactly one scheduled.
        if (config.gotoKioskOnIdle) scheduleFinish();
        updateRefreshState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // hide() keeps the dialog object without dismissing it, so the redirect-on-dismiss
        // listener does not fire.
        if (blockedDialog != null && blockedDialog.isShowing()) {
            blockedDialog.hide();
        }

        // Register for connectivity intent filter
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.velvivel.mdm.WEB_FILTER_UPDATED");
        filter.addAction("com.velvivel.launcher.stop");

        // Registered as not exported and paired with the unregister in onStop. The sticky
        // connectivity broadcast delivered on registration is filtered out in the receiver.
        MdmUtil.registerNotExported(this, connectivityReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (blockedDialog != null && blockedDialog.isShowing()) {
            blockedDialog.hide();
        }
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.hide();
        }
        // Disable listening to connectivity intents
        if (connectivityReceiver != null) {
            // Undoes the registration made in onStart, so the receiver listens only while the
            // activity is visible.
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key restarts both idle timers. Cancelling first keeps postDelayed from
        // stacking copies.
        cancelInactivityReset();
        if (config.reloadOnIdleTimeout) scheduleInactivityReset();
        cancelFinish();
        if (config.gotoKioskOnIdle) scheduleFinish();
    }

    private void startRefreshRunnable() {
        try {
            // The interval is re-read on every post, so a web filter change takes effect at the
            // next cycle. An exception leaves nothing posted, which ends the loop until
            // updateRefreshState or onPageFinished starts it again.
            reloadInterval = DeviceUtils.getReloadInterval(this);
            refreshHandler.postDelayed(refreshRunnable, reloadInterval);
        } catch (Exception e) {
            // ignored
        }
    }
}
