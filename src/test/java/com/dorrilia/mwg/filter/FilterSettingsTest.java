package com.dorrilia.mwg.filter;

import static com.dorrilia.mwg.filter.Registered.ctx;
import static com.dorrilia.mwg.filter.Registered.hash;
import static com.dorrilia.mwg.filter.Registered.waitFor;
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

import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.MGDeviceAdmin;
import com.dorrilia.mwg.pc.filter.LoginState;
import com.dorrilia.mwg.pc.ui.PCSettingsActivity;
import com.dorrilia.mwg.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job e: the filter switch of PCSettingsActivity. Starts with the filter and device admin on. */
@RunWith(RobolectricTestRunner.class)
public class FilterSettingsTest {

	private final DevicePolicyManager dpm = (DevicePolicyManager) ctx().getSystemService(Context.DEVICE_POLICY_SERVICE);
	private final ComponentName admin = new ComponentName(ctx(), MGDeviceAdmin.class);
	private PCSettingsActivity settings;
	private CheckBoxPreference filter;

	@Before
	public void setUp() throws Exception {
		StubServers.startAll();
		Registered.register();
		filterOn(true);
	}

	@After
	public void tearDown() {
		StubServers.stopAll();
	}

	private void filterOn(boolean on) {
		AppLockManager.init(ctx()).lockAndCheckApp("manage_apps", on, "0", false);
		new LoginState(ctx()).setState(on);
		if (on) {
			shadowOf(dpm).setActiveAdmin(admin);
		} else {
			dpm.removeActiveAdmin(admin);
		}
	}

	private void clickFilter(String password) {
		settings = Robolectric.buildActivity(PCSettingsActivity.class,
				new Intent(ctx(), PCSettingsActivity.class).putExtra("pass", password)).setup().get();
		filter = (CheckBoxPreference) settings.findPreference("EnableFilter");
		filter.performClick(settings.getPreferenceScreen());
	}

	@Test
	public void uncheckingWithTheRightPasswordTurnsTheFilterAndDeviceAdminOff() {
		clickFilter(hash(Registered.PASSWORD));
		waitFor(() -> !AppLockManager.init(ctx()).isAppLocked("manage_apps"));
		assertFalse(new LoginState(ctx()).getState());
		assertFalse(dpm.isAdminActive(admin));
		assertFalse(filter.isChecked());
	}

	@Test
	public void serverSayingNoRechecksTheBoxAndShowsTheFailureDialog() {
		clickFilter(hash("wrong"));
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("Filter switch off failed. Try again later.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertTrue(filter.isChecked());
		assertTrue(new LoginState(ctx()).getState());
	}

	@Test
	public void checkingLocksManageAppsSetsTheFilterStateAndAsksForDeviceAdmin() {
		filterOn(false);
		clickFilter(hash(Registered.PASSWORD));
		assertTrue(AppLockManager.init(ctx()).isAppLocked("manage_apps"));
		assertTrue(new LoginState(ctx()).getState());
		Intent ask = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
	}
}
