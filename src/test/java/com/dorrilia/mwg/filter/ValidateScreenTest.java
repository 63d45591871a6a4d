/*
 * Tests PCValidateActivity on its own; setUp starts it fresh without registration. type fills the
 * login and password fields and taps the login button. Results are read from the latest dialog,
 * the filter server's recorded requests and Harness.assertWentHome.
 */
package com.dorrilia.mwg.filter;

import static com.dorrilia.mwg.Harness.assertWentHome;
import static com.dorrilia.mwg.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.WithStandInServers;
import com.dorrilia.mwg.pc.ui.PCValidateActivity;
import com.dorrilia.mwg.stubserver.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job f: PCValidateActivity sends the filled fields; the stand-in refuses registration. */
@RunWith(RobolectricTestRunner.class)
public class ValidateScreenTest extends WithStandInServers {

	private PCValidateActivity screen;

	@Before
	public void setUp() throws Exception {
		screen = Robolectric.buildActivity(PCValidateActivity.class).setup().get();
	}

	private void type(String user, String password) {
		((EditText) screen.findViewById(R.id.PCValidateActivity_etLogin)).setText(user);
		((EditText) screen.findViewById(R.id.PCValidateActivity_etPassword)).setText(password);
		screen.findViewById(R.id.PCValidateActivity_LoginBtn).performClick();
	}

	@Test
	public void emptyFieldSendsNothingAndTheRefusalShowsTheErrorDialogWhoseOkGoesHome() {
		// An empty password sends no request, so the next try is the only one recorded and its
		// FFI-Password holds what was typed.
		type("stranger", "");
		type("stranger", "guess");
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Username or Password is incorrect", shadowOf(error).getMessage().toString());
		assertEquals(1, StubServers.filter.requests().size());
		assertEquals("guess", StubServers.filter.requests().get(0).get("FFI-Password"));
		// The error dialog's OK leads home once idle has run the click's work.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();
		assertWentHome(screen);
	}

	@Test
	public void closeGoesHome() {
		// Close goes home directly, with no dialog and no idle.
		screen.findViewById(R.id.PCValidateActivity_CloseBtn).performClick();
		assertWentHome(screen);
	}
}
