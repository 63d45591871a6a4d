/*
 * Drives the locker's background services by hand: AppLockerLauncher queues AppBlockService, and
 * AppBlockService queues TopControlService. The task list of the shadow ActivityManager decides
 * which app is on top when each poll runs. Results are read from the shadow application's queue of
 * started activities and from toasts. Order matters: each service is built from the intent the
 * previous one queued, and the looper must be advanced after every change of top app for a poll to
 * see it.
 */
package com.dorrilia.mwg.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.applicationlocker.AppBlockService;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.AppLockerLauncher;
import com.dorrilia.mwg.pc.applicationlocker.AppsDatabase;
import com.dorrilia.mwg.pc.applicationlocker.MGDeviceAdmin;
import com.dorrilia.mwg.pc.applicationlocker.TopApplication;
import com.dorrilia.mwg.pc.applicationlocker.TopControlService;
import com.dorrilia.mwg.pc.ui.AppUsageActivateActivity;
import com.dorrilia.mwg.pc.ui.DeviceAdminActivateActivity;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LockerServiceTest {
	private Application app;
	/**
	 * Shadow of the application; the tests drain its queues of started activities and services.
	 */
	private ShadowApplication started;
	private AppLockManager lock;

	@Before
	public void setUp() throws Exception {
		Harness.register();
		app = Harness.app();
		started = shadowOf(app);
		lock = AppLockManager.init(app);
		// Makes a home app resolvable, which is later locked yet must never be sent home.
		Locker.resolves(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.example.home", "Home");
	}

	/**
	 * Makes pkg the only running task, then advances the main looper by 300 ms so that polls
	 * scheduled in that time run against it.
	 */
	private void onTop(String pkg, String cls) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, cls);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private Intent nextActivity() {
		return started.getNextStartedActivity();
	}

	@Test
	public void launchedLockerSendsLockedAppsHomeWithTheirMessage() {
		// manage_apps acts as the switch: once it is unlocked further down, com.game stops being
		// sent home.
		lock.setAppLocked("manage_apps", true, "0", false);
		lock.setAppLocked("com.game", true, "0", false);
		lock.setAppLocked("com.example.home", true, "0", false);
		lock.setAppLocked("com.acme.launcher", true, "0", false);
		// With device admin active and usage access allowed, the service polls without opening
		// either activation screen.
		shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, MGDeviceAdmin.class));
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
				app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);

		// launch only queues the service start, so the test creates each service itself from the
		// queued intent.
		new AppLockerLauncher().launch(app);
		Intent blockService = started.getNextStartedService();
		assertEquals(AppBlockService.class.getName(), blockService.getComponent().getClassName());
		Robolectric.buildService(AppBlockService.class, blockService).create().startCommand(0, 1);
		assertTrue(AppBlockService.serviceRunning);
		Intent topService = started.getNextStartedService();
		assertEquals(TopControlService.class.getName(), topService.getComponent().getClassName());
		Robolectric.buildService(TopControlService.class, topService).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle(); // first poll: nothing on top yet
		assertNull(nextActivity());

		onTop("com.game", "com.game.Main");
		// A locked app on top produces a home-category intent and the plain block message toast.
		assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals(app.getString(R.string.APP_Block_Message), ShadowToast.getTextOfLatestToast());
		// Drains the remaining intents so later null checks see only new starts.
		while (nextActivity() != null) { }

		int toasts = ShadowToast.shownToastCount();
		// The locked home app and the locked com.acme.launcher bring no new toast, and the home
		// app brings no intent either.
		onTop("com.example.home", "com.example.home.Main");
		assertNull(nextActivity());
		onTop("com.acme.launcher", "com.acme.launcher.Main");
		assertEquals(toasts, ShadowToast.shownToastCount());
		while (nextActivity() != null) { }

		// With manage_apps unlocked, the still-locked com.game is left alone.
		lock.lockAndCheckApp("manage_apps", false, "0", false);
		onTop("com.game", "com.game.Main");
		assertNull(nextActivity());

		lock.lockAndCheckApp("manage_apps", true, "0", false);
		// The settings screen that adds a device admin leads to PCLoginActivity with the
		// UninstallParentalControl action, and no toast is shown.
		onTop("com.android.settings", "com.android.settings.DeviceAdminAdd");
		Intent login = nextActivity();
		assertEquals(PCLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("UninstallParentalControl", login.getStringExtra("Action"));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void serviceAsksForDeviceAdminThenUsageAccessAndAdvancesServerTime() {
		// Each service tick adds 10000 ms to the stored time: 1704621600000 becomes 1704621610000
		// after the first idle, and 1704621620000 ten seconds later.
		AppsDatabase.setCurrentTime(app, "1704621600000_sep_UTC");
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
				AppOpsManager.MODE_IGNORED);
		// Device admin is not active and usage access is ignored, so the first poll opens
		// DeviceAdminActivateActivity.
		ServiceController<AppBlockService> service = Robolectric.buildService(AppBlockService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DeviceAdminActivateActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertEquals("1704621610000_sep_UTC", AppsDatabase.getCurrentTime(app));

		// While this static flag is set, the service does not open the screen again, although the
		// time keeps advancing.
		TopApplication.deviceAdminScreenShowing = true; // the screen is showing
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(nextActivity());
		assertEquals("1704621620000_sep_UTC", AppsDatabase.getCurrentTime(app));

		// Once admin is active, the next tick moves on to asking for usage access.
		shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, MGDeviceAdmin.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(AppUsageActivateActivity.class.getName(), nextActivity().getComponent().getClassName());
		// The matching flag for the usage screen likewise stops it from being opened again.
		TopApplication.appUsageScreenShowing = true;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(nextActivity());

		// With usage access allowed and the flag cleared, no activation screen opens.
		TopApplication.appUsageScreenShowing = false;
		shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(nextActivity());
		// Destroying the service clears the static serviceRunning flag.
		service.destroy();
		assertFalse(AppBlockService.serviceRunning);
	}

	@Test
	public void subscribedUserGetsTheListedPackagesLockedUnlessSavedBefore() throws Exception {
		// Writes 1 into the fifth RAC misc field and leaves the others null.
		AppsDatabase.updateRACMiscEntry(app, null, null, null, null, 1, null, null, null, null);
		// com.android.chrome is saved unlocked beforehand and must stay unlocked.
		// com.android.browser has no row and must end up saved and locked.
		lock.lockAndCheckApp("com.android.chrome", false, "0", false);
		// Creating the service is enough here; there is no startCommand. waitFor then polls until
		// the browser row is saved.
		Robolectric.buildService(TopControlService.class).create();
		Harness.waitFor(() -> AppLockManager.init(app).isPackageSaved("com.android.browser"));
		assertTrue(AppLockManager.init(app).isAppLocked("com.android.browser"));
		assertFalse(AppLockManager.init(app).isAppLocked("com.android.chrome"));
	}

	@Test
	public void lockedAppOnTopIsKilled() {
		lock.setAppLocked("manage_apps", true, "0", false);
		lock.setAppLocked("com.game", true, "0", false);
		Robolectric.buildService(TopControlService.class).create().startCommand(0, 1);
		onTop("com.game", "com.game.Main");
		// The shadow records the package passed to killBackgroundProcesses, which must be the
		// locked app seen on top.
		assertEquals("com.game", shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
	}
}
