package com.dorrilia.mwg.pc.applicationlocker;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dorrilia.mwg.pc.server.ServerClient;
import com.dorrilia.mwg.pc.server.TimeUtil;
import com.dorrilia.mwg.pc.ui.AppUsageActivateActivity;
import com.dorrilia.mwg.pc.ui.DeviceAdminActivateActivity;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;

/**
 * Starts TopControlService and, every 10 s, advances the stored server time, refreshes the app
 * statuses from the server once per TimeUtil.refreshIntervalMs, and brings back the device-admin
 * or usage-access screen that is still needed.
 */
public class AppBlockService extends Service {
    private static final String TAG = "AppBlockService";
    private static final long TICK_MS = 10000L;

    public static boolean serviceRunning = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ticking = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            try {
                onTick();
            } catch (Exception e) {
                Log.e(TAG, "Exception in tick", e);
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TopControlService.startTopControl(getApplicationContext());
        // A repeated start keeps the running loop, so the stored time is not advanced twice.
        if (!ticking) {
            ticking = true;
            handler.post(tick);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        ticking = false;
        serviceRunning = false;
        super.onDestroy();
    }

    private void onTick() {
        final Context context = getApplicationContext();
        TimeUtil.updateTime(context);

        long now = System.currentTimeMillis();
        if (TimeUtil.isNetworkOnline(context) && now - TimeUtil.lastRefreshMs >= TimeUtil.refreshIntervalMs) {
            TimeUtil.lastRefreshMs = now;
            new Thread() {
                public void run() {
                    new ServerClient(context).updateAppsStatusFromServer();
                }
            }.start();
        }

        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!dpm.isAdminActive(new ComponentName(context, MGDeviceAdmin.class))) {
            if (!TopApplication.deviceAdminScreenShowing) {
                startScreen(DeviceAdminActivateActivity.class);
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH
                && PCLoginActivity.needsUsageAccess(context)) {
            if (!TopApplication.appUsageScreenShowing) {
                startScreen(AppUsageActivateActivity.class);
            }
        }
    }

    private void startScreen(Class<?> activity) {
        try {
            Intent intent = new Intent(this, activity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Exception while starting " + activity.getSimpleName(), e);
        }
    }
}
