/*
 * Tests PCLoginActivity as opened from the preferences screen. Registered.fromPreferences clicks a
 * preference and returns the intent it starts, Harness.login runs the login with that intent, and
 * startedBy waits for the activity the login then starts. The preference decides what follows:
 * ParentalControlOnOff leads to PCSettingsActivity with the password in its pass extra,
 * ManageAppsRAC to ApplicationListActivity. Server replies come from the filter server in
 * StubServers, whose error status can change between tries.
 */
package com.dorrilia.mwg.filter;

import static com.dorrilia.mwg.Harness.PASSWORD;
import static com.dorrilia.mwg.Harness.USER;
import static com.dorrilia.mwg.Harness.app;
import static com.dorrilia.mwg.Harness.login;
import static com.dorrilia.mwg.Harness.waitFor;
import static com.dorrilia.mwg.filter.Registered.fromPreferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.WithStandInServers;
import com.dorrilia.mwg.pc.applicationlocker.ApplicationListActivity;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;
import com.dorrilia.mwg.pc.ui.PCSettingsActivity;
import com.dorrilia.mwg.stubserver.StubServers;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;
import com.dorrilia.mwg.util.DebugLog;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job d: parent login from the preferences screen, validated by the filter server. The upload
 * action is checked by locker.RemoteControlTest, the uninstall confirmation by UninstallTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentLoginTest extends WithStandInServers {

	/**
	 * Polls with peek so nothing is consumed, then takes the intent; a later call sees the next
	 * activity started.
	 */
	private static Intent startedBy(PCLoginActivity login) {
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void rightPasswordOpensTheFilterSettingsOrTheAppList() throws Exception {
		Registered.register();
		PCLoginActivity login = login(fromPreferences("ParentalControlOnOff"), USER, PASSWORD);
		Intent settings = startedBy(login);
		assertEquals(PCSettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The settings screen gets the password in the form Harness.hash gives, which is what
		// FilterSettingsTest passes in the same extra.
		assertEquals(Harness.hash(PASSWORD), settings.getStringExtra("pass"));
		// The login screen finishes itself once it has started the settings screen.
		assertTrue(login.isFinishing());

		PCLoginActivity apps = login(fromPreferences("ManageAppsRAC"), USER, PASSWORD);
		assertEquals(ApplicationListActivity.class.getName(), startedBy(apps).getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsTheWrongPasswordDialogAndNoLoginNameReturnsToTheBrowser() throws Exception {
		// Runs before registering, with an empty name and password: the login returns to the
		// browser instead of showing an error.
		Intent browser = startedBy(login(fromPreferences("ParentalControlOnOff"), "", ""));
		assertEquals(MPCBrowserMain.class.getName(), browser.getComponent().getClassName());

		Registered.register();
		PCLoginActivity login = login(fromPreferences("ParentalControlOnOff"), USER, "wrong");
		String wrong = app().getString(R.string.Wrong_password);
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& wrong.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		// A refused login starts no activity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void withTheDebugLogOnTheLoginWritesNoPasswordToIt() throws Exception {
		Registered.register();
		Harness.startBrowser();
		// Clicking EnableDebugMode turns the log on here; the intent it returns is not needed.
		fromPreferences("EnableDebugMode");
		startedBy(login(fromPreferences("ParentalControlOnOff"), USER, PASSWORD));
		// The log is read once the login has started its next screen; the FFI-Password field name
		// must appear in it, but the hashed password must not.
		String log = new String(Files.readAllBytes(Paths.get(DebugLog.logFilePath)));
		assertTrue(log.contains("FFI-Password"));
		assertFalse(log.contains(Harness.hash(PASSWORD)));
	}

	@Test
	public void aServerErrorShowsTheConnectionErrorAndTappingLoginAgainLogsIn() throws Exception {
		Registered.register();
		StubServers.filter.setErrorStatus(503);
		PCLoginActivity login = login(fromPreferences("ParentalControlOnOff"), USER, PASSWORD);
		String error = app().getString(R.string.Connection_Error);
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& error.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		// Setting the status to 0 before the retry lets the same login screen succeed on its
		// second tap.
		StubServers.filter.setErrorStatus(0);
		login.findViewById(R.id.PCLoginActivity_LoginBtn).performClick();
		assertEquals(Harness.hash(PASSWORD), startedBy(login).getStringExtra("pass"));
	}
}
