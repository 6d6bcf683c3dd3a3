/*
 * Extends Robolectric's DevicePolicyManager shadow with an in-memory user CA store. Certificates
 * are compared by content, so installing the same bytes twice keeps one entry, and uninstalling
 * drops every equal copy. The admin argument is ignored by all five methods.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** Robolectric's DevicePolicyManager shadow plus the user CA store, which it does not keep. */
@Implements(DevicePolicyManager.class)
public class ShadowCaCertDevicePolicyManager extends ShadowDevicePolicyManager {
    /**
     * Byte arrays use identity equality, so every lookup goes through Arrays.equals rather than
     * List.contains or remove.
     */
    private final List<byte[]> caCerts = new ArrayList<>();

    @Implementation
    protected boolean installCaCert(ComponentName admin, byte[] cert) {
        // A duplicate install still reports success but adds nothing.
        if (!hasCaCertInstalled(admin, cert)) {
            caCerts.add(cert);
        }
        return true;
    }

    @Implementation
    protected void uninstallCaCert(ComponentName admin, byte[] cert) {
        caCerts.removeIf(c -> Arrays.equals(c, cert));
    }

    @Implementation
    protected void uninstallAllUserCaCerts(ComponentName admin) {
        caCerts.clear();
    }

    @Implementation
    protected boolean hasCaCertInstalled(ComponentName admin, byte[] cert) {
        return caCerts.stream().anyMatch(c -> Arrays.equals(c, cert));
    }

    @Implementation
    protected List<byte[]> getInstalledCaCerts(ComponentName admin) {
        // A new list is returned, so callers can't change the store's list, though the byte arrays
        // in it are shared.
        return new ArrayList<>(caCerts);
    }
}
