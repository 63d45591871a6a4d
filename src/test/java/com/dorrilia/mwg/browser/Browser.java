package com.dorrilia.mwg.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ViewFlipper;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;
import com.dorrilia.mwg.ui.components.MPCWebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Drives the browser the way a user does; shared by the browser tests. */
final class Browser {

	static MPCBrowserMain start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dorrilia.mwg", MPCBrowserMain.class.getName());
		return Robolectric.buildActivity(MPCBrowserMain.class, launcher).setup().get();
	}

	static ViewFlipper tabs(Activity a) {
		return a.findViewById(R.id.ViewFlipper);
	}

	static MPCWebView tab(Activity a) {
		return tabs(a).getCurrentView().findViewById(R.id.webview);
	}

	static String loaded(Activity a) {
		return shadowOf(tab(a)).getLastLoadedUrl();
	}

	static AutoCompleteTextView urlField(Activity a) {
		return a.getActionBar().getCustomView().findViewById(R.id.UrlText);
	}

	/** Types text into the URL field and presses Enter. */
	static void enter(Activity a, String text) {
		AutoCompleteTextView field = urlField(a);
		field.setText(text);
		field.requestFocus();
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
	}

	static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
	}

	/** Starts the activity that a started, checking its class. */
	static <T extends Activity> T follow(Activity a, Class<T> type) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Long-presses v and picks the context menu entry at index. */
	static void contextMenu(View v, int index) {
		v.showContextMenu();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(index);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for work on other threads, then runs what they posted to the main looper. */
	static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
		}
		idle();
		if (!done.call()) {
			throw new AssertionError("timed out");
		}
	}
}
