package com.dorrilia.mwg.filter;

import static com.dorrilia.mwg.filter.Registered.ctx;
import static com.dorrilia.mwg.filter.Registered.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.MGDeviceAdmin;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;
import com.dorrilia.mwg.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job g: uninstall from the preferences screen after the parent login. */
@RunWith(RobolectricTestRunner.class)
public class UninstallTest {

	@Before
	public void setUp() throws Exception {
		StubServers.startAll();
	}

	@After
	public void tearDown() {
		StubServers.stopAll();
	}

	@Test
	public void confirmingValidatesClearsTheServerUnlocksRemovesAdminAndStartsTheUninstaller() {
		Registered.register();
		AppLockManager.init(ctx()).lockAndCheckApp("manage_apps", true, "0", false);
		DevicePolicyManager dpm = (DevicePolicyManager) ctx().getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(ctx(), MGDeviceAdmin.class);
		shadowOf(dpm).setActiveAdmin(admin);

		PCLoginActivity login = Registered.login(Registered.fromPreferences("UninstallParentalControl"),
				Registered.USER, Registered.PASSWORD);
		String confirm = ctx().getString(R.string.un_install_confirmation);
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& confirm.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent uninstall = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.dorrilia.mwg", uninstall.getDataString());
		assertFalse(AppLockManager.init(ctx()).isAppLocked("manage_apps"));
		assertFalse(dpm.isAdminActive(admin));
		waitFor(() -> StubServers.rac.requests().contains("DELETE /rac/apps"));
		waitFor(() -> StubServers.filter.requests().stream().anyMatch(r -> r.containsKey("FFI-Validate")));
	}
}
