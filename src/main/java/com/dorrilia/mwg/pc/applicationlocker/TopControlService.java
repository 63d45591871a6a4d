/*
 * Runs a sticky foreground service that polls the top activity and sends the user home when
 * AppLockManager reports that its package is blocked or its class is on the block list.
 * onStartCommand restarts a handler loop in which message 0 checks the front task and re-posts
 * itself every 300 ms. A blocked hit starts the home screen and queues message 1, which shows the
 * block toast and asks the system to kill the package's background processes. isBlockedComponent
 * sets the static toastMessage that killApp reads, so the two must run in that order on the
 * handler's thread. A BlockedPackagesLocker thread stores the resource block list as locked
 * entries; onDestroy starts the service again.
 */
package com.dorrilia.mwg.pc.applicationlocker;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class TopControlService extends Service {
    /**
     * Set in onCreate, onStartCommand and onBind.
     */
    public static TopControlService instance = null;
    /**
     * Set by startTopControl only when startService did not throw.
     */
    public static Intent serviceIntent = null;
    public static Context appContext = null;
    private static final String TAG = "TopControlService";
    private NotificationManager notificationManager;
    private Method setForegroundMethod;
    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    private Object[] setForegroundArgs = new Object[1];
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];
    /**
     * Filled with block_pkg in onCreate, then replaced in the BlockedPackagesLocker constructor
     * with block_pkg or block_pkg_9 depending on the API level, if the locker is created.
     * isBlockedComponent matches these entries against activity class names, while the locker
     * stores them as package names.
     */
    private String[] blockedPackages = null;
    /**
     * Written by isBlockedComponent on every non-null check and shown by killApp as the block
     * toast.
     */
    private static String toastMessage;

    private static final Class<?>[] setForegroundSignature = new Class[]{
            boolean.class};
    private static final Class<?>[] startForegroundSignature = new Class[]{
            int.class, Notification.class};
    private static final Class<?>[] stopForegroundSignature = new Class[]{
            boolean.class};


    /**
     * Registered with installationBlocker in onCreate; the "package" data scheme is needed because
     * package broadcasts carry package: URIs, and a filter without a scheme would not match them.
     */
    private static final IntentFilter packageFilter = createPackageFilter();
    private static final InstallationBlocker installationBlocker = new InstallationBlocker();
    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the home screen is started from a service
     * context, not from an activity.
     */
    private static final Intent homeIntent = createHomeIntent();
    DevicePolicyManager devicePolicyManager = null;
    ComponentName adminComponent = null;

    private ActivityManager activityManager = null;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // One poll: open the uninstall login when the device-admin screen is on top, block
                // the top component if needed, then schedule the next poll.
                case 0:
                    ComponentName componentName = getTopActivity();
                    // The login appears only when manage_apps is locked, and it is suppressed
                    // while the launch_from_settings flag is set.
                    if (isManageAppsEnabled() && componentName != null && componentName.getClassName().equals("com.android.settings.DeviceAdminAdd") && !isLaunchedFromSettings()) {
                        showUninstallLogin();
                    }
                    if (isBlockedComponent(componentName)) {
                        goHome();
                        Log.d(getClass().getSimpleName(), "test, app cheked: " + componentName);
                        // A zero delay still queues the kill behind this message, so it runs after
                        // goHome has been started.
                        sendMessageDelayed(createKillMessage(componentName), 0);
                    }
                    // Each poll schedules exactly one successor; onStartCommand removes any
                    // pending message 0 first, so repeated starts do not create parallel loops.
                    sendEmptyMessageDelayed(0, 300L);
                    break;
                case 1:
                    killApp(msg);
                    Log.d(getClass().getSimpleName(), "test, app killed: " + msg);
                    break;
                default:
                    break;
            }
        }
    };

    private Message createKillMessage(ComponentName componentName) {
        // The component travels in msg.obj; killApp returns early when it is null.
        return handler.obtainMessage(1, componentName);
    }

    public static void startTopControl(Context context) {
        try {
            Intent intent = new Intent(context, TopControlService.class);
            context.startService(intent);
            serviceIntent = intent;
            appContext = context;
        } catch (Exception e) {
            Log.e("TopControlService", "Exception while starting TopControlService", e);
        }
    }

    /**
     * Shows the toast from the last check, then kills by package name; a component whose string
     * contains "launcher" is never targeted.
     */
    private void killApp(Message msg) {
        if (msg.obj == null) {
            return;
        }
        ComponentName componentName = (ComponentName) msg.obj;

        if (componentName.toString().contains("launcher")) {
            Log.d(getClass().getSimpleName(), "Tried to kill launcher. That is bad=).");
            return;
        }

        Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 10, 10);
        toast.show();

        // The pid is needed only to decide whether the pre-API 8 restartPackage path runs.
        int pid = findProcessPid(componentName);

        // On API 8 and above the package name goes to a reflective killBackgroundProcesses call on
        // the activity manager, and any exception is swallowed. The pid is used only on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {

                final Method killBackgroundProcesses = activityManager.getClass().getMethod("killBackgroundProcesses",
                        new Class[]{String.class});
                final Object[] killObjects = {componentName.getPackageName()};
                killBackgroundProcesses.invoke(activityManager, killObjects);
            } catch (Exception e) {
                // Only api >= 8
            }
        } else if (pid != -1) {
            activityManager.restartPackage(componentName.getPackageName());
        }
    }

    private int findProcessPid(ComponentName componentName) {
        // Matches a process whose name equals the package name and returns -1 when none exists,
        // for example when the app runs only in a process with a suffixed name.
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            String processName = runningAppProcessInfo.processName;
            if (TextUtils.equals(processName, componentName.getPackageName())) {
                return runningAppProcessInfo.pid;
            }
        }
        return -1;

    }

    private static IntentFilter createPackageFilter() {
        IntentFilter result = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        result.addAction("android.intent.action.PACKAGE_CHANGED");
        result.addDataScheme("package");
        return result;
    }

    private static Intent createHomeIntent() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        return intent;
    }

    /**
     * The checks run in order: null, the manage_apps master switch (itself a lock entry in
     * AppLockManager), the home package, the package's own lock state, and finally the block list
     * matched case-insensitively against the activity class name. toastMessage is updated even
     * when the result is false.
     */
    private boolean isBlockedComponent(ComponentName componentName) {
        if (componentName == null) return false;
        String currentPackage = componentName.getPackageName();
        String currentActivity = componentName.getClassName();

        if (!AppLockManager.init(this).isAppLocked("manage_apps")) return false;

        if (currentPackage.equalsIgnoreCase(getHomePackageName())) return false;

        boolean isBlocked = AppLockManager.init(this).isAppLocked(currentPackage);
        toastMessage = AppLockManager.init(this).getBlockMessage();

        if (isBlocked) return isBlocked;
        else {
            for (String blockedActivity : blockedPackages) {
                if (blockedActivity.equalsIgnoreCase(currentActivity)) {
                    return true;
                }
            }
            return isBlocked;
        }
    }

    private boolean isManageAppsEnabled() {
        // Same master-switch test as the one at the start of isBlockedComponent.
        if (!AppLockManager.init(this).isAppLocked("manage_apps")) return false;
        return true;
    }

    private void showUninstallLogin() {
        try {
            Intent intent = new Intent(TopControlService.this, PCLoginActivity.class);
            intent.putExtra("Action", "UninstallParentalControl");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        } catch (Exception ex) {
            Log.d("Exception while launching PCValidateActivity activity ::", ex.getMessage());
        }

    }

    private boolean isLaunchedFromSettings() {
        // The flag is read from its own private preferences file; the shown code never writes it.
        SharedPreferences prefs = getSharedPreferences("launch_from_settings", MODE_PRIVATE);
        return prefs.getBoolean("launch_login", false);
    }

    private ComponentName getTopActivity() {
        // Only the front task is requested; an empty list yields null, which the poll treats as
        // nothing to block.
        List<ActivityManager.RunningTaskInfo> runTaskInfo = activityManager.getRunningTasks(1);
        Iterator<ActivityManager.RunningTaskInfo> iterator = runTaskInfo.iterator();
        if (iterator.hasNext()) { // Just need first object
            ActivityManager.RunningTaskInfo runningTaskInfo = iterator.next();
            return runningTaskInfo.topActivity;
        }
        return null;
    }

    private String getHomePackageName() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // Resolves the default home activity, so that whichever launcher is set is never blocked.
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return resolveInfo.activityInfo.packageName;
    }

    private void goHome() {
        startActivity(homeIntent);
    }

    private Thread lockerThread = null;

    private void startLockerThread() {
        // Allows at most one locker thread at a time and starts it only for subscribed users; the
        // thread clears lockerThread when it finishes, so a later start can run it again.
        if (lockerThread == null && AppLockManager.init(this).isSubscribed()) {
            lockerThread = new Thread(new BlockedPackagesLocker(this));
            lockerThread.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported because null is returned, but the instance is still recorded.
        instance = this;
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The activity manager must exist before any poll or locker work uses it.
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        blockedPackages = getResources().getStringArray(R.array.block_pkg);

        startLockerThread();

        Context context = TopApplication.getAppContext();
        instance = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        registerReceiver(installationBlocker, packageFilter);

        try {
            // On platforms that have startForeground the method returns here, so the notification
            // below is not built in onCreate and the service goes foreground in onStartCommand
            // instead.
            startForegroundMethod = getClass().getMethod("startForeground", startForegroundSignature);
            stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundSignature);
            return;
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            startForegroundMethod = stopForegroundMethod = null;
        }
        try {
            // Reached only when startForeground is missing; a platform without setForeground as
            // well stops the service with IllegalStateException.
            setForegroundMethod = getClass().getMethod("setForeground", setForegroundSignature);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
        }


        String appName = context.getString(R.string.ApplicationName);

        Notification notification = new Notification(R.drawable.ic_launcher, appName,
                0);

        notification.flags |= Notification.FLAG_NO_CLEAR
                | Notification.FLAG_FOREGROUND_SERVICE;
        CharSequence appTitle = context.getText(R.string.ApplicationName);
        CharSequence appDescription = context.getText(R.string.Protectedby);
        Intent notificationIntent = new Intent(this, TopControlService.class);
        PendingIntent contentIntent = PendingIntent.getService(this, 0,
                notificationIntent, 0);
        // Uses the same id as onStartCommand, so both calls show a single notification.
        startForeground(64204, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The polls of this instance end here; the service sends the user home and immediately
        // starts itself again, so stopping it does not end monitoring.
        handler.removeCallbacksAndMessages(null);
        goHome();
        startTopControl(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);

        startLockerThread();

        Context context = TopApplication.getAppContext();
        instance = this;
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        CharSequence appTitle = null;
        CharSequence appDescription = null;
        PendingIntent contentIntent = null;
        String appName = context.getString(R.string.ApplicationName);

        Notification notification = new Notification(R.drawable.ic_launcher, appName,
                0);

        notification.flags |= Notification.FLAG_NO_CLEAR
                | Notification.FLAG_FOREGROUND_SERVICE;

        appTitle = context.getString(R.string.ApplicationName);
        appDescription = context.getString(R.string.Protectedby);
        Intent notificationIntent = new Intent(this, TopControlService.class);
        contentIntent = PendingIntent.getService(this, 0,
                notificationIntent, 0);
        startForeground(64204, notification);
        return START_STICKY;
    }

    void invokeSafely(Method method, Object[] args) {
        // Only InvocationTargetException and IllegalAccessException are caught and logged; other
        // exceptions, such as a wrong argument count, reach the caller.
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Log.w("Chico browser", "Caramba! Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            Log.w("Chico browser", "Caramba! Unable to invoke method", e);
        }
    }


    /**
     * Its constructor replaces the outer blockedPackages before the thread starts, so the poll and
     * the locker share one list.
     */
    private class BlockedPackagesLocker implements Runnable {
        private Context context;

        public BlockedPackagesLocker(Context context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                blockedPackages = context.getResources().getStringArray(R.array.block_pkg);
            } else {
                blockedPackages = context.getResources().getStringArray(R.array.block_pkg_9);
            }
            this.context = context;
        }

        @Override
        public void run() {
            try {
                for (String blockedPackage : blockedPackages) {
                    try {
                        // isPackageSaved checks the lockedPrefs key that lockAndCheckApp writes,
                        // so packages stored by an earlier run, or set by the parent, are left
                        // untouched.
                        if (!AppLockManager.init(TopApplication.getAppContext()).isPackageSaved(blockedPackage)) {
                            // Stored as locked with slot string "0", which isAppLocked treats as
                            // no time slots; the inner catch lets one failing package be skipped
                            // without stopping the rest.
                            AppLockManager.init(TopApplication.getAppContext()).lockAndCheckApp(blockedPackage, true, "0", false);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in TopControl Activity LockBlockedPackages Blocker,Package Name:" + blockedPackage, e);
                    }
                }
                // Runs after the whole list has been processed: time spent is reset and the update
                // flag is cleared.
                AppLockManager.init(TopApplication.getAppContext()).resetTimeSpent();
                AppLockManager.init(TopApplication.getAppContext()).setAppUpdate(false);
            } finally {
                // Cleared in finally, so an exception still lets startLockerThread start a new
                // thread.
                lockerThread = null;
            }
        }
    }
}
