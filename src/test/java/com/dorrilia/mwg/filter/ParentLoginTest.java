package com.dorrilia.mwg.filter;

import static com.dorrilia.mwg.filter.Registered.PASSWORD;
import static com.dorrilia.mwg.filter.Registered.USER;
import static com.dorrilia.mwg.filter.Registered.ctx;
import static com.dorrilia.mwg.filter.Registered.fromPreferences;
import static com.dorrilia.mwg.filter.Registered.login;
import static com.dorrilia.mwg.filter.Registered.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.applicationlocker.ApplicationListActivity;
import com.dorrilia.mwg.pc.filter.FilterClient;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;
import com.dorrilia.mwg.pc.ui.PCSettingsActivity;
import com.dorrilia.mwg.stubserver.StubServers;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job d: parent login from the preferences screen, validated by the filter server. */
@RunWith(RobolectricTestRunner.class)
public class ParentLoginTest {

	@Before
	public void setUp() throws Exception {
		StubServers.startAll();
	}

	@After
	public void tearDown() {
		StubServers.stopAll();
	}

	private static Intent startedBy(PCLoginActivity login) {
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void rightPasswordOpensTheFilterSettings() {
		Registered.register();
		PCLoginActivity login = login(fromPreferences("ParentalControlOnOff"), USER, PASSWORD);
		Intent settings = startedBy(login);
		assertEquals(PCSettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(Registered.hash(PASSWORD), settings.getStringExtra("pass"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void rightPasswordRunsTheAppListAndUploadActions() {
		Registered.register();
		PCLoginActivity apps = login(fromPreferences("ManageAppsRAC"), USER, PASSWORD);
		assertEquals(ApplicationListActivity.class.getName(), startedBy(apps).getComponent().getClassName());

		login(fromPreferences("UpdateAppstoServerRAC"), USER, PASSWORD);
		String success = ctx().getString(R.string.UpdateSuccess);
		waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(StubServers.rac.lastPayload(FilterClient.getMacId(ctx())));
	}

	@Test
	public void wrongPasswordShowsTheWrongPasswordDialogAndNoLoginNameReturnsToTheBrowser() {
		Intent browser = startedBy(login(fromPreferences("ParentalControlOnOff"), "", ""));
		assertEquals(MPCBrowserMain.class.getName(), browser.getComponent().getClassName());

		Registered.register();
		PCLoginActivity login = login(fromPreferences("ParentalControlOnOff"), USER, "wrong");
		String wrong = ctx().getString(R.string.Wrong_password);
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& wrong.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
