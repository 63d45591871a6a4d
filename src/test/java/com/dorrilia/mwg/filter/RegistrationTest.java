package com.dorrilia.mwg.filter;

import static com.dorrilia.mwg.filter.Registered.USER;
import static com.dorrilia.mwg.filter.Registered.ctx;
import static com.dorrilia.mwg.filter.Registered.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.filter.TokenStore;
import com.dorrilia.mwg.stubserver.StubServers;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job a: registration from the welcome dialog; the stand-in always refuses it. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@Before
	public void setUp() throws Exception {
		StubServers.startAll();
		StubServers.filter.addAccount(USER, Registered.TOKEN, Registered.hash(Registered.PASSWORD));
	}

	@After
	public void tearDown() {
		StubServers.stopAll();
	}

	/** Starts the browser (not registered yet) and answers its welcome dialog with yes. */
	private Intent welcomeYes() {
		MPCBrowserMain main = Robolectric.buildActivity(MPCBrowserMain.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals("StartUp", next.getStringExtra("Action"));
		return next;
	}

	private static String latestDialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void knownAccountIsRefusedWithTheTrialExpiredDialog() {
		Registered.login(welcomeYes(), USER, Registered.PASSWORD);
		String expired = ctx().getString(R.string.Trial_Expired_Message);
		waitFor(() -> expired.equals(latestDialogMessage()));
		assertNull(new TokenStore(ctx()).getToken());
	}

	@Test
	public void emptyFieldSendsNothingAndAnUnknownAccountShowsTheConnectionDialog() {
		Intent intent = welcomeYes();
		Registered.login(intent, USER, "");
		Registered.login(intent, "stranger", "guess");
		String error = ctx().getString(R.string.Connection_Error);
		waitFor(() -> error.equals(latestDialogMessage()));
		assertEquals(1, StubServers.filter.requests().size());
		assertEquals("stranger", StubServers.filter.requests().get(0).get("FFI-LoginUserName"));
	}

	@Test
	public void offlineShowsTheNoInternetDialogAndTheConnectionToast() {
		Intent intent = welcomeYes();
		ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Registered.login(intent, USER, Registered.PASSWORD);
		assertEquals(ctx().getString(R.string.No_Internet_Msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(ctx().getString(R.string.InternetConnectionCheck), ShadowToast.getTextOfLatestToast());
		assertEquals(0, StubServers.filter.requests().size());
	}
}
