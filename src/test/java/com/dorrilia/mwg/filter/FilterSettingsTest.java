/*
 * Tests the EnableFilter checkbox of PCSettingsActivity against the filter server in StubServers.
 * Each test starts registered with the filter fully on, which filterOn sets in three places
 * together: the manage_apps lock, LoginState and the active device admin. The assertions read
 * those same three back. clickFilter builds the screen with a password in its pass extra, as
 * PCLoginActivity passes it, and clicks the checkbox once. From the on state that click tries to
 * switch the filter off; from the off state it switches it on.
 */
package com.dorrilia.mwg.filter;

import static com.dorrilia.mwg.Harness.app;
import static com.dorrilia.mwg.Harness.hash;
import static com.dorrilia.mwg.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.WithStandInServers;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.MGDeviceAdmin;
import com.dorrilia.mwg.pc.filter.LoginState;
import com.dorrilia.mwg.pc.ui.PCSettingsActivity;
import com.dorrilia.mwg.stubserver.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job e: the filter switch of PCSettingsActivity. Starts with the filter and device admin on. */
@RunWith(RobolectricTestRunner.class)
public class FilterSettingsTest extends WithStandInServers {

	/**
	 * Kept as fields so tests set and check the device admin through the same DevicePolicyManager
	 * and component.
	 */
	private final DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
	private final ComponentName admin = new ComponentName(app(), MGDeviceAdmin.class);
	private ActivityController<PCSettingsActivity> screen;
	private PCSettingsActivity settings;
	private CheckBoxPreference filter;

	@Before
	public void setUp() throws Exception {
		Registered.register();
		filterOn(true);
	}

	/**
	 * Sets or clears all three marks of the filter state together, so the screen starts from a
	 * consistent state.
	 */
	private void filterOn(boolean on) {
		AppLockManager.init(app()).lockAndCheckApp("manage_apps", on, "0", false);
		new LoginState(app()).setState(on);
		if (on) {
			shadowOf(dpm).setActiveAdmin(admin);
		} else {
			dpm.removeActiveAdmin(admin);
		}
	}

	private void clickFilter(String password) {
		// setup runs the activity through create, start and resume, so the preference screen
		// exists before the click.
		screen = Robolectric.buildActivity(PCSettingsActivity.class,
				new Intent(app(), PCSettingsActivity.class).putExtra("pass", password)).setup();
		settings = screen.get();
		filter = (CheckBoxPreference) settings.findPreference("EnableFilter");
		filter.performClick(settings.getPreferenceScreen());
	}

	@Test
	public void uncheckingWithTheRightPasswordTurnsTheFilterAndDeviceAdminOff() {
		clickFilter(hash(Harness.PASSWORD));
		// Switching off waits on the server's answer (see the wrong-password case), so the admin
		// state is polled rather than read right after the click.
		waitFor(() -> !dpm.isAdminActive(admin));
		assertFalse(AppLockManager.init(app()).isAppLocked("manage_apps"));
		assertFalse(new LoginState(app()).getState());
		assertFalse(filter.isChecked());
	}

	@Test
	public void serverSayingNoRechecksTheBoxAndShowsTheFailureDialog() {
		clickFilter(hash("wrong"));
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("Filter switch off failed. Try again later.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// The click unchecked the box, so finding it checked again shows that the refusal undid
		// the click.
		assertTrue(filter.isChecked());
		assertTrue(new LoginState(app()).getState());
	}

	@Test
	public void checkingLocksManageAppsSetsTheFilterStateAndAsksForDeviceAdmin() {
		// Starts from off, so this click checks the box.
		filterOn(false);
		clickFilter(hash(Harness.PASSWORD));
		assertTrue(AppLockManager.init(app()).isAppLocked("manage_apps"));
		assertTrue(new LoginState(app()).getState());
		// Android activates a device admin only with the user's consent, so the screen asks
		// through ACTION_ADD_DEVICE_ADMIN for a result.
		Intent ask = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
	}

	@Test
	public void leavingBeforeTheServerSaysNoKeepsTheFilterAndDeviceAdminOn() {
		clickFilter(hash("wrong"));
		// The screen is paused while the request is still outstanding; the refusal still rechecks
		// the box and leaves the admin and the lock in place.
		screen.pause();
		waitFor(filter::isChecked);
		assertTrue(dpm.isAdminActive(admin));
		assertTrue(AppLockManager.init(app()).isAppLocked("manage_apps"));
	}

	@Test
	public void anErrorPageInsteadOfTheAnswerRechecksTheBox() {
		// An HTTP 503 error page in place of the expected answer must also leave the box checked.
		StubServers.filter.setErrorStatus(503);
		clickFilter(hash(Harness.PASSWORD));
		waitFor(filter::isChecked);
	}
}
