package com.dorrilia.mwg.pc.server;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.applicationlocker.AppInfo;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.AppsDatabase;
import com.dorrilia.mwg.pc.filter.FilterClient;
import com.dorrilia.mwg.ui.activities.LocationTracker;
import com.dorrilia.mwg.util.DebugLog;
import com.dorrilia.mwg.util.HttpMethod;
import com.dorrilia.mwg.util.HttpRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Client of the remote app control server at R.string.rac_server_url. Every request is
 * synchronous (except deleteAllAppsOnServer) and carries the device id and the server tokens.
 */
public class ServerClient {
    private static final String TAG = "ServerClient";

    private Context context;
    private String baseUrl;

    public ServerClient(Context context) {
        this.context = context;
        this.baseUrl = context.getString(R.string.rac_server_url);
    }

    private HttpRequestHelper newRequest(String path) {
        HttpRequestHelper request = new HttpRequestHelper(baseUrl + path);
        AppLockManager appLock = AppLockManager.init(context);
        request.addHeader("RAC-DeviceId", FilterClient.getMacId(context));
        request.addHeader("RAC-AccessToken", appLock.getServerAccessToken());
        request.addHeader("RAC-RefreshToken", appLock.getServerRefreshToken());
        return request;
    }

    /**
     * JSON text with the device details and the given apps; onlyModified skips apps without the
     * modified flag, and the other flags add status (0 locked, 1 not), time_slots with
     * time_limit, and time_spent. Returns null if the JSON cannot be built.
     */
    public String buildAppsPayload(List<AppInfo> apps, boolean onlyModified, boolean withStatus, boolean withSchedule,
                                   boolean withUsage) {
        try {
            AppLockManager appLock = AppLockManager.init(context);
            JSONObject payload = new JSONObject();
            payload.put("device_id", FilterClient.getMacId(context));
            payload.put("user_name", appLock.getUserName());
            payload.put("fcm_token", appLock.getFcmToken());

            // The location is optional: without one the payload is still sent.
            try {
                Location location = LocationTracker.getInstance(context).getLastLocation();
                if (location != null) {
                    payload.put("latitude", location.getLatitude());
                    payload.put("longitude", location.getLongitude());
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while reading the location", e);
            }

            JSONArray appArray = new JSONArray();
            for (AppInfo app : apps) {
                if (onlyModified && !app.isModified) {
                    continue;
                }
                JSONObject item = new JSONObject();
                item.put("package_name", app.packageName);
                item.put("title", app.title);
                if (withStatus) {
                    item.put("status", app.locked ? 0 : 1);
                }
                if (withSchedule) {
                    item.put("time_slots", app.timeSlots);
                    item.put("time_limit", app.timeLimit);
                }
                if (withUsage) {
                    item.put("time_spent", app.timeSpent);
                }
                appArray.put(item);
            }
            payload.put("apps", appArray);
            return payload.toString();
        } catch (Exception e) {
            Log.e(TAG, "Exception in buildAppsPayload", e);
            return null;
        }
    }

    private boolean postApps(String json) {
        try {
            HttpRequestHelper request = newRequest("apps");
            request.addHeader("Content-Type", "application/json");
            request.setJsonBody(new JSONObject(json));
            request.execute(HttpMethod.POST);
            DebugLog.logInfo(TAG, "POST apps: " + request.getResponseText());
            return "ok".equals(new JSONObject(request.getResponseText()).optString("result"));
        } catch (Exception e) {
            Log.e(TAG, "Exception in postApps: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sends the payload of buildAppsPayload; on success every app's modified flag is cleared.
     */
    public boolean updateAppsStatusToServer(String json) {
        boolean updated = postApps(json);
        if (updated) {
            AppsDatabase.resetModifiedFlags(context, 0);
        }
        return updated;
    }

    /**
     * Stores the server's clock and zone and applies each app's status, slots and limit.
     */
    public void updateAppsStatusFromServer() {
        try {
            HttpRequestHelper request = newRequest("apps");
            request.execute(HttpMethod.GET);
            DebugLog.logInfo(TAG, "GET apps: " + request.getResponseText());
            JSONObject reply = new JSONObject(request.getResponseText());

            AppsDatabase.setCurrentTime(context, reply.getLong("server_time") + "_sep_" + reply.getString("time_zone"));
            AppLockManager appLock = AppLockManager.init(context);
            appLock.setSavedTime(SystemClock.elapsedRealtime());

            JSONArray appArray = reply.optJSONArray("apps");
            if (appArray == null) {
                return;
            }
            for (int i = 0; i < appArray.length(); i++) {
                JSONObject item = appArray.getJSONObject(i);
                String packageName = item.getString("package_name");
                boolean locked = item.getInt("status") == 0;
                String timeSlots = item.optString("time_slots", "0");
                if (TextUtils.isEmpty(timeSlots)) {
                    timeSlots = "0";
                }

                if (appLock.hasAppRecord(packageName)) {
                    appLock.lockAndCheckApp(packageName, locked, timeSlots, false);
                } else {
                    appLock.setAppLocked(packageName, locked, timeSlots, false);
                }
                if (item.has("time_limit")) {
                    AppsDatabase.setAppUsageTimeLimits4Day(context, item.getLong("time_limit"), null,
                            new String[]{packageName});
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in updateAppsStatusFromServer: " + e.getMessage());
        }
    }

    /**
     * Sends the request on its own thread, since callers run on the main thread.
     */
    public void deleteAllAppsOnServer() {
        new Thread() {
            public void run() {
                HttpRequestHelper request = newRequest("apps");
                request.execute(HttpMethod.DELETE);
                DebugLog.logInfo(TAG, "DELETE apps: " + request.getResponseText());
            }
        }.start();
    }

    /**
     * Adds the browsing seconds to this app's time spent and reports the app's usage.
     */
    public void updateBrowsingTime(long seconds, Context ctx) {
        String packageName = ctx.getPackageName();
        String[] selectionArgs = {packageName};
        if (!AppsDatabase.setAppUsageTimeLimits4Day(ctx, null, seconds * 1000, selectionArgs)) {
            return;
        }
        AppInfo app = AppsDatabase.getAppStatusDetails(ctx, AppLockManager.init(ctx).columnNames, selectionArgs);
        if (app == null) {
            return;
        }
        app.title = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
        List<AppInfo> apps = new ArrayList<AppInfo>();
        apps.add(app);
        String json = buildAppsPayload(apps, false, false, false, true);
        if (json != null) {
            postApps(json);
        }
    }

    /**
     * The browser's time left today as HH:MM in R.string.Browsing_Time_Left, or null while it has
     * no active time limit.
     */
    public String getBrowsingTimeLeft() {
        String packageName = context.getPackageName();
        AppLockManager appLock = AppLockManager.init(context);
        if (!appLock.hasActiveTimeLimit(packageName)) {
            return null;
        }
        AppInfo app = AppsDatabase.getAppStatusDetails(context, appLock.columnNames, new String[]{packageName});
        if (app == null) {
            return null;
        }
        long left = Math.max(0, app.timeLimit - app.timeSpent);
        long hours = left / (60 * 60 * 1000);
        long minutes = (left / (60 * 1000)) % 60;
        return context.getString(R.string.Browsing_Time_Left, String.format(Locale.US, "%02d:%02d", hours, minutes));
    }
}
