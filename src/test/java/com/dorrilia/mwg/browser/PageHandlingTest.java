/*
 * Feeds the shown tab's WebViewClient and WebChromeClient the events the web engine would send,
 * then checks how the browser answers. Covered are safe-search parameters, app schemes, auth,
 * certificate and JavaScript dialogs, closed browsers, fullscreen views and new windows. The
 * fields are built per test, so each test starts its own browser. Dialog buttons are pressed
 * through press(), which then runs pending main-thread work. Handler callbacks append to calls, so
 * their order can be checked as one string.
 */
package com.dorrilia.mwg.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.filter.LoginState;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;
import com.dorrilia.mwg.ui.components.MPCWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PageHandlingTest {

	private final MPCBrowserMain a = Harness.startBrowser();
	private final MPCWebView tab = Browser.tab(a);
	private final WebViewClient client = shadowOf(tab).getWebViewClient();
	private final WebChromeClient chrome = shadowOf(tab).getWebChromeClient();
	/**
	 * Records handler and result callbacks in the order they happen, with the separators each
	 * callback writes.
	 */
	private final StringBuilder calls = new StringBuilder();

	private static AlertDialog press(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks a button of the most recently shown dialog; idle then runs whatever the click
		// posted before the caller checks results.
		dialog.getButton(button).performClick();
		Harness.idle();
		return dialog;
	}

	private Intent started(String url) {
		// The browser must claim the URL before the started intent is read; getNextStartedActivity
		// removes it from the queue.
		assertTrue(client.shouldOverrideUrlLoading(tab, url));
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void finishedSearchPagesGetTheirEnginesSafeSearchWhileItIsOn() {
		// The first finished page switches the tab to the mobile user agent and reloads. With the filter
		// off nothing is added (filter.FilteredBrowsingTest).
		client.onPageFinished(tab, "http://news.example/");

		// Sets the login state on, which puts the filter on.
		new LoginState(a).setState(true);
		String[] pages = {"http://www.google.com/search?ie=UTF-8&q=cats", "http://www.bing.com/search?q=cats",
				"http://search.yahoo.com/search?p=cats", "http://www.youtube.com/results?x=1&q=cats", "http://search.lycos.com/web?q=cats"};
		String[] added = {"&safe=active", "&adlt=strict", "&vm=r", "&safe=active", "&adf=on"};
		for (int i = 0; i < pages.length; i++) {
			client.onPageFinished(tab, pages[i]);
			// Each engine gets its own parameter appended to its search URL, and the tab reloads
			// with it.
			assertEquals(pages[i] + added[i], tab.loadedUrl);
		}
		client.onPageFinished(tab, "http://www.google.com/search?q=x&safe=active");
		// Google URL that already carries safe=active causes no new load, so loadedUrl is still
		// the last Lycos URL.
		assertEquals(pages[4] + added[4], tab.loadedUrl);
	}

	@Test
	public void specialSchemesGoToTheirApps() {
		// The intent: URL carries an encoded S.browser_fallback_url, and the browser opens that
		// fallback address.
		Intent fallback = started("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=http%3A%2F%2Ffallback.example%2F;end");
		assertEquals("http://fallback.example/", fallback.getDataString());
		// A vnd.youtube URL with a query is rewritten to the /v/ address of its id. Without a
		// query the URL is passed on unchanged.
		assertEquals("http://www.youtube.com/v/abc123", started("vnd.youtube:abc123?feature=x").getDataString());
		assertEquals("vnd.youtube:abc123", started("vnd.youtube:abc123").getDataString());
		assertEquals("mailto:kid@mail.example", started("mailto:kid@mail.example").getDataString());
		assertEquals(Intent.ACTION_DIAL, started("tel:123").getAction());
		assertEquals("com.google.android.maps.MapsActivity", started("http://maps.google.com/?q=zoo").getComponent().getClassName());
		assertEquals(MPCBrowserMain.class.getName(), started("market://details?id=app").getComponent().getClassName());
		assertEquals("rtsp://stream.example/a", started("rtsp://stream.example/a").getDataString());
		// action:search is handled inside the browser, which loads a Google search for the query.
		assertTrue(client.shouldOverrideUrlLoading(tab, "action:search?q=otters"));
		assertEquals("http://www.google.com/search?ie=UTF-8&sourceid=navclient&q=otters", Browser.loaded(a));

		// From here Robolectric refuses intents that no installed activity resolves, so vnd.other
		// fails and the browser shows its error dialog.
		shadowOf(a.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(tab, "vnd.other:thing"));
		assertEquals(a.getString(R.string.Main_VndErrorTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void authSslAndJavaScriptDialogsSettleTheirRequests() {
		client.onReceivedHttpAuthRequest(tab, new HttpAuthHandler() {
			@Override public void proceed(String user, String password) { calls.append("auth ").append(user).append(':').append(password); }
		}, "intra.example", "Staff");
		AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog title joins host and realm as "Sign in to host (realm)".
		assertEquals("Sign in to intra.example (Staff)", shadowOf(auth).getTitle());
		((EditText) auth.findViewById(R.id.username_edit)).setText("kid");
		((EditText) auth.findViewById(R.id.password_edit)).setText("pw");
		press(AlertDialog.BUTTON_POSITIVE);

		SslErrorHandler ssl = new SslErrorHandler() {
			@Override public void proceed() { calls.append(" ssl-yes"); }
			@Override public void cancel() { calls.append(" ssl-no"); }
		};
		// The certificate is null; the dialog message still starts with the text for an expired
		// certificate, and its positive button calls proceed.
		client.onReceivedSslError(tab, ssl, new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, "https://x.example/"));
		assertTrue(shadowOf(press(AlertDialog.BUTTON_POSITIVE)).getMessage().toString().startsWith("The certificate has expired."));
		client.onReceivedSslError(tab, ssl, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://x.example/"));
		// The negative button calls cancel, giving " ssl-no" after " ssl-yes".
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("auth kid:pw ssl-yes ssl-no", calls.toString());

		// Appends the JsResult's result when its receiver is called.
		JsResult.ResultReceiver receiver = result -> calls.append(' ').append(result.getResult());
		chrome.onJsAlert(tab, "", "Hello", new JsResult(receiver));
		assertEquals("Hello", shadowOf(press(AlertDialog.BUTTON_POSITIVE)).getMessage());
		JsResult confirm = new JsResult(receiver);
		chrome.onJsConfirm(tab, "", "Sure?", confirm);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(shadowOf(confirm).wasCancelled());
		JsPromptResult prompt = new JsPromptResult(receiver);
		chrome.onJsPrompt(tab, "", "Name?", "Bob", prompt);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.JavaScriptPromptInput)).setText("Ann");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Ann", prompt.getStringResult());
		// The string gains two results, from the alert's OK and the prompt's OK; the cancelled
		// confirm adds none.
		assertEquals("auth kid:pw ssl-yes ssl-no true true", calls.toString());
	}

	@Test
	public void backOnTheCertificateDialogCancelsTheLoad() {
		// Only cancel is overridden, and calls must hold exactly "ssl-no" afterwards.
		client.onReceivedSslError(tab, new SslErrorHandler() {
			@Override public void cancel() { calls.append("ssl-no"); }
		}, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://x.example/"));
		// Back on the certificate dialog must call cancel, just as its negative button does.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		Harness.idle();
		assertEquals("ssl-no", calls.toString());
	}

	@Test
	public void backOnAConfirmBoxCancelsIt() {
		JsResult confirm = new JsResult(result -> { });
		chrome.onJsConfirm(tab, "", "Sure?", confirm);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		Harness.idle();
		assertTrue(shadowOf(confirm).wasCancelled());
	}

	@Test
	public void aClosedBrowserNoLongerFollowsPageEvents() {
		// A second browser is built and destroyed, then a page event is sent to the first
		// browser's tab.
		MPCBrowserMain closed = Robolectric.buildActivity(MPCBrowserMain.class, Harness.launcher()).setup().destroy().get();
		client.onPageStarted(tab, "http://news.example/", null);
		assertEquals("http://news.example/", Browser.urlField(a).getText().toString());
		// Only the living browser's URL field takes the started page; the destroyed one's field
		// must not.
		assertFalse("http://news.example/".equals(Browser.urlField(closed).getText().toString()));
	}

	@Test
	public void fullscreenHidesTheBrowserUntilBackAndANewWindowOpensATab() {
		View video = new View(a);
		// The first custom view hides MainContainer and the action bar.
		chrome.onShowCustomView(video, () -> calls.append("hidden "));
		assertEquals(View.GONE, a.findViewById(R.id.MainContainer).getVisibility());
		assertFalse(a.getActionBar().isShowing());
		// A second view while one is shown is refused at once: its callback runs immediately,
		// which is why "refused " comes first in calls.
		chrome.onShowCustomView(new View(a), () -> calls.append("refused "));
		// Back on key release leaves fullscreen, shows the browser again and calls the first
		// view's hide callback.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Harness.idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.MainContainer).getVisibility());
		assertTrue(a.getActionBar().isShowing());
		assertEquals("refused hidden ", calls.toString());

		// onCreateWindow carries a WebViewTransport inside a Message. The browser opens a new tab,
		// which becomes the shown tab, and hands that tab's WebView back through the transport.
		WebView.WebViewTransport transport = tab.new WebViewTransport();
		chrome.onCreateWindow(tab, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
		assertEquals(2, Browser.tabs(a).getChildCount());
		assertSame(Browser.tab(a), transport.getWebView());
	}
}
