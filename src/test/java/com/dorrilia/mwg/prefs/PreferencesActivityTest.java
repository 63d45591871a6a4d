/*
 * Exercises the browser's settings screen as reached from its menu: homepage choice, history size
 * input, debug log, clearing private data, entry screens and image loading. Each test gets a fresh
 * browser from Harness.startBrowser, because JUnit builds a new instance per test. Preference
 * clicks go through performClick and are followed by idle so that posted work and dialogs appear.
 * Started activities are taken from the shadow's queue and built by hand with Robolectric. Saved
 * values are checked in the default SharedPreferences, and effects on tabs through the WebView
 * shadows.
 */
package com.dorrilia.mwg.prefs;

import static com.dorrilia.mwg.Harness.idle;
import static com.dorrilia.mwg.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.data.BookmarkLoader;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;
import com.dorrilia.mwg.ui.activities.AboutActivity;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;
import com.dorrilia.mwg.ui.activities.preferences.HomepagePreferenceActivity;
import com.dorrilia.mwg.ui.activities.preferences.PreferencesActivity;
import com.dorrilia.mwg.util.DebugLog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	private MPCBrowserMain browser = Harness.startBrowser();

	/** Opens the settings the way the browser's menu does. */
	private PreferencesActivity settings() {
		// The menu click only queues the settings intent, which is then built into a real
		// activity.
		shadowOf(browser).clickMenuItem(R.id.Settings);
		Intent intent = shadowOf(browser).getNextStartedActivity();
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		idle();
		while (shadowOf(browser).getNextStartedActivity() != null) {
			// the browser's own start (e.g. its permission request) is not under test here
		}
		return prefs;
	}

	/**
	 * Clicks through the preference screen, then idles so that any dialog or started activity is
	 * ready for the caller.
	 */
	private static void click(PreferencesActivity prefs, String key) {
		prefs.findPreference(key).performClick(prefs.getPreferenceScreen());
		idle();
	}

	private SharedPreferences defaults() {
		return PreferenceManager.getDefaultSharedPreferences(browser);
	}

	/**
	 * Each child of the ViewFlipper is one tab, indexed in order; the WebView is looked up inside
	 * it.
	 */
	private static WebView tab(MPCBrowserMain browser, int i) {
		return ((ViewGroup) browser.findViewById(R.id.ViewFlipper)).getChildAt(i).findViewById(R.id.webview);
	}

	@Test
	public void homepageEntryZeroSavesWhatWasTypedForHomeEntryOneLocksCancelSavesNothing() {
		PreferencesActivity prefs = settings();
		click(prefs, "GeneralHomePage");
		Intent open = shadowOf(prefs).getNextStartedActivity();
		assertEquals(HomepagePreferenceActivity.class.getName(), open.getComponent().getClassName());

		HomepagePreferenceActivity page = Robolectric.buildActivity(HomepagePreferenceActivity.class, open).setup().get();
		Spinner spinner = page.findViewById(R.id.BaseSpinnerCustomPreferenceSpinner);
		EditText field = page.findViewById(R.id.BaseSpinnerCustomPreferenceEditText);
		spinner.setSelection(1);
		idle();
		assertFalse(field.isEnabled());
		assertEquals("http://www.homepage.example/", field.getText().toString());
		spinner.setSelection(0);
		idle();
		assertTrue(field.isEnabled());
		field.setText("http://cancelled.example/");
		// Cancel finishes without saving, so GeneralHomePage stays absent even though text was
		// typed.
		page.findViewById(R.id.BaseSpinnerCustomPreferenceCancel).performClick();
		assertTrue(page.isFinishing());
		assertNull(defaults().getString("GeneralHomePage", null));

		// A second screen is built from the same intent. OK saves the typed address, which the
		// home menu item then loads in the first tab.
		page = Robolectric.buildActivity(HomepagePreferenceActivity.class, open).setup().get();
		field = page.findViewById(R.id.BaseSpinnerCustomPreferenceEditText);
		field.setText("http://my-home.example/");
		page.findViewById(R.id.BaseSpinnerCustomPreferenceOk).performClick();
		assertEquals("http://my-home.example/", defaults().getString("GeneralHomePage", null));

		shadowOf(browser).clickMenuItem(R.id.HomeBtn);
		assertEquals("http://my-home.example/", shadowOf(tab(browser, 0)).getLastLoadedUrl());
	}

	@Test
	public void aTypedBlankHomepageStaysWhenTheScreenIsReopenedAndConfirmed() {
		PreferencesActivity prefs = settings();
		click(prefs, "GeneralHomePage");
		Intent open = shadowOf(prefs).getNextStartedActivity();
		HomepagePreferenceActivity page = Robolectric.buildActivity(HomepagePreferenceActivity.class, open).setup().get();
		((EditText) page.findViewById(R.id.BaseSpinnerCustomPreferenceEditText)).setText("about:blank");
		page.findViewById(R.id.BaseSpinnerCustomPreferenceOk).performClick();
		// After reopening from the same intent, confirming without typing must keep about:blank
		// stored.
		page = Robolectric.buildActivity(HomepagePreferenceActivity.class, open).setup().get();
		idle();
		page.findViewById(R.id.BaseSpinnerCustomPreferenceOk).performClick();
		assertEquals("about:blank", defaults().getString("GeneralHomePage", null));
	}

	@Test
	public void historySizeFieldTakesDigitsOnly() {
		PreferencesActivity prefs = settings();
		click(prefs, "BrowserHistorySize");
		EditText field = ((EditTextPreference) prefs.findPreference("BrowserHistorySize")).getEditText();
		// The field starts empty. Of the keys 1, X, minus and 4, only the digits are accepted, so
		// 14 is saved.
		field.setText("");
		for (int key : new int[] { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_4 }) {
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("14", defaults().getString("BrowserHistorySize", null));
	}

	@Test
	public void debugLogIsWrittenWhileEnabledTruncatedOnDisableAndMailedWhenNotEmpty() throws Exception {
		PreferencesActivity prefs = settings();
		// With debug logging off, the log is empty: no mail intent goes out, only the Log is empty
		// toast.
		click(prefs, "SendDebugLogToSupport");
		assertNull(shadowOf(prefs).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Log is empty"));

		// Enabling sets Enable_log in the Enable_debug_log preferences and writes a LOG Enabled
		// line to DebugLog.logFilePath.
		click(prefs, "EnableDebugMode");
		SharedPreferences flag = browser.getSharedPreferences("Enable_debug_log", 0);
		assertTrue(flag.getBoolean("Enable_log", false));
		File log = new File(DebugLog.logFilePath);
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("LOG Enabled"));

		// With checkActivities(true), a start that nothing resolves fails, so with no mail app the
		// activity shows the configure account toast instead.
		shadowOf(prefs.getApplication()).checkActivities(true); // no mail app
		click(prefs, "SendDebugLogToSupport");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please configure an email account"));
		shadowOf(prefs.getApplication()).checkActivities(false);
		click(prefs, "SendDebugLogToSupport");
		// With the check off, the ACTION_SEND intent goes out with the log file attached as
		// EXTRA_STREAM.
		Intent mail = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// Disabling clears the flag and truncates the file, so the LOG Enabled line is gone.
		click(prefs, "EnableDebugMode");
		assertFalse(flag.getBoolean("Enable_log", true));
		assertFalse(new String(Files.readAllBytes(log.toPath())).contains("LOG Enabled"));
	}

	/**
	 * Clicks a clear entry and presses a button on its question. For the positive button it also
	 * waits until the ProgressDialog shown during the work is dismissed, so clearing has finished
	 * before the caller checks.
	 */
	private static void confirm(PreferencesActivity prefs, String key, int button) {
		click(prefs, key);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(button).performClick();
		idle();
		assertFalse(question.isShowing());
		if (button == DialogInterface.BUTTON_POSITIVE) {
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			waitFor(() -> !progress.isShowing());
		}
	}

	@Test
	public void clearingAsksFirstThenClearsHistoryFormDataCacheAndCookies() throws Exception {
		// Seeds one history entry and one cookie so that both a refusal and a clearing can be
		// observed.
		BookmarkLoader history = new BookmarkLoader(browser);
		history.open();
		history.addToHistory("A", "http://a.example/");
		CookieManager.getInstance().setCookie("http://a.example/", "k=v");
		PreferencesActivity prefs = settings();
		WebView tab = tab(browser, 0);

		// Negative answers must leave history, the cookie and the tab untouched.
		confirm(prefs, "PrivacyClearHistory", DialogInterface.BUTTON_NEGATIVE);
		confirm(prefs, "PrivacyClearCookies", DialogInterface.BUTTON_NEGATIVE);
		history.load();
		assertEquals(1, history.getHistoryUrls().size());
		assertEquals("k=v", CookieManager.getInstance().getCookie("http://a.example/"));
		assertFalse(shadowOf(tab).wasClearHistoryCalled());

		// Positive answers clear stored history and cookies. They also call the matching clear
		// methods on the open tab, with the cache cleared including disk files.
		confirm(prefs, "PrivacyClearHistory", DialogInterface.BUTTON_POSITIVE);
		confirm(prefs, "PrivacyClearFormData", DialogInterface.BUTTON_POSITIVE);
		confirm(prefs, "PrivacyClearCache", DialogInterface.BUTTON_POSITIVE);
		confirm(prefs, "PrivacyClearCookies", DialogInterface.BUTTON_POSITIVE);
		history.load();
		history.close();
		assertTrue(history.getHistoryUrls().isEmpty());
		assertTrue(shadowOf(tab).wasClearHistoryCalled());
		assertTrue(shadowOf(tab).wasClearFormDataCalled());
		assertTrue(shadowOf(tab).didClearCacheIncludeDiskFiles());
		assertNull(CookieManager.getInstance().getCookie("http://a.example/"));
	}

	@Test
	public void aboutAndParentalControlEntriesOpenTheirScreens() {
		PreferencesActivity prefs = settings();
		click(prefs, "About");
		assertEquals(AboutActivity.class.getName(),
				shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
		// Each parental control entry opens PCLoginActivity with the preference key itself as the
		// Action extra.
		for (String key : new String[] { "ParentalControlOnOff", "ManageAppsRAC", "UpdateAppstoServerRAC",
				"UninstallParentalControl" }) {
			click(prefs, key);
			Intent login = shadowOf(prefs).getNextStartedActivity();
			assertEquals(PCLoginActivity.class.getName(), login.getComponent().getClassName());
			assertEquals(key, login.getStringExtra("Action"));
		}
	}

	@Test
	public void turningImagesOffReachesEveryOpenTab() {
		// A second tab is opened first, so the setting has to reach more than the current tab.
		shadowOf(browser).clickMenuItem(R.id.NewTab);
		idle();
		assertEquals(2, ((ViewGroup) browser.findViewById(R.id.ViewFlipper)).getChildCount());
		PreferencesActivity prefs = settings();
		// One click turns image loading off in the preferences and in both open WebViews.
		click(prefs, "BrowserEnableImages");
		assertFalse(defaults().getBoolean("BrowserEnableImages", true));
		for (int i = 0; i < 2; i++) {
			assertFalse(tab(browser, i).getSettings().getLoadsImagesAutomatically());
		}
	}
}
