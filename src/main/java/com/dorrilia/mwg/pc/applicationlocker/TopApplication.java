package com.dorrilia.mwg.pc.applicationlocker;

import android.app.Application;
import android.content.Context;

import com.dorrilia.mwg.util.DebugLog;

public class TopApplication extends Application {
    private static TopApplication instance;

    /**
     * True while DeviceAdminActivateActivity is showing.
     */
    public static boolean deviceAdminScreenShowing = false;
    /**
     * True while AppUsageActivateActivity is showing.
     */
    public static boolean appUsageScreenShowing = false;
    public static boolean appAllowed = false;
    public static boolean filterSwitchPending = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new DebugLog());
    }

    public static TopApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }
}
