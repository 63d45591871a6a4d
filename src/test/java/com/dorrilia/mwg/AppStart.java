/*
 * Starts the browser through Harness.startBrowser, runs pending main-looper work, then prints the
 * title, the URL field text, the ViewFlipper's tab count and any showing alert dialog with its
 * title, message and both button labels. It asserts nothing; the printed lines are its result.
 */
package com.dorrilia.mwg;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorrilia.mwg.ui.activities.MPCBrowserMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command: starts the stand-in servers, opens MPCBrowserMain through its
 * launcher intent and prints what the first screen shows. Its name keeps it out of the test suite;
 * run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends WithStandInServers {

	@Test
	public void start() {
		MPCBrowserMain activity = Harness.startBrowser();
		Harness.idle();
		// The URL field lives in the action bar's custom view, not in the activity layout.
		TextView url = activity.getActionBar().getCustomView().findViewById(R.id.UrlText);
		ViewFlipper tabs = activity.findViewById(R.id.ViewFlipper);
		System.out.println("== First screen ==");
		System.out.println("Title:    " + activity.getTitle());
		System.out.println("URL field: " + url.getText());
		System.out.println("Tabs:     " + tabs.getChildCount());
		// Only the most recent alert dialog is inspected, and only while it is still showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog shadow = shadowOf(dialog);
			System.out.println("Dialog:   " + shadow.getTitle() + " - " + shadow.getMessage());
			System.out.println("          [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
					+ "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		} else {
			System.out.println("Dialog:   none");
		}
	}
}
