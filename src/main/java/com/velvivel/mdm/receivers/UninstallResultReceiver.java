package com.velvivel.mdm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;

import app.devicemanager.AppInstallHelper;

/**
 * Receives the result of an uninstall the agent asked for (MdmUtil.uninstallApplication): once the
 * installed version of a downgraded app is gone, the older APK recorded for it is installed.
 */
public class UninstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        if (packageName == null || intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                != PackageInstaller.STATUS_SUCCESS) {
            return;
        }
        File olderApk = AppInstallHelper.getAppDowngradeSession().remove(packageName);
        if (olderApk != null) {
            new AppInstallHelper(context).deviceOwnerInstall(olderApk);
        }
    }
}
