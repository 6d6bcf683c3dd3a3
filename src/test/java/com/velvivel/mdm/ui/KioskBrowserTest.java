/*
 * Robolectric tests drive WebViewActivity through its "url" and "name" intent extras and a kiosk
 * policy stored as JSON under "Policies" in PreferenceStore. Each test writes or removes that
 * policy before the activity is built, because the activity reads it when created and finishes
 * when it is absent. The checks go through the shadow WebView: the last loaded URL, the installed
 * WebViewClient's override answers, and counters for back, forward, reload and clearing.
 */
package com.velvivel.mdm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import app.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class KioskBrowserTest {

    /**
     * Returns an unstarted controller, so each caller chooses the lifecycle: setup() for a shown
     * page, or only create() where the activity should finish at once.
     */
    private static ActivityController<WebViewActivity> open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", url).putExtra("name", "Portal");
        return Robolectric.buildActivity(WebViewActivity.class, intent);
    }

    /**
     * Must run before the activity is created, since without this entry the activity closes (see
     * withoutKioskPolicyItClosesWithoutCrash).
     */
    private static void storeKioskPolicy() {
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).putString("Policies",
                "{\"com.velvivel.mdm.android.common\":{\"com.velvivel.android.kiosk\":{\"showToolbar\":true}}}");
    }

    @Test
    public void loadsTheKioskUrlWithPlaceholdersAndBlocksOtherSites() {
        storeKioskPolicy();
        // Set before setup(), so the %SERIAL% placeholder expands to this value when the page is
        // first loaded.
        ShadowBuild.setSerial("SN42");
        WebViewActivity activity = open("https://portal.example.org/?sn=%SERIAL%&m=%DEVICENAME%").setup().get();
        WebView webView = activity.findViewById(com.velvivel.uem.androidtv.R.id.webview);

        // Worked example: serial SN42 replaces %SERIAL%, and %DEVICENAME% becomes manufacturer and
        // model joined with no separator, giving ...?sn=SN42&m= followed by both build strings.
        assertEquals("https://portal.example.org/?sn=SN42&m=" + Build.MANUFACTURER + Build.MODEL,
                shadowOf(webView).getLastLoadedUrl());
        // A true result means the client took over the navigation, so the other site is not loaded
        // and the blocked dialog is shown instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example.com/"));
        assertTrue(activity.blockedDialog.isShowing());
    }

    @Test
    public void linksThatOnlyNameTheHomePageAndIntentsForNonBrowsableAppsStayBlocked() {
        storeKioskPolicy();
        WebViewActivity activity = open("https://portal.example.org/").setup().get();
        WebView webView = activity.findViewById(com.velvivel.uem.androidtv.R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A share link naming the home page in its query is another site.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://share.example.com/?u=https://portal.example.org/"));
        assertTrue(activity.blockedDialog.isShowing());
        // The home page is still the last load, which shows that the blocked share link never
        // reached loadUrl.
        assertEquals("https://portal.example.org/", shadowOf(webView).getLastLoadedUrl());

        // An intent link opens an app only where that app takes links from a browser.
        addViewer("com.example.mail", "examplemail", false);
        // Only the maps viewer carries CATEGORY_BROWSABLE, so only its intent link may start an
        // activity.
        addViewer("com.example.maps", "examplemaps", true);
        client.shouldOverrideUrlLoading(webView, "intent://compose#Intent;scheme=examplemail;package=com.example.mail;end");
        // Nothing is started, because the mail viewer's filter lacks the browsable category.
        assertNull(shadowOf(activity).getNextStartedActivity());
        client.shouldOverrideUrlLoading(webView, "intent://place#Intent;scheme=examplemaps;package=com.example.maps;end");
        assertEquals("examplemaps://place", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Registers an activity for the package with an ACTION_VIEW and DEFAULT filter on the scheme,
     * adding BROWSABLE only on request, so that intent resolution can tell the two apps apart.
     */
    private static void addViewer(String pkg, String scheme, boolean browsable) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName(pkg, pkg + ".View");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (browsable) filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void withoutKioskPolicyItClosesWithoutCrash() {
        // The PreferenceStore singleton can outlive a test, so the policy is removed explicitly
        // rather than assumed to be absent.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).remove("Policies");
        // Only create() runs, because the activity is expected to finish inside onCreate, which
        // isFinishing then reports.
        WebViewActivity activity = open("https://portal.example.org/").create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuGoesBackForwardReloadsHomeAndClearsTheSession() {
        storeKioskPolicy();
        WebViewActivity activity = open("https://portal.example.org/").setup().get();
        WebView webView = activity.findViewById(com.velvivel.uem.androidtv.R.id.webview);
        ShadowWebView web = shadowOf(webView);
        ShadowActivity menu = shadowOf(activity);
        // These history entries exist only in the shadow; the test checks the counts of back and
        // forward calls, not where the page ends up.
        web.pushEntryToHistory("https://portal.example.org/");
        web.pushEntryToHistory("https://portal.example.org/news");
        webView.loadUrl("https://portal.example.org/news");

        menu.clickMenuItem(com.velvivel.uem.androidtv.R.id.action_back);
        menu.clickMenuItem(com.velvivel.uem.androidtv.R.id.action_forward);
        menu.clickMenuItem(com.velvivel.uem.androidtv.R.id.action_refresh);
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getGoForwardInvocations());
        assertEquals(1, web.getReloadInvocations());
        // Home loads the URL from the launch intent again.
        menu.clickMenuItem(com.velvivel.uem.androidtv.R.id.action_home);
        assertEquals("https://portal.example.org/", web.getLastLoadedUrl());

        // A cookie is set so that clearing the session has something to remove.
        CookieManager.getInstance().setCookie("https://portal.example.org/", "sid=1");
        menu.clickMenuItem(com.velvivel.uem.androidtv.R.id.action_clear_session);
        // The page-finished callback runs before the asserts, so the cookie, cache and history
        // checks come after it.
        web.getWebViewClient().onPageFinished(webView, "https://portal.example.org/");
        assertNull(CookieManager.getInstance().getCookie("https://portal.example.org/"));
        assertTrue(web.didClearCacheIncludeDiskFiles());
        assertTrue(web.wasClearHistoryCalled());
    }
}
