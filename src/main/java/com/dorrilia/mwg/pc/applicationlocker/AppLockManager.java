/*
 * Decides whether a package may run right now and stores the lock settings, timestamps and login
 * data that this decision and the rest of the app rely on. Per-package rows come from
 * AppsDatabase.getAppStatusDetails; when a package has no row, the code falls back to the
 * "LockedPackages" preferences, where the package name holds a locked flag and
 * "<package>-TimeLine" holds its slot string. isAppLocked also writes the static blockMessage that
 * getBlockMessage returns, so a caller must read the message right after the check it belongs to.
 * Login and token getters prefer the database profile and fall back to LoginStore, TokenStore or a
 * PCUtils property.
 */
package com.dorrilia.mwg.pc.applicationlocker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.filter.LoginStore;
import com.dorrilia.mwg.pc.filter.TokenStore;
import com.dorrilia.mwg.pc.server.TimeUtil;
import com.dorrilia.mwg.provider.AppDBHelper;
import com.dorrilia.mwg.util.PCUtils;

public class AppLockManager {
    private static final String TAG = "AppLockManager";
    /**
     * Replaced on every init call; nothing in this class reads it back.
     */
    private static AppLockManager instance;
    /**
     * Static and overwritten by each init call before the constructor runs, so every instance
     * method uses the context from the latest init, even on an older instance.
     */
    private static Context appContext;
    /**
     * Every read in this class goes to lockedPrefs; allPrefs is written only by setAppLocked and
     * cleared only by removeApp.
     */
    private SharedPreferences lockedPrefs, allPrefs;
    /**
     * Static and shared by all instances; isAppLocked and buildBlockTimeMessage overwrite it when
     * they decide a package is blocked, and an allowed result leaves the previous text in place.
     */
    private static String blockMessage = "This app is blocked by admin";
    /**
     * Column projection passed to every per-package lookup; getAppStatusDetails returns null when
     * the package has no row.
     */
    public String[] columnNames = {"package_name", "status", "time_slots", "is_modified", "time_limit", "time_spent"};

    /**
     * Projection passed to getRACMiscDetails by the profile getters (login state, user name,
     * tokens, subscription, server time).
     */
    private String[] profileKeys = {
            "browse_time",
            "initial_apps_uploaded_to_server",
            "is_first_time",
            "server_time",
            "server_time_string",
            "user_subscription",
            "login_id",
            "user_name",
            "reg_key",
            "device_id"
    };

    /**
     * Both files are private and are read again on each construction, so every init() call sees
     * current values.
     */
    private AppLockManager(Context appContext) {
        lockedPrefs = appContext.getSharedPreferences("LockedPackages", Context.MODE_PRIVATE);
        allPrefs = appContext.getSharedPreferences("AllPackages", Context.MODE_PRIVATE);
    }

    /**
     * Finds the next slot after itemIndex in the comma-separated slot list and turns it into a
     * weekday plus "HH:MM" for blockMessage. Any parse or index failure, such as a list with fewer
     * than two elements, is logged and leaves blockMessage unchanged.
     */
    private void buildBlockTimeMessage(String fullTimeSlots, int itemIndex) {
        try {
            String[] days = appContext.getResources().getStringArray(R.array.WeekDayArray);
            String[] timeSlots = fullTimeSlots.split(",");
            boolean isItemFound = false;

            // Index 0 is skipped because, with the leading comma that the ",n," membership checks
            // in isAppLocked expect, it holds the empty text before that comma; the first listed
            // slot above itemIndex is taken, which is the next one when the list is ascending.
            for (int i = 1; i < timeSlots.length; i++) {
                int current = Integer.parseInt(timeSlots[i]);
                if (current > itemIndex) {
                    isItemFound = true;
                    itemIndex = Integer.parseInt(timeSlots[i]);
                    break;
                }
            }

            // No later slot this week, so the week wraps to the first listed slot.
            if (!isItemFound) {
                itemIndex = Integer.parseInt(timeSlots[1]);
            }

            float currentTime = itemIndex;
            // Slots run 48 to a day, and rounding up gives a 1-based day: slot 48 gives day 1, and
            // slot 49 gives 49/48 ≈ 1.02, so day 2.
            float dayInt = currentTime / 48;
            int day = (int) dayInt;

            if (dayInt - day > 0) {
                day++;
            }

            // Offset into the day in hours: slot 49 on day 2 gives (49 - 49) / 2 = 0, so 00:00,
            // and slot 50 gives 0.5, so the half hour.
            float temp = (currentTime - (day * 48 - 47)) / 2;

            // A half hour appears as x.5; subtracting 0.2 makes the float print as x.3, and the
            // "0" appended to the fraction below turns that into minutes "30", while a whole hour
            // such as 5.0 gives "05" and "00".
            if (temp - (int) temp > 0) {
                temp -= 0.2F;
            }

            String[] parts = (temp + "").split("\\.");
            parts[0] = (parts[0].length() == 1) ? "0" + parts[0] : parts[0];
            parts[1] = parts[1] + "0";

            // days is indexed with day - 1, so the first WeekDayArray entry matches slots 1 to 48.
            blockMessage = appContext.getString(R.string.APP_Block_Time_Message) + " " + days[day - 1] + " - " + parts[0] + ":" + parts[1] + " " + appContext.getString(R.string.APP_Block_Time_Message_Suffix);

        } catch (Exception e) {
            Log.e(TAG, "makeAppBlockMessage: " + e.getMessage(), e);
        }
    }

    public void setSavedTime(long savedTime) {
        SharedPreferences.Editor lockEditor = lockedPrefs.edit();
        // Read back by getSavedTime.
        lockEditor.putLong("Saved-Time-Milli", savedTime);
        lockEditor.commit();
    }

    public void setAccessTokenExpiry(Long expiresIn) {
        SharedPreferences.Editor editor = lockedPrefs.edit();
        // expiresIn is in seconds and is turned into an absolute wall-clock deadline in
        // milliseconds for isAccessTokenExpired; a null argument throws when unboxed.
        editor.putLong("AccessTokenTimeToLive", System.currentTimeMillis() + expiresIn * 1000);
        editor.commit();
    }

    public void saveFcmToken(String token, int versionCode) {
        SharedPreferences.Editor editor = lockedPrefs.edit();
        editor.putString("FCMToken", token);
        editor.putInt("appVesrion", versionCode);
        editor.commit();
        // The PCUtils copy lets getFcmToken restore the token when the preferences entry is empty.
        PCUtils.saveProperty("FCMToken", token);
    }

    public void updateAppRecord(String packageName, String ts, String tl, String timeSpent) {
        AppsDatabase.updateRACMiscEntry(appContext, null, null, null, null, null, packageName, ts, tl, timeSpent);
    }

    /**
     * Writes the flag and slot string to allPrefs, not lockedPrefs, then inserts a database row
     * whose status column uses an inverted encoding: 0 means locked and 1 means allowed.
     */
    public void setAppLocked(String packageName, boolean isLocked, String timeSlots, boolean isModified) {
        SharedPreferences.Editor lockEditor = allPrefs.edit();
        lockEditor.putBoolean(packageName, isLocked);
        lockEditor.putString(packageName + "-TimeLine", timeSlots);
        lockEditor.commit();

        AppsDatabase.insertAppEntry(appContext, packageName, (isLocked) ? 0 : 1, timeSlots, (isModified) ? 1 : 0);
    }

    public void setBlockNewlyInstalledApps(boolean isChecked) {
        SharedPreferences.Editor lockEditor = lockedPrefs.edit();
        lockEditor.putBoolean("Block-Newly-Installed-Apps", isChecked);
        lockEditor.commit();
    }

    public boolean getBlockNewlyInstalledApps() {
        // Defaults to true, so newly installed apps are blocked until the flag is stored as false.
        return lockedPrefs.getBoolean("Block-Newly-Installed-Apps", true);
    }

    public boolean hasAppRecord(String packageName) {
        String[] selectionArgs = {packageName};
        // A non-null result means the package has a database row; preference entries are not
        // consulted.
        AppInfo app = AppsDatabase.getAppStatusDetails(appContext, columnNames, selectionArgs);
        return (app != null);
    }

    public Long getSavedTime() {
        // With nothing saved, the current elapsedRealtime is returned, so subtracting it from
        // elapsedRealtime gives about zero.
        return lockedPrefs.getLong("Saved-Time-Milli", SystemClock.elapsedRealtime());
    }

    public void updateAppTime(long timeSpent) {
        AppsDatabase.updateRACMiscEntry(appContext, null, timeSpent, null, null, null, null, null, null, null);
    }

    public void removeApp(String packageName) {
        SharedPreferences.Editor lockEditor = allPrefs.edit();
        lockEditor.remove(packageName);
        lockEditor.remove(packageName + "-TimeLine");
        lockEditor.commit();
        AppDBHelper.deleteRow(appContext, "apps", "package_name", packageName);
    }

    public void setOnboardingDone(boolean isDone) {
        SharedPreferences.Editor lockEditor = lockedPrefs.edit();
        lockEditor.putBoolean("DOBRO", isDone);
        lockEditor.commit();
    }

    /**
     * Writes to lockedPrefs, the store that isAppLocked, getTimeLine and isPackageSaved fall back
     * to, and then updates the database row with the same inverted status (0 means locked). The
     * return value is whatever AppsDatabase.updateAppStatus reports.
     */
    public boolean lockAndCheckApp(String packageName, boolean isLocked, String timeSlots, boolean isModified) {
        SharedPreferences.Editor lockEditor = lockedPrefs.edit();
        lockEditor.putBoolean(packageName, isLocked);
        lockEditor.putString(packageName + "-TimeLine", timeSlots);
        lockEditor.commit();
        String[] selectionArgs = {packageName};
        return AppsDatabase.updateAppStatus(appContext, packageName, isLocked ? 0 : 1, timeSlots, (isModified) ? 1 : 0, selectionArgs);
    }

    public void saveShutDownTime() {
        // Wall-clock time, unlike getSavedTime's elapsedRealtime default, so the two values should
        // not be compared with each other.
        Long shutDownTime = System.currentTimeMillis();
        SharedPreferences.Editor lockEditor = lockedPrefs.edit();
        lockEditor.putLong("ShutDown-Time-Milli", shutDownTime);
        lockEditor.commit();
    }

    public void setAppUpdate(boolean isUpdated) {
        SharedPreferences.Editor lockEditor = lockedPrefs.edit();
        lockEditor.putBoolean("APP_UPDATE", isUpdated);
        lockEditor.commit();
    }

    /**
     * A package with no database row counts as allowed; preference entries are not checked here.
     */
    public boolean isAppAllowed(String packageName) {
        String[] selectionArgs = {packageName};
        AppInfo app = AppsDatabase.getAppStatusDetails(appContext, columnNames, selectionArgs);
        if (app == null) {
            return true;
        }
        return app.allowed;
    }

    public Long getShutDownTime() {
        // Defaults to the current time, so with no saved shutdown the time elapsed since shutdown
        // comes out as zero.
        return lockedPrefs.getLong("ShutDown-Time-Milli", System.currentTimeMillis());
    }

    public void setManageAppsEnabled(boolean enabled) {
        if (enabled) {
            AppsDatabase.updateRACMiscEntry(appContext, null, null, 1, null, null, null, null, null, null);
        } else {
            AppsDatabase.updateRACMiscEntry(appContext, null, null, 0, null, null, null, null, null, null);
        }
    }

    /**
     * Returns true when the package must be blocked now and sets blockMessage to match. Without a
     * database row it uses the preference slot string or flag. With a row whose slots are "0", an
     * unlocked app is allowed, and a locked app is blocked outright when its limit is a full day
     * or more, or else once timeSpent reaches timeLimit. With a real slot list, a slot outside the
     * list blocks the app and names the next allowed slot, while a slot inside the list still
     * applies a limit shorter than a day. Any exception returns false, so the app is allowed.
     */
    @SuppressLint("DefaultLocale")
    public boolean isAppLocked(String packageName) {
        try {
            String[] selectionArgs = {packageName};
            AppInfo app = AppsDatabase.getAppStatusDetails(appContext, columnNames, selectionArgs);

            if (app == null) {
                // getTimeLine repeats the lookup, which again finds no row, so this reads
                // "<package>-TimeLine" from lockedPrefs, defaulting to "0".
                String fullTimeSlots = getTimeLine(packageName);
                if (fullTimeSlots.equalsIgnoreCase("0")) {
                    // "0" means no slot list, so only the stored locked flag counts, and it
                    // defaults to unlocked.
                    return lockedPrefs.getBoolean(packageName, false);
                }
                // getCurrentTime returns two parts joined by "_sep_". The first part is parsed as
                // milliseconds.
                String[] uploadTimems = AppsDatabase.getCurrentTime(appContext).split("_sep_");
                int currentTimeSlot = TimeUtil.getHalfHourSlot(Long.parseLong(uploadTimems[0]), uploadTimems[1]);

                // The slot is wrapped in commas so that slot 4 does not match inside ",14," or
                // ",40,"; a slot that is listed is allowed.
                if (fullTimeSlots.contains("," + currentTimeSlot + ",")) {
                    return false;
                } else {
                    buildBlockTimeMessage(fullTimeSlots, currentTimeSlot);
                    return true;
                }
            }

            if (app.timeSlots.equals("0")) {
                if (app.locked) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms; on this locked, slot-free path a limit
                    // of a whole day or more means the app is blocked outright.
                    if (app.timeLimit < (24 * 60 * 60 * 1000)) {
                        if (app.timeSpent >= app.timeLimit) {
                            // Example: a timeLimit of 5,400,000 ms gives hours 1 and minutes 30,
                            // padded to "01:30"; because the limit is under a day, the % 24 never
                            // changes the hour count.
                            String hours = (int) (((app.timeLimit) / (1000 * 60 * 60)) % 24) + "";
                            String minutes = (int) (((app.timeLimit) / (1000 * 60)) % 60) + "";
                            String timeString;
                            timeString = (hours.length() < 2) ? "0" + hours : hours;
                            timeString += ":" + ((minutes.length() < 2) ? "0" + minutes : minutes);
                            String msg = appContext.getString(R.string.APP_Block_TimeLimit_Message);
                            blockMessage = String.format(msg, timeString);
                            return true;
                        } else {
                            return false;
                        }

                    } else {
                        blockMessage = appContext.getString(R.string.APP_Block_Message);
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                // Same current-slot computation as the no-row branch, compared with the row's own
                // slot list.
                String[] uploadTimems = AppsDatabase.getCurrentTime(appContext).split("_sep_");
                int slot = TimeUtil.getHalfHourSlot(Long.parseLong(uploadTimems[0]), uploadTimems[1]);
                if (app.timeSlots.contains("," + slot + ",")) {
                    // Inside an allowed slot, a limit under a day is still checked against time
                    // spent, and a limit of a day or more lets the app run.
                    if (app.timeLimit < (24 * 60 * 60 * 1000)) {
                        if (app.timeSpent >= app.timeLimit) {
                            String hours = (int) (((app.timeLimit) / (1000 * 60 * 60)) % 24) + "";
                            String minutes = (int) (((app.timeLimit) / (1000 * 60)) % 60) + "";
                            String timeString;
                            timeString = (hours.length() < 2) ? "0" + hours : hours;
                            timeString += ":" + ((minutes.length() < 2) ? "0" + minutes : minutes);
                            String msg = appContext.getString(R.string.APP_Block_TimeLimit_Message);
                            blockMessage = String.format(msg, timeString);
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    // The current slot is not allowed, so the message names the next listed slot.
                    buildBlockTimeMessage(app.timeSlots, slot);
                    return true;
                }
            }
        } catch (Exception e) {
            // A malformed current-time string or slot list ends up here and leaves the app
            // unlocked.
            e.printStackTrace();
            Log.i(TAG, "Exception in isEntityLocked()", e);
            return false;
        }
    }


    public String getBlockMessage() {
        // Holds the text from the most recent blocking decision made by any instance, or the
        // default text if none has been made yet.
        return blockMessage;
    }

    public void setAppUsageActive(boolean isActive) {
        SharedPreferences.Editor lockEditor = lockedPrefs.edit();
        lockEditor.putBoolean("isAppUsageActive", isActive);
        lockEditor.commit();
    }

    public boolean isPackageSaved(String packageName) {
        // True for any key equal to the package name, whichever value it holds; the locker thread
        // in TopControlService uses this so that it does not overwrite packages it already stored.
        return lockedPrefs.contains(packageName);
    }

    public void enableDatabase() {
        SharedPreferences.Editor lockEditor = lockedPrefs.edit();
        lockEditor.putBoolean("USING_DATABASE", true);
        lockEditor.commit();
    }

    /**
     * Touches only lockedPrefs, so the locked flag affects isAppLocked only for packages without a
     * database row and with slot string "0".
     */
    public void setPasswordProtected(String packageName) {

        SharedPreferences.Editor lockEditor = lockedPrefs.edit();

        lockEditor.putBoolean(packageName, true);
        lockEditor.putBoolean("password_set", true);

        lockEditor.commit();

    }

    public void setAppTimeRecorded(boolean isRecorded) {
        SharedPreferences.Editor lockEditor = lockedPrefs.edit();
        lockEditor.putBoolean("AppTimeRecorded", isRecorded);
        lockEditor.commit();
    }


    public String getTimeLine(String packageName) {
        String[] selectionArgs = {packageName};
        AppInfo app = AppsDatabase.getAppStatusDetails(appContext, columnNames, selectionArgs);
        // A database row wins even when its slots are "0"; the preference fallback also defaults
        // to "0", meaning no slot list.
        return (app == null) ? lockedPrefs.getString(packageName + "-TimeLine", "0") : app.timeSlots;
    }

    public void disableDatabase() {
        SharedPreferences.Editor lockEditor = lockedPrefs.edit();
        lockEditor.putBoolean("USING_DATABASE", false);
        lockEditor.commit();
    }

    public boolean isAppUpdate() {
        return lockedPrefs.getBoolean("APP_UPDATE", false);
    }

    public boolean hasActiveTimeLimit(String packageName) {
        String[] selectionArgs = {packageName};
        AppInfo appInfo = AppsDatabase.getAppStatusDetails(appContext, columnNames, selectionArgs);

        // True only when a row exists, has a slot list other than "0", and has a limit under a
        // day; for example, slots ",3,4," with a one-hour limit give true.
        return !(appInfo == null || (appInfo.timeSlots.equals("0") || appInfo.timeLimit >= (24 * 60 * 60 * 1000)));
    }

    public void setLoginUserName(String loginUserName) {
        SharedPreferences.Editor lockEditor = lockedPrefs.edit();
        lockEditor.putString("LoginUserName", loginUserName);
        lockEditor.commit();
    }

    public boolean isLoggedIn() {
        LoginProfile profile = AppsDatabase.getRACMiscDetails(appContext, profileKeys, null);
        // No profile row counts as logged out.
        if (profile == null) {
            return false;
        }

        return profile.loginState == 1;
    }

    public String getUserName() {
        LoginProfile profile = AppsDatabase.getRACMiscDetails(appContext, profileKeys, null);

        // An empty or null profile name falls back to the name stored by LoginStore.
        if (profile!=null && (profile.userName != null && !profile.userName.equals(""))) {
            return profile.userName;
        } else {
            return new LoginStore(appContext).getSavedName();
        }
    }

    public void setLoginPassword(String loginPassword) {
        SharedPreferences.Editor lockEditor = lockedPrefs.edit();
        lockEditor.putString("LoginPassword", loginPassword);
        lockEditor.commit();
    }

    public String getServerAccessToken() {
        LoginProfile profile = AppsDatabase.getRACMiscDetails(appContext, profileKeys, null);

        // The profile token is used when it is non-empty; otherwise the value comes from
        // LoginStore.
        if (profile!=null && (profile.accessToken != null && !profile.accessToken.equals(""))) {
            return profile.accessToken;
        } else {
            return new LoginStore(appContext).getUsername();
        }
    }

    public void setAccessToken(String loginAccessToken) {
        SharedPreferences.Editor lockEditor = lockedPrefs.edit();
        lockEditor.putString("LoginAccessToken", loginAccessToken);
        lockEditor.commit();
        // Mirrored to a PCUtils property so that getAccessToken can recover it if the preferences
        // entry is cleared.
        PCUtils.saveProperty("LoginAccessToken", loginAccessToken);
    }

    public String getServerRefreshToken() {
        LoginProfile profile = AppsDatabase.getRACMiscDetails(appContext, profileKeys, null);

        // An empty or null profile token falls back to TokenStore.
        if (profile!=null && (profile.refreshToken != null && !profile.refreshToken.equals(""))) {
            return profile.refreshToken;
        } else {
            return new TokenStore(appContext).getToken();
        }
    }

    public void setRefreshToken(String loginRefreshToken) {
        SharedPreferences.Editor lockEditor = lockedPrefs.edit();
        lockEditor.putString("LoginRefreshToken", loginRefreshToken);
        lockEditor.commit();
        // Mirrored to a PCUtils property for recovery by getRefreshToken.
        PCUtils.saveProperty("LoginRefreshToken", loginRefreshToken);
    }

    public boolean isSubscribed() {
        LoginProfile profile = AppsDatabase.getRACMiscDetails(appContext, profileKeys, null);

        // A missing profile counts as subscribed, which lets TopControlService start its locker
        // thread before any login data exists.
        if (profile == null) {
            return true;
        }

        return profile.userSubscription == 1;
    }

    /**
     * Each call replaces the static context and instance and builds a new manager, which reopens
     * both preference files; callers such as TopControlService call init before each use.
     */
    public static AppLockManager init(Context appContext) {
        AppLockManager.appContext = appContext;
        return instance = new AppLockManager(appContext);
    }

    public void resetTimeSpent() {
        AppsDatabase.updateRACMiscEntry(appContext, null, null, null, 0, null, null, null, null, null);
    }

    public Long getServerTime() {
        LoginProfile profile = AppsDatabase.getRACMiscDetails(appContext, profileKeys, null);

        // Returns the profile's browse_time value, or -1 when there is no profile or the value is
        // null.
        if (profile != null && (profile.browseTime != null)) {
            return profile.browseTime;
        } else {
            return (long) -1;
        }
    }

    public String getLoginPassword() {
        return lockedPrefs.getString("LoginPassword", "");
    }

    public String getAccessToken() {
        String acessToken = lockedPrefs.getString("LoginAccessToken", "");
        // When the preferences entry is empty, the PCUtils copy is read and, if present, written
        // back through setAccessToken, which stores it in both places again.
        if (TextUtils.isEmpty(acessToken)) {
            acessToken = PCUtils.readProperty("LoginAccessToken");
            if (!TextUtils.isEmpty(acessToken)) {
                setAccessToken(acessToken);
            }
        }
        return acessToken;
    }

    public String getRefreshToken() {
        String refreshToken = lockedPrefs.getString("LoginRefreshToken", "");
        // Same recovery as getAccessToken, for the refresh token.
        if (TextUtils.isEmpty(refreshToken)) {
            refreshToken = PCUtils.readProperty("LoginRefreshToken");
            if (!TextUtils.isEmpty(refreshToken)) {
                setRefreshToken(refreshToken);
            }
        }
        return refreshToken;
    }

    public boolean isAccessTokenExpired() {
        // With no expiry stored, the deadline defaults to 0, so the token always counts as
        // expired.
        return System.currentTimeMillis() >= lockedPrefs.getLong("AccessTokenTimeToLive", 0L);
    }

    public boolean isAppTimeRecorded() {
        return lockedPrefs.getBoolean("AppTimeRecorded", false);
    }

    public String getFcmToken() {
        String token = lockedPrefs.getString("FCMToken", "");
        if (TextUtils.isEmpty(token)) {
            token = PCUtils.readProperty("FCMToken");
            if (!TextUtils.isEmpty(token)) {
                // The restored token is saved together with the current version code.
                saveFcmToken(token, PCUtils.getVersionCode());
            }
        }
        // Reads the preferences entry again, so a token restored just above is returned, and an
        // empty string is returned when neither store has one.
        return lockedPrefs.getString("FCMToken", "");
    }
}
