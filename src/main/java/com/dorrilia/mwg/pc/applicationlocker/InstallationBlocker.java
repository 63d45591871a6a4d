package com.dorrilia.mwg.pc.applicationlocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Locks a newly installed package while parental control ("manage_apps") is on and blocking of
 * new apps is enabled. Updates of an installed package (EXTRA_REPLACING) are left alone.
 */
public class InstallationBlocker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String packageName = data.getSchemeSpecificPart();

        AppLockManager appLock = AppLockManager.init(context);
        if (appLock.isAppLocked("manage_apps") && appLock.getBlockNewlyInstalledApps()) {
            // A package installed before keeps its row, which is updated instead of doubled.
            if (appLock.hasAppRecord(packageName)) {
                appLock.lockAndCheckApp(packageName, true, "0", true);
            } else {
                appLock.setAppLocked(packageName, true, "0", true);
            }
        }
    }
}
