/*
 * Static helpers that turn typed input into a loadable address or a search URL, plus a substring
 * check against stored URLs.
 */
package com.dorrilia.mwg.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.List;

import com.dorrilia.mwg.manager.WebViewManager;

public class UrlUtils {

  public static String buildSearchUrl(Context context, String query) {
    SharedPreferences sSPref = PreferenceManager.getDefaultSharedPreferences(context);
    // The stored value is a format string whose placeholder receives the encoded query.
    String search_engine = sSPref.getString("GeneralSearchUrl", SearchUrls.googleSearchUrl);
    return String.format(search_engine, Uri.encode(query));
  }

  /**
   * Any text with a dot counts, so "3.5 apples" qualifies too.
   */
  public static boolean isLikelyUrl(String query) {
    return (query.equals("about:blank") || query.equals("about:start") || query.contains("."));
  }

  public static String addHttpScheme(String url) {
    if (url != null && url.length() > 0
        && (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("about:blank") && !url.startsWith("about:start")))
      url = "http://" + url;
    return url;
  }

  public static boolean isBlockedUrl(Context context, String url) {
    boolean isBlocked = false;
    if (url != null) {
      List<String> blockedUrls = WebViewManager.getInstance().getBookmarkUrls(context);

      Iterator<String> urlIterator = blockedUrls.iterator();
      // Stops at the first stored string contained in the URL; a null URL is never matched.
      while (urlIterator.hasNext() && !isBlocked) {
        String currentBlockUrl = urlIterator.next();
        if (url.contains(currentBlockUrl)) {
          isBlocked = true;
        }
      }
    }
    return isBlocked;
  }

}
