/*
 * Persists the filter server's block-page and authentication URIs in the private "base.uri"
 * preferences under the keys "block" and "auth". It also builds the block-page address for a
 * refused URL from the stored block URI, the device id and the stored token.
 */
package com.dorrilia.mwg.pc.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;

public class BaseUriStore {

	public static final URI DEFAULT_URI = URI.create("http://proxy.example/ffi/cp.htm");
	private SharedPreferences uriPrefs;


	public BaseUriStore(Context context) {
		uriPrefs = context.getSharedPreferences(
				"base.uri", Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when the key was never written or holds an empty string; a malformed stored
	 * value makes URI.create throw IllegalArgumentException.
	 */
	private URI getStoredUri(String name) {
	    String uri = uriPrefs.getString(name, "");
		if (!TextUtils.isEmpty(uri)) {
			return URI.create(uri);
		} else {
			return null;
		}
	}

	private void storeUri(URI uri, String name) {
		uriPrefs.edit().putString(name, uri.toASCIIString()).commit();
	}

	public String buildBlockUrl(Context context, String reason,
			TokenStore tokenStore, String requestedUrl) {
		return getBlockUri().toASCIIString() + "?url=" + Uri.encode(requestedUrl, ":/")
				+ "&reason=" + Uri.encode(reason) + "&udid="
				+ FilterClient.getMacId(context) + "&regkey="
				+ tokenStore.getToken();

	}

	public URI getBlockUri() {
		return getStoredUri("block");
	}
	
	public void setBlockUri(URI uri) {
		storeUri(uri, "block");
	}

	public URI getAuthUri() {
		return getStoredUri("auth");
	}

	public void setAuthUri(URI uri) {
		storeUri(uri, "auth");
	}
}
