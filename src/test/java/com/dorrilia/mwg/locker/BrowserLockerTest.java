/*
 * Checks the browser's own daily usage limit and the apps payload that is sent to the RAC server
 * in StubServers. Each test registers through Harness, then drives a real activity or
 * ServerClient. It then reads back what StubServers.rac received, the locker database row, toasts
 * and dialogs. The location tests need a fixed order: grant permissions, create LocationTracker,
 * idle the looper, and only then simulate a fix on the shadow LocationManager.
 */
package com.dorrilia.mwg.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.WithStandInServers;
import com.dorrilia.mwg.pc.applicationlocker.AppBlockService;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.AppsDatabase;
import com.dorrilia.mwg.pc.filter.LoginState;
import com.dorrilia.mwg.pc.server.ServerClient;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;
import com.dorrilia.mwg.stubserver.StubServers;
import com.dorrilia.mwg.ui.activities.LocationTracker;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BrowserLockerTest extends WithStandInServers {
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Registration comes first because later steps use Harness.app() and compare uploaded
		// payloads with Harness.DEVICE.
		Harness.register();
		app = Harness.app();
	}

	@Test
	public void browserShowsTimeLeftAndReportsTheTimeSpent() throws Exception {
		String[] own = { app.getPackageName() };
		AppLockManager lock = AppLockManager.init(app);
		// The manage_apps row is written before the browser's own row. The own package is stored
		// unlocked with the slot string ,1,2,3, and gets the usage figures on the next line.
		lock.setAppLocked("manage_apps", true, "0", false);
		lock.setAppLocked(own[0], false, ",1,2,3,", false);
		AppsDatabase.setAppUsageTimeLimits4Day(app, 7200000L, 1800000L, own); // 2 h a day, 30 min used

		ActivityController<MPCBrowserMain> browser = Robolectric.buildActivity(MPCBrowserMain.class, Harness.launcher()).setup();
		// The expected text is the 2 h limit minus the 30 min used, giving 01:30 in
		// Browsing_Time_Left. waitFor polls because the toast may appear only after setup returns.
		String left = app.getString(R.string.Browsing_Time_Left, "01:30");
		Harness.waitFor(() -> left.equals(ShadowToast.getTextOfLatestToast()));

		// getServerTime must match the wall clock to within 5 s, which lets it serve as the moment
		// the page was resumed.
		long resumed = lock.getServerTime();
		assertTrue(Math.abs(System.currentTimeMillis() - resumed) < 5000);
		browser.get().resetUsageStart(resumed - 15000); // 15 s on the page
		// Pausing ends the usage period and leads to an upload. waitFor blocks until the RAC
		// server holds a payload for this device.
		browser.pause();
		Harness.waitFor(() -> StubServers.rac.lastPayload(Harness.DEVICE) != null);
		long spent = new JSONObject(StubServers.rac.lastPayload(Harness.DEVICE)).getJSONArray("apps").getJSONObject(0)
				.getLong("time_spent");
		// The expected time_spent is the 1800000 ms already used plus the 15000 ms on the page,
		// which gives 1815000. The extra 5000 ms window allows for real time that passes between
		// resetUsageStart and pause.
		assertTrue(spent >= 1815000 && spent < 1820000);
		// The uploaded total must equal the timeSpent stored in the locker row, so upload and
		// database agree.
		assertEquals(spent, AppsDatabase.getAppStatusDetails(app, lock.columnNames, own).timeSpent);
	}

	@Test
	public void payloadCarriesTheLastKnownLocationOnlyWhenThereIsOne() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationTracker.getInstance(app);
		// Idling runs whatever the new LocationTracker posted to the main looper before any
		// payload is built.
		shadowOf(Looper.getMainLooper()).idle();
		ServerClient client = new ServerClient(app);
		// Before any fix exists, the payload has no latitude key at all.
		JSONObject payload = new JSONObject(client.buildAppsPayload(new ArrayList<>(), false, true, true, false));
		assertFalse(payload.has("latitude"));

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(47.5);
		fix.setLongitude(8.25);
		fix.setTime(System.currentTimeMillis());
		// The simulated fix is what buildAppsPayload reports next. The same client is reused, so
		// each call builds a fresh payload from the latest location.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		payload = new JSONObject(client.buildAppsPayload(new ArrayList<>(), false, true, true, false));
		assertEquals(47.5, payload.getDouble("latitude"), 1e-9);
		assertEquals(8.25, payload.getDouble("longitude"), 1e-9);
		assertEquals(Harness.DEVICE, payload.getString("device_id"));
	}

	@Test
	public void aDisconnectedTrackerStillGivesTheLastFix() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationTracker tracker = LocationTracker.getInstance(app);
		Harness.idle();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(47.5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		Harness.idle();
		// Even after disconnect, getLastLocation still returns the fix received earlier, latitude
		// 47.5.
		tracker.disconnect();
		assertEquals(47.5, tracker.getLastLocation().getLatitude(), 1e-9);
	}

	@Test
	public void deviceAdminResultInitializesAndAsksForUsageAccess() throws Exception {
		// com.game is made resolvable as a launcher app, so initialization has an app to create a
		// row for; hasAppRecord checks that row below.
		Locker.resolves(Locker.launcherIntent(), "com.game", "Game");
		// Usage access is set to MODE_IGNORED, so the login screen ends by asking for it in a
		// dialog.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
				app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
		PCLoginActivity login = Robolectric.buildActivity(PCLoginActivity.class,
				new Intent(app, PCLoginActivity.class).putExtra("Action", "StartUp")).setup().get();
		// The result for request code 111 with RESULT_OK is the device admin result named in the
		// test. It must set the login state, write locker rows, upload and start AppBlockService.
		shadowOf(login).callOnActivityResult(111, Activity.RESULT_OK, null);
		Harness.waitFor(login::isFinishing);

		assertTrue(new LoginState(app).getState());
		assertTrue(AppLockManager.init(app).isAppLocked("manage_apps"));
		assertTrue(AppLockManager.init(app).hasAppRecord("com.game"));
		assertEquals(Harness.DEVICE, new JSONObject(StubServers.rac.lastPayload(Harness.DEVICE)).getString("device_id"));
		assertEquals(AppBlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		AlertDialog usage = null;
		// Takes the last plain AlertDialog that was shown. ProgressDialog is excluded because it
		// also extends AlertDialog.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof AlertDialog && !(shown instanceof ProgressDialog)) usage = (AlertDialog) shown;
		}
		assertEquals(String.format(app.getString(R.string.Apps_usage_message), app.getString(R.string.ApplicationName)),
				shadowOf(usage).getMessage().toString());
		// Confirming the dialog and idling must open the system usage access settings from the
		// login activity.
		usage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
	}
}
