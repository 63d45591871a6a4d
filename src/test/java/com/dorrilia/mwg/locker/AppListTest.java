/*
 * Tests ApplicationListActivity, its list of apps with a lock checkbox each, and its set-password
 * dialog. The first test makes two apps resolve for Locker.launcherIntent, locks one in
 * AppLockManager and loads both into AppLockerManager before the activity is built, so the rows
 * reflect that state. Checkbox clicks are then read back through Locker.row. setPassword fills the
 * dialog, taps its button and returns the toast that the tap left.
 */
package com.dorrilia.mwg.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.AppLockerManager;
import com.dorrilia.mwg.pc.applicationlocker.ApplicationListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

	private static String setPassword(Dialog dialog, String pass, String confirm) {
		((EditText) dialog.findViewById(R.id.pass)).setText(pass);
		((EditText) dialog.findViewById(R.id.confirm_pass)).setText(confirm);
		dialog.findViewById(R.id.btn_set_pass).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void listTogglesLocksAndSetsThePassword() throws Exception {
		Harness.register();
		Application app = Harness.app();
		Locker.resolves(Locker.launcherIntent(), "com.game", "Game");
		Locker.resolves(Locker.launcherIntent(), "com.mail", "Mail");
		AppLockManager.init(app).setAppLocked("com.game", true, "0", false);
		// Runs after the resolves and the lock, so the loaded apps include both packages and the
		// game's lock.
		AppLockerManager.getInstance().loadApps(app);
		ApplicationListActivity activity = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();

		ListView list = activity.findViewById(R.id.app_list);
		CheckBox game = null, mail = null;
		// Rows are matched by title rather than position, because the test does not fix the list
		// order.
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			String title = ((TextView) r.findViewById(R.id.app_title)).getText().toString();
			if (title.equals("Game")) game = r.findViewById(R.id.app_locked);
			if (title.equals("Mail")) mail = r.findViewById(R.id.app_locked);
		}
		assertTrue(game.isChecked());
		assertFalse(mail.isChecked());
		mail.performClick();
		// A checkbox click updates the loaded entry at once and marks it modified.
		assertTrue(Locker.row("com.mail").locked);
		assertTrue(Locker.row("com.mail").isModified);
		game.performClick();
		assertFalse(Locker.row("com.game").locked);

		activity.findViewById(R.id.set_password_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A three-letter password is refused as too short, and two different entries as not
		// matching; the dialog stays open after both.
		assertEquals(app.getString(R.string.pass_min_6), setPassword(dialog, "abc", "abc"));
		assertEquals(app.getString(R.string.pass_no_matched), setPassword(dialog, "secret1", "secret2"));
		assertTrue(dialog.isShowing());
		setPassword(dialog, "secret1", "secret1");
		assertFalse(dialog.isShowing());
		// The accepted pair is recorded as a flag in the LockedPackages preferences.
		assertTrue(app.getSharedPreferences("LockedPackages", 0).getBoolean("password_set", false));
	}

	@Test
	public void setPasswordButtonShowsTheScreensOwnDialog1() {
		ApplicationListActivity activity = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
		activity.findViewById(R.id.set_password_button).performClick();
		// Even without registration, the button shows the dialog that the activity manages under
		// id 1.
		assertSame(ShadowDialog.getLatestDialog(), shadowOf(activity).getDialogById(1));
	}
}
