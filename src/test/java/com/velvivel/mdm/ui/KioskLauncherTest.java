/*
 * Robolectric tests cover LauncherActivity's grid of kiosk web apps. The entries come either from
 * a kiosk policy, which a local MdmServer from ServerCommandsTest sends and the app acknowledges
 * through its sync, or from JSON written directly under "kioskMainApps". sendKioskPolicy and
 * startHome are public because KioskSettingsSheetTest reuses them. The tests read labels from the
 * adapter's items list and check the stored JSON after items are moved or removed.
 */
package com.velvivel.mdm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.velvivel.uem.androidtv.R;

import app.mdm.core.LauncherAdapter;
import app.mdm.core.RecyclerSwipeCallback;
import app.util.PreferenceStore;
import com.velvivel.mdm.service.ServerCommandsTest;

import java.util.stream.Collectors;

import mdmserver.MdmServer;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KioskLauncherTest {

    private static String webApp(String id, String name, int position) {
        return "{\"appId\":\"" + id + "\",\"type\":2,\"name\":\"" + name + "\",\"url\":\"https://" + id
                + ".example.org\",\"kioskAppPosition\":" + position + "}";
    }

    /** The kiosk policy with these launcher entries, sent by the stand-in through the app's sync. */
    public static void sendKioskPolicy(MdmServer server, String mainApps) throws Exception {
        // An empty settings string leaves only kioskMainApps in the payload.
        sendKioskPolicy(server, "", mainApps);
    }

    /** The same, with more kiosk settings ({@code "key":value,} each). */
    public static void sendKioskPolicy(MdmServer server, String settings, String mainApps) throws Exception {
        // The device's UDID is stored before the exchange so that it matches
        // ServerCommandsTest.UDID.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).putString("UDID", ServerCommandsTest.UDID);
        // The settings are spliced in just before kioskMainApps, so each setting must end with a
        // comma; the command must come back with Status "Acknowledged".
        assertEquals("Acknowledged", ServerCommandsTest.answer(server, "c-kiosk", "InstallPolicy", "{\"PayloadContent\":[{\"PayloadType\":"
                + "\"com.velvivel.android.kiosk\",\"PayloadIdentifier\":\"com.velvivel.mdm.android.common\"," + settings + "\"kioskMainApps\":["
                + mainApps + "]}]}").getString("Status"));
    }

    /** The launcher, started as the HOME screen. */
    public static ActivityController<LauncherActivity> startHome() {
        // setup() takes the HOME launcher through create, start and resume, so its grid is ready
        // when the controller is returned.
        return Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
    }

    @Test
    public void aSecondKioskPolicyChangesTheOpenLaunchersGrid() throws Exception {
        MdmServer server = ServerCommandsTest.serve(RuntimeEnvironment.getApplication());
        try {
            sendKioskPolicy(server, webApp("a", "Alpha", 0));
            ActivityController<LauncherActivity> launcher = startHome();
            assertEquals("[Alpha]", labels(launcher.get()));

            // Grid order follows kioskAppPosition, not the order of the list: Gamma (0) is shown
            // before Beta (1).
            sendKioskPolicy(server, webApp("b", "Beta", 1) + "," + webApp("c", "Gamma", 0));
            // The policy's launcher refresh and its relaunch of the kiosk, as Android hands it to the open HOME.
            launcher.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals("[Gamma, Beta]", labels(launcher.get()));
        } finally {
            server.stop();
        }
    }

    /**
     * List.toString of the labels gives the form "[Alpha]" or "[Gamma, Beta]".
     */
    private static String labels(LauncherActivity launcher) {
        return launcher.adapter.items.stream().map(item -> item.label.toString()).collect(Collectors.toList()).toString();
    }

    @Test
    public void gridOpensMovesAndRemovesKioskApps() throws Exception {
        PreferenceStore prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        // The entries are written out of order, and entry "h" has showIcon false, so three of the
        // four appear, sorted by position.
        prefs.putString("kioskMainApps", "[" + webApp("b", "Beta", 1) + "," + webApp("a", "Alpha", 0) + ","
                + webApp("c", "Gamma", 2) + ",{\"appId\":\"h\",\"type\":2,\"showIcon\":false}]");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        RecyclerView grid = launcher.findViewById(R.id.launcherGrid);
        // Measuring and laying out the grid creates its view holders; without this,
        // findViewHolderForAdapterPosition returns null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        LauncherAdapter adapter = launcher.adapter;
        assertEquals(3, adapter.getItemCount());
        assertEquals("Alpha", adapter.items.get(0).label.toString());

        // A tap opens WebViewActivity, with the entry's url passed as the "url" extra.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://a.example.org", opened.getStringExtra("url"));

        // Alpha is dragged onto Gamma and released.
        RecyclerSwipeCallback callback = new RecyclerSwipeCallback(adapter);
        RecyclerView.ViewHolder dragged = grid.findViewHolderForAdapterPosition(0);
        // onMove carries Alpha from position 0 to 2, and the stored positions are checked only
        // after clearView ends the drag.
        callback.onMove(grid, dragged, grid.findViewHolderForAdapterPosition(2));
        callback.clearView(grid, dragged);
        assertEquals("Alpha", adapter.items.get(2).label.toString());
        // org.json escapes slashes, so the stored url reads https:\/\/a.example.org.
        assertTrue(prefs.getString("kioskMainApps", "").contains("\"appId\":\"a\",\"type\":2,\"name\":\"Alpha\",\"url\":\"https:\\/\\/a.example.org\",\"kioskAppPosition\":2"));

        // After the move the order is Beta, Gamma, Alpha; a long press on Beta shows the remove
        // button, and the idle and the second layout rebind the holders.
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        grid.layout(0, 0, 1000, 1000);
        LauncherAdapter.ItemViewHolder beta = (LauncherAdapter.ItemViewHolder) grid.findViewHolderForAdapterPosition(0);
        beta.removeButton.performClick();
        // The grid drops from 3 to 2 items, while storage keeps 3 entries (Gamma, Alpha and the
        // hidden "h") and no "b".
        assertEquals(2, adapter.getItemCount());
        JSONArray stored = new JSONArray(prefs.getString("kioskMainApps", ""));
        assertEquals(3, stored.length());
        assertTrue(!stored.toString().contains("\"b\""));
    }
}
