/*
 * Runs a WebView as a filtered browser. When safe search is on, finished pages on recognised
 * search engines are reloaded with the engine's own safe-search parameter appended, and some
 * search URLs seen as subresources are handed to the view's async loader. Page start and finish
 * drive the view's busy and progress state and are reported through EventDispatcher, so the
 * finished event fires only for pages that are not reloaded. Special schemes (intent, vnd, mailto,
 * tel, rtsp, maps, market, in-app search) become events or activity launches, and other URLs go
 * through a blocked-URL check. HTTP auth and certificate problems are answered through dialogs
 * that end in proceed or cancel on the handler. Every callback casts its view to MPCWebView, so
 * this client only works when attached to one.
 */
package com.dorrilia.mwg.ui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.event.EventDispatcher;
import com.dorrilia.mwg.manager.WebViewManager;
import com.dorrilia.mwg.pc.filter.SafeSearchState;
import com.dorrilia.mwg.pc.applicationlocker.TopApplication;
import com.dorrilia.mwg.util.DebugLog;
import com.dorrilia.mwg.util.SearchUrls;
import com.dorrilia.mwg.util.UrlUtils;

public class MPCWebViewClient extends WebViewClient {

	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	private String logTag = getClass().getSimpleName();
	/**
	 * Read on every callback rather than cached, so toggling its state takes effect on the next
	 * load.
	 */
	private SafeSearchState safeSearch;

	public MPCWebViewClient(SafeSearchState safeSearchState) {
		this.safeSearch = safeSearchState;
	}

	// appends the safe-search parameter of known search engines to the url; a
	// url that cannot be read this way (no host) comes back unchanged
	private static String getSafeString(String url) {
		// Starts as the input so that any exception, such as a null host from a URL like
		// about:blank, returns the original URL.
		String safeUrl = url;
		try {
			Uri u = Uri.parse(url);
			StringBuilder sb = new StringBuilder(url);
			String domain = u.getHost();
			String path = u.getPath();
			String qry = u.getQuery();
			// Only the first matching branch appends. Each branch checks the full URL for its
			// parameter first, so running this on its own output returns it unchanged, which stops
			// onPageFinished from reloading forever. Example: a host containing "google" with
			// "...&q=cats" becomes "...&q=cats&safe=active", and a second pass leaves it alone.
			// Matching is by substring, so any host containing a listed word qualifies.
			if (domain.contains("alltheweb")) {
				if (!url.contains("&copt_offensive=on"))
					sb.append("&copt_offensive=on");
			} else if (domain.contains("vinden")
					&& !TextUtils.isEmpty(path) && qry != null
					&& !qry.contains("&ss=y")) {
				if (!url.contains("&ss=y"))
					sb.append("&ss=y");
			} else if (domain.contains("zoeken")
					&& !TextUtils.isEmpty(path) && qry != null
					&& !qry.contains("&ss=y")) {
				if (!url.contains("&ss=y"))
					sb.append("&ss=y");
			} else if (domain.contains("live") && path.contains("/search")
					&& qry != null && !qry.contains("&adlt=strict")) {
				if (!url.contains("&adlt=strict"))
					sb.append("&adlt=strict");
			} else if (domain.contains("msn") && path.contains("/search")
					&& qry != null && !qry.contains("&adlt=strict")) {
				if (!url.contains("&adlt=strict"))
					sb.append("&adlt=strict");
			} else if (domain.contains("bing") && path.contains("/search")
					&& qry != null && !qry.contains("&adlt=strict")) {
				if (!url.contains("&adlt=strict"))
					sb.append("&adlt=strict");
			} else if (domain.contains("google") && url.contains("&q=")) {
				if (!url.contains("&safe=active"))
					sb.append("&safe=active");
			} else if (domain.contains("yahoo")
					&& qry != null
					&& (path.contains("/mobile/s") || qry.contains("/search") || path
							.contains("/search"))

					&& !path.contains("&vm=r")) {
				if (!url.contains("&vm=r"))
					sb.append("&vm=r");
			} else if (domain.contains("dogpile") && path.contains("/search/")
					&& qry != null && !qry.contains("&adultfilter=heavy")) {
				if (!url.contains("&adultfilter=heavy"))
					sb.append("&adultfilter=heavy");
			} else if (domain.contains("search.lycos")
					&& qry != null
					&& !qry.contains("&adf=on")) {
				if (!url.contains("&adf=on"))
					sb.append("&adf=on");
			} else if (domain.contains("youtube") && url.contains("&q=")
					&& !url.contains("&safe=active")) {
				sb.append("&safe=active");
			}

			safeUrl = sb.toString();

		} catch (Exception e) {
			Log.e("Exception::", e.getMessage());
			DebugLog.logInfo(
					"Exception in MPCWebViewClient::getSafeString()",
					Log.getStackTraceString(e));
		}
		return safeUrl;
	}

	// sets the mobile user agent and reports whether it differed from the
	// previous one
	private boolean switchUserAgent(WebView view, String url) {
		boolean replace = false;

		// Always leaves the mobile agent set. It returns true only when the agent actually
		// changed, which is typically the first call for a view, so at most one extra reload comes
		// from it.
		String currentUserAgentString = view.getSettings()
				.getUserAgentString();
		view.getSettings().setUserAgentString(
				SearchUrls.mobileUserAgent);

		if (!currentUserAgentString.equals(view.getSettings()
				.getUserAgentString())) {
			replace = true;
		}

		return replace;
	}

	// intercepts the load url for special cases
	@Override
	public void onLoadResource(WebView view, String url) {

		try {
			// Applies only to subresource URLs with these prefixes that contain "&q=" while safe
			// search is on, and hands them to the view's async loader. A failed cast or load is
			// only logged.
			if (url.startsWith("http://m.youtube.com")
					|| url.startsWith("http://www.m.youtube.com")
					|| url.startsWith("https://m.youtube.com")
					|| url.startsWith("https://www.m.youtube.com")
					|| url.startsWith("http://google")
					|| url.startsWith("https://google")
					|| url.startsWith("https://www.google") || url.startsWith("http://www.google")) {
				if (url.contains("&q=")  && safeSearch.getState()) {
					((MPCWebView) view)
					.loadUrlAsync(url);
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exception in onLoadResource()",
				e);
		}
	}

	// page has been loaded to the full extent
	@Override
	public void onPageFinished(WebView view, String url) {
		try {
			String surl = getSafeString(url);
			
			if (surl != null && surl != "") {
				// Short-circuit order matters: when safe search rewrote the URL, switchUserAgent
				// is not called at all. Otherwise it runs and may force a reload of surl, which
				// then equals url. Example: the first page under a desktop agent is reloaded under
				// the mobile agent, and its finished event is skipped.
				if ((safeSearch.getState() && !TextUtils.equals(url, surl)) || switchUserAgent(view, url)){
					// URLs containing this mail host are never reloaded here, and on that path
					// neither the progress reset nor the finished event happens.
					if (url.contains("mail.google")==false){
					view.loadUrl(surl);
					}
				} else {
					((MPCWebView) view).resetProgress();
					EventDispatcher.getInstance().dispatchValue("EVT_WEB_ON_PAGE_FINISHED", url);
				}

			}

			super.onPageFinished(view, url);

		} catch (Exception e) {

			DebugLog.logInfo(logTag,

			"Exeption in MPCWebViewClient::onPageFinished()"

			+ e.getMessage());

			Log.e(logTag,

			"Exeption in MPCWebViewClient::onPageFinished()", e);

		}

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		try {
			// The started event and markBusy still fire for about:start itself, before the
			// replacement load begins.
			if (url.equals("about:start")) {
				view.loadUrl("http://www.homepage.example/");
			}
			((MPCWebView) view).markBusy();
			EventDispatcher.getInstance().dispatchValue("EVT_WEB_ON_PAGE_STARTED", url);
			super.onPageStarted(view, url, favicon);
		} catch (Exception e) {
			DebugLog.logInfo(logTag,
					"Exeption in MPCWebViewClient::onPageStarted()"
							+ e.getMessage());
			Log.e(logTag, "Exeption in MPCWebViewClient::onPageStarted()", e);
		}
	}

	// handles http authentication dialog
	@Override
	public void onReceivedHttpAuthRequest(final WebView view,
			final HttpAuthHandler handler, final String host, final String realm) {
		final View dialogView;
		final String passwordString;
		String usernameString;

		final MPCWebView webview = (MPCWebView) view;
		final Context context = webview.getContext();

		String[] up = null;

		// Stored credentials are used only when the handler allows it and the lookup returns
		// exactly two entries. Any other result falls through to the dialog.
		if (handler.useHttpAuthUsernamePassword() && view != null) {

			up = view.getHttpAuthUsernamePassword(host, realm);

			if (up != null && up.length == 2) {
				usernameString = up[0];

				passwordString = up[1];
			}

			else {
				usernameString = null;

				passwordString = null;
			}

		} else {
			usernameString = null;

			passwordString = null;

		}

		// With a stored pair, the request proceeds silently and no dialog is shown.
		if (usernameString != null && passwordString != null) {
			handler.proceed(usernameString, passwordString);

			return;

		}

		LayoutInflater inflater = LayoutInflater.from(context);

		dialogView = inflater.inflate(R.layout.http_auth_dialog, null);

		if (usernameString != null) {
			((EditText) dialogView.findViewById(R.id.username_edit))
					.setText(usernameString);

		}

		if (passwordString != null) {
			((EditText) dialogView.findViewById(R.id.password_edit))
					.setText(passwordString);

		}

		final AlertDialog dialog = new AlertDialog.Builder(context)

		.setTitle(
				String.format(context

				.getString(R.string.HttpAuthenticationDialog_DialogTitle), host,

				realm))

				.setIcon(android.R.drawable.ic_dialog_alert)

				.setView(dialogView)

				.setPositiveButton(R.string.Commons_Proceed,

						new DialogInterface.OnClickListener() {
							// Saves the typed pair for this host and realm so that the lookup
							// above can supply it next time, then answers the handler.
							public void onClick(DialogInterface dialog,

							int which) {
								String username = ((EditText) dialogView

								.findViewById(R.id.username_edit))

								.getText().toString();

								String password = ((EditText) dialogView

								.findViewById(R.id.password_edit))

								.getText().toString();

								((MPCWebView) view).setHttpAuthUsernamePassword(
										host, realm, username, password);

								handler.proceed(username, password);

							}
						}).setNegativeButton(R.string.Commons_Cancel,

						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,

							int which) {
								handler.cancel();

							}
						}).setOnCancelListener(

				new DialogInterface.OnCancelListener() {
					// Dismissing with Back also cancels, so the request is never left without an
					// answer.
					public void onCancel(DialogInterface dialog) {
						handler.cancel();
					}
				}).create();

		// Forces the soft keyboard open together with the dialog. The focus request after show
		// puts typing into the username field.
		dialog.getWindow().setSoftInputMode(

		WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.show();

		dialogView.findViewById(R.id.username_edit).requestFocus();

	}

	@Override
	// display the SSL errors on screen
	public void onReceivedSslError(WebView view, final SslErrorHandler handler,
			SslError error) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					((MPCWebView) view).getContext());

			String message = "Certificate error.";

			// Only the primary error is examined. Any other code keeps the generic message.
			switch (error.getPrimaryError()) {

			case SslError.SSL_NOTYETVALID:

				message = "The certificate is not yet valid.";

				break;

			case SslError.SSL_EXPIRED:

				message = "The certificate has expired.";

				break;

			case SslError.SSL_IDMISMATCH:

				message = "The certificate Hostname mismatch.";

				break;

			case SslError.SSL_UNTRUSTED:

				message = "The certificate authority is not trusted.";

				break;

			}

			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					handler.proceed();

				}

			});

			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					handler.cancel();

				}

			});

			// Dismissing the dialog with Back cancels the load, as NO does.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {

					handler.cancel();

				}

			});

			AlertDialog alert = builder.create();

			// Appended after the switch so every message, including the generic one, ends with the
			// question.
			message += " Do you want to continue anyway?";

			alert.setTitle("SSL Certificate Error");

			alert.setMessage(message);

			alert.show();

		} catch (Exception e) {

			Log.e(logTag, "Exception in onReceivedSslError()::", e);

			// If the dialog cannot be built, for example on a failed cast, the load is cancelled
			// rather than left pending.
			handler.cancel();

		}

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		 try {
			 // Returning true means this client took over the URL; false lets the WebView load it
			 // itself. A blank page is left to the WebView.
			 if(url.equalsIgnoreCase("about:blank")){
		            return false;
		        }
			if (url.startsWith("intent://")) {
				try {
					// Only the browser_fallback_url extra is used, opened in the browser package
					// named by a string resource. Any failure, including a missing extra, returns
					// false.
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(intent.getStringExtra("browser_fallback_url")));
					browserIntent.setPackage(TopApplication.getInstance().getString(R.string.Browserpkg));

					((MPCWebView) view).startCustomActivity(browserIntent);
					return true;
				} catch (Exception e) {
					Log.w("Bad URI %s", url, e);
					return false;
				}
				
				
			}
			 
			if (url.startsWith("vnd.")) {
				if (url.startsWith("vnd.youtube:")) {
					// "vnd.youtube:" is 12 characters, hence substring(12, ...). Example:
					// "vnd.youtube:abc123?x=1" has "?" at 18, giving the id "abc123". Without "?",
					// the URL is sent as an event instead. Every vnd URL returns true, so the
					// WebView never loads it.
					int videoIndex = url.indexOf("?");
					if (videoIndex > 0) {
						((MPCWebView) view).openUri(Uri.parse(String.format(
								"http://www.youtube.com/v/%s",
								url.substring(12, videoIndex))));
						return true;
					} else {
						EventDispatcher.getInstance().dispatchValue(
								"EVT_VND_URL", url);
					}
				} else {
					EventDispatcher.getInstance().dispatchValue(
							"EVT_VND_URL", url);
				}

				return true;
			}
			if (url.startsWith("action:search?q=")) {
				// Whatever follows the prefix is put into the %s of the search template stored
				// under "GeneralSearchUrl", or the default template. Example:
				// "action:search?q=cats" yields the template with "cats".
				String searchString = url.replace("action:search?q=", "");

				view.loadUrl(String.format(WebViewManager
						.getInstance()
						.getPreferences()
						.getString("GeneralSearchUrl",
								SearchUrls.googleSearchUrl),
						searchString));
				return true;

			}
			// Checked before the scheme tests, so a tapped email link goes to the mail event
			// whatever its URL looks like.
			if (view.getHitTestResult() != null
					&& view.getHitTestResult().getType() == WebView.HitTestResult.EMAIL_TYPE) {
				EventDispatcher.getInstance().dispatchValue("EVT_MAILTO_URL",
						url);

				return true;
			} else if (url.startsWith("mailto:")) {
				EventDispatcher.getInstance().dispatchValue("EVT_MAILTO_URL",
						url);
				return true;
			} else if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				((MPCWebView) view).startCustomActivity(intent);

				return true;
			} else if (url.startsWith("intent://maps")
					|| url.startsWith("https://maps.google")
					|| url.startsWith("http://maps.google")) {

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setClassName("com.google.android.apps.maps",
						"com.google.android.maps.MapsActivity");
				((MPCWebView) view).startCustomActivity(intent);

				return true;
			} else if (url.contains("gomarus.somtoday")) {
				// Switches to the mobile agent, then returns false so the WebView loads this page
				// itself under that agent.
				view.getSettings()
						.setUserAgentString(SearchUrls.mobileUserAgent);
				return false;
			} else if (url.contains("market://details?")) {

				// Any URL containing this text starts MPCBrowserMain of this package with a fixed
				// market URI whose id is empty. The original URL is not passed on.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id="));

				intent.setClassName("com.dorrilia.mwg",
						"com.dorrilia.mwg.ui.activities.MPCBrowserMain");

				((MPCWebView) view).startCustomActivity(intent);

				return true;
			} else if (url.startsWith("rtsp://")) {
				Uri source = Uri.parse(url);

				Intent intent = new Intent(Intent.ACTION_VIEW, source);

				((MPCWebView) view).startCustomActivity(intent);

				return true;

			} else {

				try {

					// The prefix check stops an already wrapped URL from being wrapped again,
					// which would otherwise repeat on every reload of a blocked URL.
					if (!url.startsWith("http://www.google.com/gwt/x?u=")
							&& UrlUtils.isBlockedUrl(view.getContext(), url)) {

						view.loadUrl(String.format(
								"http://www.google.com/gwt/x?u=%s", url));

						return true;

					}

				} catch (Exception e) {
					DebugLog.logInfo(
							getClass().getSimpleName(),

							"Exception in else GWT mobile view in shouldOverrideUrlLoading"
									+ e.getMessage());
					Log.e(

					getClass().getSimpleName(), "", e);

				}
				// Everything else is loaded through the view and claimed with true. This also
				// happens when the blocked check throws, so the URL then loads unwrapped.
				view.loadUrl(url);
				return true;
			}
		} catch (Exception e) {
			DebugLog.logInfo(getClass().getSimpleName(),

			"Exception in shouldOverrideUrlLoading"

			+ e.getMessage());

			Log.e(getClass().getSimpleName(), "", e);

		}
		// Reached only when an exception escapes a branch, leaving the WebView to load the URL
		// itself.
		return false;
	}
}
