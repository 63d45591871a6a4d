/*
 * Tests tabs and navigation in MPCBrowserMain. Tabs are opened, switched and closed from the menu,
 * the tab list dialog and the volume keys. The toolbar's back, forward, home, reload and stop act
 * on the shown tab. Long-pressing links, images, mail addresses and the URL field opens context
 * menus. Robolectric's ShadowWebView records back and forward calls and lets a test set the
 * hit-test result.
 */
package com.dorrilia.mwg.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView.HitTestResult;
import android.widget.AutoCompleteTextView;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.manager.WebViewManager;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;
import com.dorrilia.mwg.ui.components.MPCWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	private static void volume(MPCBrowserMain a, String behaviour, int key) {
		// The preference is stored before the key is sent, so the browser reads the new volume key
		// behaviour when it handles the key.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("GeneralVolumeKeysBehaviour", behaviour).commit();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
	}

	@Test
	public void tabsOpenSwitchAndCloseAndTheToolbarNavigatesTheCurrentTab() {
		MPCBrowserMain a = Harness.startBrowser();
		Browser.enter(a, "first.example");
		Browser.enter(a, "second.example");
		Browser.menu(a, R.id.NewTab);
		assertEquals(2, Browser.tabs(a).getChildCount());
		// A new tab is added as child 1, shown at once, and opens on the start page.
		assertEquals(1, Browser.tabs(a).getDisplayedChild());
		assertEquals("http://www.start-page.example/", Browser.loaded(a));

		Browser.menu(a, R.id.ShowTabs);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("http://second.example", Browser.tab(a).getUrl());
		// The toast numbers tabs from 1, so picking item 0 reports tab 1.
		assertEquals(a.getString(R.string.Main_ToastTabSwitchFullMessage, 1, "http://second.example"), ShadowToast.getTextOfLatestToast());
		volume(a, "SWITCH_TABS", KeyEvent.KEYCODE_VOLUME_UP);
		// In SWITCH_TABS mode volume up moves to the next tab (0 to 1) and volume down to the
		// previous one (1 to 0).
		assertEquals(1, Browser.tabs(a).getDisplayedChild());
		volume(a, "SWITCH_TABS", KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(0, Browser.tabs(a).getDisplayedChild());

		MPCWebView tab = Browser.tab(a);
		// Pushes two entries so the tab has a history for back and forward to act on.
		shadowOf(tab).pushEntryToHistory("http://first.example");
		shadowOf(tab).pushEntryToHistory("http://second.example");
		volume(a, "HISTORY", KeyEvent.KEYCODE_VOLUME_UP);
		volume(a, "HISTORY", KeyEvent.KEYCODE_VOLUME_DOWN);
		Browser.menu(a, R.id.PreviousBtn);
		Browser.menu(a, R.id.NextBtn);
		// The two volume keys in HISTORY mode and the two buttons give two goBack and two
		// goForward calls in all.
		assertEquals(2, shadowOf(tab).getGoBackInvocations());
		assertEquals(2, shadowOf(tab).getGoForwardInvocations());
		Browser.menu(a, R.id.HomeBtn);
		assertEquals("http://www.start-page.example/", Browser.loaded(a));
		Browser.urlField(a).setText("reload.example");
		Browser.menu(a, R.id.ReloadBtn);
		assertEquals("http://reload.example", Browser.loaded(a));
		tab.getWebViewClient().onPageStarted(tab, "http://reload.example", null);
		// A started page shows the Stop button; pressing it hides Stop and shows updateBtn.
		assertEquals(View.VISIBLE, a.findViewById(R.id.StopBtn).getVisibility());
		a.findViewById(R.id.StopBtn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.updateBtn).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.StopBtn).getVisibility());

		Browser.menu(a, R.id.ShowTabs);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Browser.menu(a, R.id.CloseTab);
		assertEquals(1, Browser.tabs(a).getChildCount());
		// After tab 1 is closed, the remaining tab's URL is shown in the field.
		assertEquals("http://reload.example", Browser.urlField(a).getText().toString());
	}

	@Test
	public void backAndForwardWithNothingBehindOrAheadLeaveThePageAsItWas() {
		MPCBrowserMain a = Harness.startBrowser();
		Browser.menu(a, R.id.NextBtn);
		Browser.menu(a, R.id.PreviousBtn);
		// With nothing behind or ahead, back and forward cause no load, so the start page stays
		// the last loaded URL.
		assertEquals("http://www.start-page.example/", Browser.loaded(a));
	}

	@Test
	public void contextMenusOfLinksImagesMailAndTheUrlField() {
		MPCBrowserMain a = Harness.startBrowser();
		MPCWebView tab = Browser.tab(a);
		// The hit-test result decides which context menu the long press shows and which URL its
		// entries use.
		shadowOf(tab).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.SRC_ANCHOR_TYPE, "http://link.example/"));
		Browser.contextMenu(tab, 0);
		assertEquals("http://link.example/", Browser.loaded(a));
		Browser.contextMenu(tab, 1);
		// Entry 1 opens the link in a new tab, which becomes the shown one.
		assertEquals(2, Browser.tabs(a).getChildCount());
		assertEquals("http://link.example/", Browser.loaded(a));
		Browser.contextMenu(tab, 2);
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://link.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		Browser.contextMenu(tab, 4);
		// Sharing starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent with the link
		// as text.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://link.example/", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(tab).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.IMAGE_TYPE, "http://img.example/a.png"));
		Browser.contextMenu(tab, 0);
		assertEquals("http://img.example/a.png", Browser.loaded(a));
		int downloads = WebViewManager.getInstance().getDownloads().size();
		Browser.contextMenu(tab, 2); // download: no storage is mounted here, so the browser says so and starts none
		assertEquals(a.getString(R.string.Commons_SDCardErrorNoSDMsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(downloads, WebViewManager.getInstance().getDownloads().size());

		shadowOf(tab).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.EMAIL_TYPE, "kid@mail.example"));
		// For a mail address, entry 0 starts a mailto: intent built from the bare address.
		Browser.contextMenu(tab, 0);
		assertEquals("mailto:kid@mail.example", shadowOf(a).getNextStartedActivity().getDataString());

		AutoCompleteTextView field = Browser.urlField(a);
		field.setText("http://typed.example/");
		Browser.contextMenu(field, 1);
		// Entry 1 empties the field.
		assertEquals("", field.getText().toString());
		Browser.contextMenu(field, 3);
		// Entry 3 brings back the text that entry 1 removed, although the clipboard held the
		// copied link earlier in the test.
		assertEquals("http://typed.example/", field.getText().toString());
		Browser.contextMenu(field, 0);
		// Entry 0 selects the whole text: the selection spans the field's full length.
		assertEquals(field.length(), field.getSelectionEnd() - field.getSelectionStart());
	}
}
