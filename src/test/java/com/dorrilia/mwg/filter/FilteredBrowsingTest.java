/*
 * Runs MPCBrowserMain against the filter server and checks what the first tab's MPCWebView ends up
 * loading. Every result is read from the Robolectric shadow's last loaded URL. A blocked page
 * therefore shows as a load of the block page, and a safe-search rewrite as a load of the changed
 * search. Each test configures the filter server with block or setSilent before the web view acts.
 * Each check polls with waitFor because the outcome arrives after the triggering call returns.
 */
package com.dorrilia.mwg.filter;

import static com.dorrilia.mwg.Harness.app;
import static com.dorrilia.mwg.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.WithStandInServers;
import com.dorrilia.mwg.pc.filter.FilterClient;
import com.dorrilia.mwg.pc.filter.LoginState;
import com.dorrilia.mwg.stubserver.StubServers;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;
import com.dorrilia.mwg.ui.components.MPCWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs b and c: page loads through the filter server, and safe search, in a running browser. */
@RunWith(RobolectricTestRunner.class)
public class FilteredBrowsingTest extends WithStandInServers {

	private MPCBrowserMain main;
	private MPCWebView web;

	@Before
	public void setUp() throws Exception {
		Registered.register();
		main = Harness.startBrowser();
		// The web view of the first tab in the ViewFlipper; every check uses this one view.
		web = ((ViewFlipper) main.findViewById(R.id.ViewFlipper)).getChildAt(0).findViewById(R.id.webview);
		// Waiting for the start page keeps its load from being mistaken later for the result of
		// the test's own action.
		waitFor(() -> last() != null); // the start page, let through by the filter
	}

	private String last() {
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void allowedPageLoadsAndBlockedPageShowsTheBlockPageWithReasonDeviceAndKey() {
		StubServers.filter.block("bad.example", "Adult");
		web.loadUrl("http://good.example/page");
		waitFor(() -> "http://good.example/page".equals(last()));

		web.loadUrl("http://bad.example/x");
		// The block page carries the blocked address, the server's reason, FilterClient.getMacId
		// as udid and the registration token as regkey.
		String block = "http://localhost:18480/blocked?url=http://bad.example/x&reason=Adult&udid="
				+ FilterClient.getMacId(app()) + "&regkey=" + Harness.TOKEN;
		waitFor(() -> block.equals(last()));
		// The last request to the filter names the blocked address in its FFI-UrlToFilter field.
		assertEquals("http://bad.example/x", StubServers.filter.requests()
				.get(StubServers.filter.requests().size() - 1).get("FFI-UrlToFilter"));
	}

	@Test
	public void blockedSearchWithinAPageShowsTheBlockPageForThatSearch() {
		StubServers.filter.block("www.google.com", "Adult");
		// onLoadResource is called for resources a page loads, so a search fetched inside a page
		// is filtered too.
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://www.google.com/search?hl=en&q=bad");
		// Unlike the top-level case, this blocked address is percent-encoded in the url parameter:
		// ? = & become %3F %3D %26.
		waitFor(() -> last().startsWith("http://localhost:18480/blocked?url=http://www.google.com/search%3Fhl%3Den%26q%3Dbad&reason=Adult"));
	}

	private void pressBack() {
		// Sends a full key press, down then up, the way a real back key arrives.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void goingBackAsksTheFilterBeforeMoving() {
		StubServers.filter.block("one.example", "Gambling");
		// After these two entries one.example is the page before two.example, so going back would
		// reach the blocked page.
		shadowOf(web).pushEntryToHistory("http://one.example/");
		shadowOf(web).pushEntryToHistory("http://two.example/");
		pressBack();
		waitFor(() -> last().contains("reason=Gambling"));
		// goBack was never called; the block page was loaded in its place.
		assertEquals(0, shadowOf(web).getGoBackInvocations());

		// Now the page before is two.example, which is not blocked, so back goes through with
		// exactly one goBack.
		shadowOf(web).pushEntryToHistory("http://three.example/");
		pressBack();
		waitFor(() -> shadowOf(web).getGoBackInvocations() == 1);
	}

	@Test
	public void serverThatDoesNotAnswerLetsThePageLoad() {
		// The filter server gives no answer, and the page must still load.
		StubServers.filter.setSilent(true);
		web.loadUrl("http://any.example/");
		waitFor(() -> "http://any.example/".equals(last()));
	}

	@Test
	public void searchesGainSafeSearchOnlyWhileTheFilterIsOn() {
		WebViewClient client = shadowOf(web).getWebViewClient();
		LoginState filter = new LoginState(app());
		filter.setState(false);
		// The client's first page in a tab is left alone, and with LoginState off the later Google
		// search is not rewritten either, so the last load stays the start page.
		client.onPageFinished(web, "http://www.start-page.example/"); // first page of the tab
		String google = "https://www.google.com/search?hl=en&q=cats";
		client.onPageFinished(web, google);
		// idle runs queued work, so any rewrite would have happened before the check.
		Harness.idle();
		assertEquals("http://www.start-page.example/", last());

		filter.setState(true);
		client.onPageFinished(web, google);
		// With LoginState on, the parameter is appended to the existing query: safe=active for
		// Google, adlt=strict for Bing.
		waitFor(() -> (google + "&safe=active").equals(last()));
		String bing = "https://www.bing.com/search?q=cats&form=QBLH";
		client.onPageFinished(web, bing);
		waitFor(() -> (bing + "&adlt=strict").equals(last()));
	}
}
