package com.dorrilia.mwg.filter;

import static com.dorrilia.mwg.filter.Registered.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.ui.PCValidateActivity;
import com.dorrilia.mwg.stubserver.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job f: PCValidateActivity sends the filled fields; the stand-in refuses registration. */
@RunWith(RobolectricTestRunner.class)
public class ValidateScreenTest {

	private PCValidateActivity screen;

	@Before
	public void setUp() throws Exception {
		StubServers.startAll();
		screen = Robolectric.buildActivity(PCValidateActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		StubServers.stopAll();
	}

	private void type(String user, String password) {
		((EditText) screen.findViewById(R.id.PCValidateActivity_etLogin)).setText(user);
		((EditText) screen.findViewById(R.id.PCValidateActivity_etPassword)).setText(password);
		screen.findViewById(R.id.PCValidateActivity_LoginBtn).performClick();
	}

	private void assertWentHome() {
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emptyFieldSendsNothingAndTheRefusalShowsTheErrorDialogWhoseOkGoesHome() {
		type("stranger", "");
		type("stranger", "guess");
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Username or Password is incorrect", shadowOf(error).getMessage().toString());
		assertEquals(1, StubServers.filter.requests().size());
		assertEquals("guess", StubServers.filter.requests().get(0).get("FFI-Password"));
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertWentHome();
	}

	@Test
	public void closeGoesHome() {
		screen.findViewById(R.id.PCValidateActivity_CloseBtn).performClick();
		assertWentHome();
	}
}
