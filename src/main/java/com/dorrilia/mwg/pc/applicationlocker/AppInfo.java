package com.dorrilia.mwg.pc.applicationlocker;

/**
 * One app as AppsDatabase.getAppStatusDetails and AppLockerManager.getApps build it. Times are
 * in milliseconds; timeSlots "0" means no schedule.
 */
public class AppInfo {
    public String packageName;
    public String title;
    public String timeSlots;
    public boolean isModified;
    public long timeLimit;
    public long timeSpent;
    public boolean locked;
    public boolean allowed;
}
