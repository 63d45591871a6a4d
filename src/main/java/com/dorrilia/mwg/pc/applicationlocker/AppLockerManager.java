package com.dorrilia.mwg.pc.applicationlocker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the launchable apps found by the last loadApps call, each with its AppsDatabase row.
 */
public class AppLockerManager {
    private static AppLockerManager instance;
    private List<AppInfo> apps = new ArrayList<AppInfo>();

    private AppLockerManager() {
    }

    public static synchronized AppLockerManager getInstance() {
        if (instance == null) {
            instance = new AppLockerManager();
        }
        return instance;
    }

    /**
     * Reads the launchable apps from the PackageManager. A package without a database row gets an
     * unlocked one without schedule.
     */
    public synchronized void loadApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // One entry per package, even when it has several launcher activities.
        Map<String, String> labels = new LinkedHashMap<String, String>();
        for (ResolveInfo info : packageManager.queryIntentActivities(launcherIntent, 0)) {
            String packageName = info.activityInfo.packageName;
            if (!labels.containsKey(packageName)) {
                labels.put(packageName, info.loadLabel(packageManager).toString());
            }
        }

        AppLockManager appLock = AppLockManager.init(context);
        List<AppInfo> loaded = new ArrayList<AppInfo>();
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            String packageName = entry.getKey();
            if (!appLock.hasAppRecord(packageName)) {
                appLock.setAppLocked(packageName, false, "0", false);
            }
            AppInfo app = AppsDatabase.getAppStatusDetails(context, appLock.columnNames, new String[]{packageName});
            if (app == null) {
                continue;
            }
            app.title = entry.getValue();
            loaded.add(app);
        }
        apps = loaded;
    }

    public List<AppInfo> getApps() {
        return apps;
    }
}
