/*
 * Static time helpers: they work out the weekday and the half-hour-of-week slot for a timestamp in
 * an optional timezone, check connectivity, and advance a stored clock. updateTime reads a
 * "value_sep_rest" string from AppsDatabase, adds the elapsed realtime since the mark kept by
 * AppLockManager, writes it back, then resets that mark. isOnline and connectivityManager are
 * shared statics overwritten on each connectivity check.
 */
package com.dorrilia.mwg.pc.server;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.AppsDatabase;
import com.dorrilia.mwg.util.DebugLog;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtil {

    private static final String TAG = "TimeUtil";

    /**
     * These interval and timestamp fields are public and mutable, and no method in this class
     * reads them.
     */
    public static long refreshIntervalMs = AlarmManager.INTERVAL_HOUR;
    public static long retryIntervalMs = AlarmManager.INTERVAL_HOUR;
    public static long lastRefreshMs;
    public static long lastRetryMs;

    private static boolean isOnline;

    private static ConnectivityManager connectivityManager;

    /**
     * Returns 1 for Sunday through 7 for Saturday; a null zone means the device default zone.
     */
    public static int getDayOfWeek(long millis, String currentTimezone) {
        final Calendar calendar = Calendar.getInstance();

        if (currentTimezone != null) {
            calendar.setTimeZone(TimeZone.getTimeZone(currentTimezone));
        }

        calendar.setTimeInMillis(millis);

        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static boolean isNetworkOnline(Context ctx) {
        boolean status = false;
        // Reset first so that any exception, such as a missing service or permission, reports
        // offline.
        isOnline = false;
        try {
            connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                status = true;
            }
            isOnline = status;
        } catch (Exception e) {
            Log.i("RemoteAppsControlService - isOnline", e.toString());
        }
        return isOnline;
    }

    // Index of the half-hour slot within the week, starting at 1 for Sunday 00:00-00:29.
    public static int getHalfHourSlot(long millis, String currentTimezone) {
        final Calendar calendar = Calendar.getInstance();

        if (currentTimezone != null) {
            calendar.setTimeZone(TimeZone.getTimeZone(currentTimezone));
        }

        calendar.setTimeInMillis(millis);
        final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        final int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        // Minutes 30-59 take the second slot of the hour; Monday 10:45 gives 48 + 20 + 2 = 70, and
        // results run from 1 to 336.
        if (minute > 29) {
            return ( (dayOfWeek - 1) * 48 ) + ( hourOfDay * 2 ) + 2;
        } else {
            return ( (dayOfWeek - 1) * 48 ) + ( hourOfDay * 2 ) + 1;
        }
    }

    // Advances the stored time by the elapsed time since the last update, at least 10 seconds.
    public static void updateTime(Context mContext) {
        try {
            DebugLog.logInfo(TAG, "current time is::" + AppsDatabase.getCurrentTime(mContext));
            String[] currentTime_SystemTime = AppsDatabase.getCurrentTime(mContext).split("_sep_");
            Long timeDeference = null;
            long systemTime = SystemClock.elapsedRealtime();
            // elapsedRealtime restarts at boot, so after a reboot this difference can be negative.
            long timeDifferenceForLastTimeUpdate = systemTime - AppLockManager.init(mContext).getSavedTime();
            // Gaps of 10 s or less, including negative ones, count as 10 s; with a saved mark of
            // 5000 and a current reading of 65000, 60000 ms is added.
            if (timeDifferenceForLastTimeUpdate > 0 && timeDifferenceForLastTimeUpdate > 10000) {
                timeDeference = timeDifferenceForLastTimeUpdate;
            } else {
                timeDeference = 10000l;
            }

            long newTime = Long.parseLong(currentTime_SystemTime[0]) + timeDeference;
            // A value with no separator throws here, before the write, so nothing is stored and
            // the mark is not moved.
            AppsDatabase.setCurrentTime(mContext, newTime + "_sep_" + currentTime_SystemTime[1]);
            // The mark moves only after a successful write, so the next call measures elapsed time
            // from this point.
            AppLockManager.init(mContext).setSavedTime(systemTime);
        } catch (Exception e) {
            Log.e(TAG, "Exception in updateTime: " + e.getLocalizedMessage());
        }
    }
}
