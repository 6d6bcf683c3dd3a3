/*
 * Drawer toggle bound to the toolbar that reloads the main activity's user details into the drawer
 * header each time the drawer finishes opening. The Activity passed to super drives the toggle
 * itself, while mainActivity supplies loadUserInfo.
 */
package app.mdm.core.ui;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.velvivel.mdm.ui.MainActivity;

/** The toolbar's drawer toggle; the drawer header is brought up to date when the drawer opens. */
public class MainDrawerToggle extends ActionBarDrawerToggle {

    private final MainActivity mainActivity;

    public MainDrawerToggle(Activity activity, MainActivity mainActivity, DrawerLayout drawerLayout, Toolbar toolbar,
                            int openDescription, int closeDescription) {
        super(activity, drawerLayout, toolbar, openDescription, closeDescription);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The base call runs first, so the toggle's own state is updated before the header reload.
        super.onDrawerOpened(drawerView);
        mainActivity.loadUserInfo();
    }
}
