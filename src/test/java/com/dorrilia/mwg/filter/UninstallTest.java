/*
 * Tests the UninstallParentalControl preference end to end. The test sets up the filter-on state,
 * the manage_apps lock and an active device admin, then logs in through the preference, waits for
 * the confirmation dialog and confirms it. Confirming must start the system uninstaller for the
 * package, undo the lock and the admin, and reach both servers in StubServers.
 */
package com.dorrilia.mwg.filter;

import static com.dorrilia.mwg.Harness.app;
import static com.dorrilia.mwg.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.WithStandInServers;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.MGDeviceAdmin;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;
import com.dorrilia.mwg.stubserver.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job g: uninstall from the preferences screen after the parent login. */
@RunWith(RobolectricTestRunner.class)
public class UninstallTest extends WithStandInServers {

	@Test
	public void confirmingValidatesClearsTheServerUnlocksRemovesAdminAndStartsTheUninstaller() throws Exception {
		Registered.register();
		// Locked first so that undoing the lock can be observed.
		AppLockManager.init(app()).lockAndCheckApp("manage_apps", true, "0", false);
		DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(app(), MGDeviceAdmin.class);
		shadowOf(dpm).setActiveAdmin(admin);

		PCLoginActivity login = Harness.login(Registered.fromPreferences("UninstallParentalControl"),
				Harness.USER, Harness.PASSWORD);
		String confirm = app().getString(R.string.un_install_confirmation);
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& confirm.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the confirm click before the results are read.
		Harness.idle();

		Intent uninstall = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// ACTION_DELETE with a package: URI is Android's request for the system uninstaller.
		assertEquals("package:com.dorrilia.mwg", uninstall.getDataString());
		assertFalse(AppLockManager.init(app()).isAppLocked("manage_apps"));
		assertFalse(dpm.isAdminActive(admin));
		// The server calls can finish after the local steps, so they are polled: the rac server
		// must see DELETE /rac/apps, and the filter server a request carrying FFI-Validate.
		waitFor(() -> StubServers.rac.requests().contains("DELETE /rac/apps"));
		waitFor(() -> StubServers.filter.requests().stream().anyMatch(r -> r.containsKey("FFI-Validate")));
	}
}
