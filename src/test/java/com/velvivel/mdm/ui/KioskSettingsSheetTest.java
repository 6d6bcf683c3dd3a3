package com.velvivel.mdm.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.cocosw.bottomsheet.BottomSheet;
import com.velvivel.uem.androidtv.R;

import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KioskSettingsSheetTest {

    /** Android 14 refuses a receiver for app broadcasts registered without an export flag (Robolectric checks on request). */
    @Test
    public void sheetShowsTheAllowedItemsAndAboutOpensItsScreenAndItPausesAndClosesWithoutACrash() throws Exception {
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        Application app = RuntimeEnvironment.getApplication();
        // The sheet reads KioskExit from this test's default preferences, while the PreferenceStore
        // singleton may still hold an earlier test's application.
        java.lang.reflect.Field instance = PreferenceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        prefs.putBoolean("hasKioskPolicy", true);
        prefs.putBoolean("enableKioskSyncDevice", true);
        prefs.putBoolean("KioskExit", true);

        TransparentSettingsActivity.launch("statusBar", true);
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<TransparentSettingsActivity> controller = Robolectric.buildActivity(TransparentSettingsActivity.class, started).setup();
        TransparentSettingsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
        Menu menu = sheet.getMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        assertEquals(List.of(R.id.menu_sync, R.id.menu_about, R.id.kiosk_exit), ids);

        AbsListView list = findList(sheet.getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(MdmSettingsActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, about.getFlags());
        try {
            controller.pause().stop().destroy();
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
