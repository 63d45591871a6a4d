/*
 * A WebView that sends page loads and history moves either straight to WebView or, when
 * proxyDetector.getState() is true, through pageLoader.fetchPage, which answers later on
 * loadHandler or resultHandler. Those handlers then either carry out the deferred load or history
 * step through super, or load a block page URL built by uriStore with tokenStore. loadedUrl,
 * pendingOffset and asyncUrl are set before each fetch so the handlers know which step to finish.
 * The constructor wires the client, applies settings from preferences, and looks up onPause and
 * onResume by reflection for pauseWebView and resumeWebView.
 */
package com.dorrilia.mwg.ui.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.dorrilia.mwg.manager.WebViewManager;
import com.dorrilia.mwg.pc.filter.BaseUriStore;
import com.dorrilia.mwg.pc.filter.FilterClient;
import com.dorrilia.mwg.pc.filter.LoginState;
import com.dorrilia.mwg.pc.filter.TokenStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MPCWebView extends WebView {
	/**
	 * Starts at 100 and changes only through setProgress and resetProgress; getProgress returns
	 * this field instead of WebView's own value.
	 */
	private int progress = 100;
	/**
	 * Set by goBackOrForward before a filtered fetch; loadHandler replays it when a 201 message
	 * carries arg1 1.
	 */
	private int pendingOffset;
	private boolean busy = false;
	Map<String, String> extraHeaders = new HashMap<String, String>();
	String title = "";
	private Context context;
	public String loadedUrl;
	private FilterClient pageLoader;
	private BaseUriStore uriStore;
	private TokenStore tokenStore;
	private LoginState proxyDetector;
	public MPCWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		pageLoader = new FilterClient(context);
		uriStore = new BaseUriStore(context);
		tokenStore = new TokenStore(context);
		proxyDetector = new LoginState(context);
		// The client gets the same LoginState instance, so both read one state object.
		this.setWebViewClient(new MPCWebViewClient(proxyDetector));
		this.configureSettings();
		loadWebViewMethods();
	}

	
	/**
	 * Static, so the lookup runs once for all instances; the flag is set even after a failed
	 * lookup, which is then not retried and leaves both methods null.
	 */
	private static boolean methodsLoaded;
	private static Method onPauseMethod;
	private static Method onResumeMethod;
	
	private void    loadWebViewMethods() {
		if (!methodsLoaded) {
			try {
				// A failed lookup nulls both methods, and pauseWebView and resumeWebView then skip
				// the call.
				onPauseMethod = WebView.class.getMethod("onPause");
				onResumeMethod = WebView.class.getMethod("onResume");
			} catch (SecurityException e) {
				Log.e("MobiGreenWebView", "loadMethods(): "+e.getMessage());
				onPauseMethod = null;
				onResumeMethod = null;
			} 
			catch (NoSuchMethodException e) {
				Log.e("MobiGreenWebView", "loadMethods(): "+e.getMessage());
				onPauseMethod = null;
				onResumeMethod = null;
			}
			methodsLoaded = true;
		}
	}
	/**
	 * Start a custom activity with an exception handler
	 * @param intent - the intent to start
	 */
	public void startCustomActivity(Intent intent) {
		// Any exception, such as no app handling the intent, is logged and shown as a toast
		// instead of propagating.
		try {
			context.startActivity(intent);
		}
		catch (Exception ex) {
			Log.e(this.getClass().getSimpleName(), "Exception while opening activity from MPCWebView::startCustomActivity()", ex);
			Toast.makeText(context, "Please install an application to open this", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Open a URI using the default handler without consulting the user
	 * 
	 * @param uri - the URI to open
	 */
	void openUri(Uri uri) {
		// No exception handling here, so a missing handler propagates to the caller.
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * Receives pageLoader results for loadUrl and goBackOrForward. For what 201, arg1 0 loads
	 * loadedUrl and arg1 1 replays pendingOffset; other arg1 values do nothing.
	 */
	Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 201:
				switch (msg.arg1) {
				case 0:
					// Calls super because this class's loadUrl would hand the URL to pageLoader
					// again while the proxy state is true, looping forever.
					MPCWebView.super.loadUrl(loadedUrl);
					break;
				case 1:
					MPCWebView.super.goBackOrForward(pendingOffset);
					break;
				}
				break;
			case 202:
				// For what 202, loads a page built from the message text, or "40" when obj is
				// null, plus the token store and loadedUrl.
				String pageText = msg.obj != null ? (String) msg.obj : "40";
				MPCWebView.super.loadUrl(uriStore.buildBlockUrl(getContext(), pageText, tokenStore, loadedUrl.toString()));
				break;
			}

		}
	};

	/**
	 * Serves loadUrlAsync: a 201 result is ignored, so nothing is shown, and only 202 loads a
	 * block page, naming asyncUrl.
	 */
	Handler resultHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case 201:
	        break;
	    case 202:
	        String page = msg.obj != null ? (String) msg.obj : "40";
	        MPCWebView.super.loadUrl(uriStore.buildBlockUrl(getContext(), page, tokenStore, asyncUrl));
	        break;
	    }

	}
	};

	
	
	/** The URL last passed to loadUrlAsync, which a block page from resultHandler names. */
	private String asyncUrl;

	/**
	 * Fetch a page through the page loader, reporting to resultHandler
	 */
	public void loadUrlAsync(String url) {
		asyncUrl = url;
		pageLoader.fetchPage(url, resultHandler, false);
	}
	/**
	 * Retrieve the proxy status
	 * 
	 * @return proxy status
	 */
	public boolean isProxyEnabled() {
		return proxyDetector.getState();
	}
	public void configureSettings()
	{
		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Preferences come from the WebViewManager singleton; each default applies when its key is
		// missing.
		webSettings.setLoadsImagesAutomatically(WebViewManager.getInstance().getPreferences().getBoolean("BrowserEnableImages", true));
		
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(false);
		// basic settings
				webSettings.setSaveFormData(WebViewManager.getInstance().getPreferences().getBoolean("BrowserEnableFormData", true));
				webSettings.setSavePassword(WebViewManager.getInstance().getPreferences().getBoolean("BrowserEnablePasswords", true));
				// set zoom options
				webSettings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(WebViewManager.getInstance().getPreferences().getString("DefaultZoomLevel",
						WebSettings.ZoomDensity.MEDIUM.toString())));
				// enable cookies
				CookieManager.getInstance().setAcceptCookie(WebViewManager.getInstance().getPreferences().getBoolean("BrowserEnableCookies",
						true));
				// allow plugins
						webSettings.setPluginState(WebSettings.PluginState.ON);
				// allow multiple windows
						
				webSettings.setSupportZoom(true);
				webSettings.setSupportMultipleWindows(true);

				// setup other user interface element
				this.setLongClickable(true);
				this.setScrollbarFadingEnabled(true);
				this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				this.setDrawingCacheEnabled(true);
				// Clear old forms data
				WebViewDatabase.getInstance(context).clearFormData();
				this.getSettings().setDatabaseEnabled(true);
				  
				this.getSettings().setDomStorageEnabled(true);

				this.getSettings().setBuiltInZoomControls(true);
				
			    getSettings().setUserAgentString("");
			    
				// The app cache sits in the private "appcache" directory and is capped at
				// 1024*1024*5 = 5,242,880 bytes; LOAD_CACHE_ELSE_NETWORK serves cached copies even
				// when stale.
				webSettings.setAppCachePath(context.getDir("appcache",Context.MODE_PRIVATE).getAbsolutePath());
				webSettings.setAppCacheMaxSize(1024*1024*5);
				webSettings.setAppCacheEnabled(true);
				webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				webSettings.setAllowFileAccess(true);
			
	}
	public void onLoadHook() {
	}

	/**
	 * busy is set only here and cleared only by resetProgress, which also puts progress back to
	 * 100.
	 */
	public void markBusy() {
		busy = true;
	}

	public void resetProgress() {
		progress = 100;
		busy = false;
	}

	public boolean isBusy() {
		return busy;
	}
	/**
	 * Does nothing if the lookup failed; errors from invoke are logged, not rethrown.
	 */
	public void pauseWebView() {
		if (onPauseMethod != null) {
			try {
				onPauseMethod.invoke(this);
			} catch (IllegalArgumentException e) {
				Log.e("MobiGreenWebView", "doOnPause(): "+e.getMessage());
			} catch (IllegalAccessException e) {
				Log.e("MobiGreenWebView", "doOnPause(): "+e.getMessage());
			} catch (InvocationTargetException e) {
				Log.e("MobiGreenWebView", "doOnPause(): "+e.getMessage());
			}
			
		}
	}
	/**
	 * loadedUrl is null until loadUrl or a filtered goBackOrForward sets it, so calling this
	 * earlier throws NullPointerException.
	 */
	public String getLoadedUrl() {
		return loadedUrl.toString();
	}
@Override
	public int getProgress(){ 
		return this.progress; 
	}

	/** Back and Forward go through goBackOrForward, so the filter sees them too; at an end of the history they do nothing. */
	@Override
	public void goBack() {
		if (canGoBack()) goBackOrForward(-1);
	}

	@Override
	public void goForward() {
		if (canGoForward()) goBackOrForward(1);
	}

	@Override
	public void goBackOrForward(final int offset) {
		WebBackForwardList h = this.copyBackForwardList();
		// With current index 3 and offset -1 this reads item 2; an index outside the list gives
		// null.
		WebHistoryItem currentItem = h.getItemAtIndex(h.getCurrentIndex() + offset);
		if (proxyDetector.getState()) { // proxy active
			pendingOffset = offset;
			if (currentItem != null) {
				loadedUrl = currentItem.getUrl();
			}
			// If no history item exists, the current loadedUrl is fetched again (nothing, before
			// any load). The flag tells pageLoader whether a history entry was found.
			pageLoader.fetchPage(currentItem != null ? currentItem.getUrl()
					: loadedUrl, loadHandler, currentItem != null);
		} else {
			// With the proxy off, the step goes straight to WebView and loadedUrl is left
			// unchanged.
			super.goBackOrForward(offset);

		}
	}
	/**
	 * The closing reload only queries the proxy state, as overridden below.
	 */
	public void resumeWebView() {
		if (onResumeMethod != null) {
			try {
				onResumeMethod.invoke(this);
			} catch (IllegalArgumentException e) {
				Log.e("MobiGreenWebView", "doOnResume(): "+e.getMessage());
			} catch (IllegalAccessException e) {
				Log.e("MobiGreenWebView", "doOnResume(): "+e.getMessage());
			} catch (InvocationTargetException e) {
				Log.e("MobiGreenWebView", "doOnResume(): "+e.getMessage());
			}
		}
		reload();
	}
	@Override
	public void loadUrl(String url) {
		 // Each load clears the cache, including disk files, before navigating.
		 System.gc();
		 this.clearCache(true);
		
		// Stored before the rewrite below, so getLoadedUrl and block pages see the URL as passed.
		this.loadedUrl = url;
		/*gmail https fix*/
		if(url.equalsIgnoreCase("http://www.gmail.com"))
		{
			url="https://mail.google.com/mail/?ui=1";
		}
		
		// With the proxy on, nothing loads until loadHandler gets pageLoader's answer.
		if (proxyDetector.getState()) {
			pageLoader.fetchPage(url, loadHandler, false);
		} else {
			super.loadUrl(url);
		}
	}
	
/**
 * Zoom is enabled only while more than one pointer is down: a first finger gives count 1 and
 * disables it, a second pointer-down gives count 2 and enables it, and any up event disables it
 * again, overriding the zoom settings from configureSettings.
 */
@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		  final int action = event.getAction();
	        switch (action) {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_POINTER_DOWN:
	        case MotionEvent.ACTION_POINTER_2_DOWN:
	        case MotionEvent.ACTION_POINTER_3_DOWN:
	            if(event.getPointerCount() > 1)
	            {
	                getSettings().setBuiltInZoomControls(true);
	                getSettings().setSupportZoom(true);
	            }
	            else
	            {
	                getSettings().setBuiltInZoomControls(false);
	                getSettings().setSupportZoom(false);
	            }
	        break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	        case MotionEvent.ACTION_POINTER_2_UP:
	        case MotionEvent.ACTION_POINTER_3_UP:
	                getSettings().setBuiltInZoomControls(false);
	                getSettings().setSupportZoom(false);
	        break;
	        }
	        
	    // The event always goes on to WebView after the settings change.
	    return super.onTouchEvent(event);
	}
	@Override
	public void reload() {
		// only queries the proxy state; the page itself is not reloaded
		proxyDetector.getState();
	}
/**
 * Leaves busy unchanged, unlike resetProgress.
 */
public void setProgress(int result) {
	this.progress = result;
}

	
}
