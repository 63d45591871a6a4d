/*
 * Tests first registration. welcomeYes starts an unregistered browser, accepts its welcome dialog
 * and returns the StartUp intent, which Harness.login then fills in. setUp adds the account to the
 * filter server before every test, so USER is known and its refusal is a refusal of registration,
 * not of the password. Results are read from the latest dialog, the filter server's recorded
 * requests and TokenStore.
 */
package com.dorrilia.mwg.filter;

import static com.dorrilia.mwg.Harness.PASSWORD;
import static com.dorrilia.mwg.Harness.USER;
import static com.dorrilia.mwg.Harness.app;
import static com.dorrilia.mwg.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.WithStandInServers;
import com.dorrilia.mwg.pc.filter.TokenStore;
import com.dorrilia.mwg.stubserver.StubServers;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job a: registration from the welcome dialog; the stand-in always refuses it. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends WithStandInServers {

	@Before
	public void setUp() throws Exception {
		StubServers.filter.addAccount(USER, Harness.TOKEN, Harness.hash(PASSWORD));
	}

	/** Starts the browser (not registered yet) and answers its welcome dialog with yes. */
	private Intent welcomeYes() {
		MPCBrowserMain main = Harness.startBrowser();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the click's queued work run so the next activity has been started.
		Harness.idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals("StartUp", next.getStringExtra("Action"));
		return next;
	}

	private static String latestDialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// A dismissed dialog can still be the latest, so only a showing one counts; with none, the
		// result is null.
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void knownAccountIsRefusedWithTheTrialExpiredDialog() {
		Harness.login(welcomeYes(), USER, PASSWORD);
		String expired = app().getString(R.string.Trial_Expired_Message);
		waitFor(() -> expired.equals(latestDialogMessage()));
		// No token is stored when registration is refused.
		assertNull(new TokenStore(app()).getToken());
	}

	@Test
	public void emptyFieldSendsNothingAndAnUnknownAccountShowsTheConnectionDialog() {
		Intent intent = welcomeYes();
		// An empty password sends no request, so only the stranger's login reaches the server and
		// exactly one request is recorded.
		Harness.login(intent, USER, "");
		Harness.login(intent, "stranger", "guess");
		String error = app().getString(R.string.Connection_Error);
		waitFor(() -> error.equals(latestDialogMessage()));
		assertEquals(1, StubServers.filter.requests().size());
		assertEquals("stranger", StubServers.filter.requests().get(0).get("FFI-LoginUserName"));
	}

	@Test
	public void offlineShowsTheNoInternetDialogAndTheConnectionToast() {
		Intent intent = welcomeYes();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the login stops before any request.
		shadowOf(cm).setActiveNetworkInfo(null);
		Harness.login(intent, USER, PASSWORD);
		// Read straight after login without waiting, because the offline check happens before any
		// server call.
		assertEquals(app().getString(R.string.No_Internet_Msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(app().getString(R.string.InternetConnectionCheck), ShadowToast.getTextOfLatestToast());
		assertEquals(0, StubServers.filter.requests().size());
	}
}
