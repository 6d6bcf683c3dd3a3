/*
 * Handles taps on the main drawer's menu. Certificates and permissions open their own screens,
 * while the EULA and privacy policy items share TermsOfServiceActivity and differ only in the
 * extras they pass. Every tap, including an unknown item id, closes the drawer and is reported as
 * handled.
 */
package app.mdm.core.ui;

import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.google.android.material.navigation.NavigationView;
import com.velvivel.mdm.ui.CertificateActivity;
import com.velvivel.mdm.ui.MainActivity;
import com.velvivel.mdm.ui.PermissionsListActivity;
import com.velvivel.mdm.ui.TermsOfServiceActivity;
import com.velvivel.uem.androidtv.R;

/** Opens the screen of the drawer item, then closes the drawer. */
public class MainNavigationListener implements NavigationView.OnNavigationItemSelectedListener {

    private final MainActivity activity;

    public MainNavigationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.item_certificates) {
            activity.startActivity(new Intent(activity, CertificateActivity.class));
        } else if (id == R.id.item_permissions) {
            activity.startActivity(new Intent(activity, PermissionsListActivity.class));
        } else if (id == R.id.item_eula || id == R.id.item_privacy_policy) {
            // TermsOfServiceActivity reads "action" on an enrolled TV and "url" everywhere else.
            boolean eula = id == R.id.item_eula;
            // Both extras are always set, so the same intent works whichever one the screen reads.
            // For example, the EULA item sends url as the eula_url string and action as "eula".
            activity.startActivity(new Intent(activity, TermsOfServiceActivity.class)
                    .putExtra("url", activity.getString(eula ? R.string.eula_url : R.string.privacy_policy_url))
                    .putExtra("action", eula ? "eula" : "privacy_policy"));
        }
        // The drawer closes with animation, and returning true marks the item as selected.
        activity.drawerLayout.closeDrawer(activity.navigationView, true);
        return true;
    }
}
