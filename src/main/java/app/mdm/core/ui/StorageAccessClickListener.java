/*
 * Dialog button handler that opens the system All Files access page for this app only, addressed
 * with a package: URI built from getPackageName.
 */
package app.mdm.core.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.velvivel.mdm.ui.MainActivity;

/** Opens this app's All Files access setting (R+). */
public class StorageAccessClickListener implements DialogInterface.OnClickListener {

    private final MainActivity activity;

    public StorageAccessClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION exists from API 30, Android R.
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
