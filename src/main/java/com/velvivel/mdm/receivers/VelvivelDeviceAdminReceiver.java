package com.velvivel.mdm.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The agent's device admin component (policies in res/xml/device_admin.xml); every device policy
 * call names it as the admin.
 */
public class VelvivelDeviceAdminReceiver extends DeviceAdminReceiver {
}
