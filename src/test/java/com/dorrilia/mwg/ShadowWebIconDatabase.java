/*
 * Makes WebIconDatabase.getInstance() return one shared database whose methods all do nothing, so
 * app code that asks for the icon database under Robolectric gets an object instead of an
 * exception.
 */
package com.dorrilia.mwg;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider, so WebIconDatabase.getInstance() throws there. On a device
 * the provider hands out the icon database; here it is one that keeps no icons.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {

	/**
	 * The overridden methods keep no state, so one instance can serve every caller and every test
	 * in the JVM without carrying icons from one to the next.
	 */
	private static final WebIconDatabase NO_ICONS = new WebIconDatabase() {
		@Override public void open(String path) { }
		@Override public void close() { }
		@Override public void removeAllIcons() { }
		@Override public void requestIconForPageUrl(String url, IconListener listener) { }
		@Override public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) { }
		@Override public void retainIconForPageUrl(String url) { }
		@Override public void releaseIconForPageUrl(String url) { }
	};

	@Implementation
	protected static WebIconDatabase getInstance() {
		return NO_ICONS;
	}
}
