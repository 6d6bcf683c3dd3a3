/*
 * Lists the runtime permissions the app asks for: READ_PHONE_STATE always, plus READ_PHONE_NUMBERS
 * on Android O (API 26) and later, where that permission exists.
 */
package app.util;

import android.Manifest;
import android.os.Build;

import java.util.ArrayList;

public class RequiredPermissionList extends ArrayList<String> {
    public RequiredPermissionList() {
        add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            add(Manifest.permission.READ_PHONE_NUMBERS);
        }
    }
}
