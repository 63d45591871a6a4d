/*
 * Helpers that act on a running MPCBrowserMain the way a user does. They find the shown tab and
 * the URL field, type and press Enter, and click menu items. They open the activity the browser
 * started and pick context menu entries. Robolectric's shadows stand in for the screen, key
 * presses and started intents.
 */
package com.dorrilia.mwg.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ViewFlipper;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.ui.components.MPCWebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the browser the way a user does; shared by the browser tests. */
final class Browser {

	static ViewFlipper tabs(Activity a) {
		return a.findViewById(R.id.ViewFlipper);
	}

	static MPCWebView tab(Activity a) {
		// getCurrentView is the ViewFlipper's displayed child, so every helper built on tab works
		// on the tab the user sees.
		return tabs(a).getCurrentView().findViewById(R.id.webview);
	}

	static String loaded(Activity a) {
		// Reads the last URL passed to the WebView's load call as recorded by Robolectric; no page
		// is fetched.
		return shadowOf(tab(a)).getLastLoadedUrl();
	}

	static AutoCompleteTextView urlField(Activity a) {
		return a.getActionBar().getCustomView().findViewById(R.id.UrlText);
	}

	/** Types text into the URL field and presses Enter. */
	static void enter(Activity a, String text) {
		AutoCompleteTextView field = urlField(a);
		field.setText(text);
		// The Enter key is dispatched to the activity, which hands it to the focused view, so
		// without focus the field would not receive it.
		field.requestFocus();
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
	}

	static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
	}

	/** Starts the activity that a started, checking its class. */
	static <T extends Activity> T follow(Activity a, Class<T> type) {
		// getNextStartedActivity removes the intent from Robolectric's queue, so each call
		// consumes one start; a second follow without a new start gets null and fails.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// Builds the activity from the browser's own intent, so it sees the extras and data the
		// browser set, and runs it through setup before returning it.
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Long-presses v and picks the context menu entry at index. */
	static void contextMenu(View v, int index) {
		v.showContextMenu();
		// Robolectric shows a view's context menu as an AlertDialog, so the entry is picked by its
		// position in that dialog.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(index);
	}
}
