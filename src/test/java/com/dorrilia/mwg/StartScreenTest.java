/*
 * Checks a first launch through Harness.startBrowser(). The ViewFlipper must hold exactly one tab,
 * and that tab's WebView must have loaded the start page. The action bar's URL field must show the
 * same address, and the latest dialog must be the open welcome dialog.
 */
package com.dorrilia.mwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorrilia.mwg.ui.activities.MPCBrowserMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	@Test
	public void launcherOpensOneTabOnTheStartPageAndWelcomesANewUser() {
		MPCBrowserMain activity = Harness.startBrowser();

		ViewFlipper tabs = activity.findViewById(R.id.ViewFlipper);
		assertEquals(1, tabs.getChildCount());
		android.webkit.WebView tab = tabs.getChildAt(0).findViewById(R.id.webview);
		assertEquals("http://www.start-page.example/", shadowOf(tab).getLastLoadedUrl());
		TextView url = activity.getActionBar().getCustomView().findViewById(R.id.UrlText);
		assertEquals("http://www.start-page.example/", url.getText().toString());

		// getLatestAlertDialog returns only the most recently shown dialog, so any dialog shown
		// after the welcome one during start-up would make this check fail.
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		assertEquals(activity.getString(R.string.Welcome_Dialog_Title), shadowOf(welcome).getTitle());
	}
}
