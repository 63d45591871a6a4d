package com.dorrilia.mwg.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrilia.mwg.data.BookmarkLoader;
import com.dorrilia.mwg.data.DownloadItem;
import com.dorrilia.mwg.ui.components.MPCWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This is a singleton class that manage all the web views.
 * </p>
 * <p>
 * The instance is created thread safe by the JVM when the static inner
 * holder class is loaded.
 * 
 */
public final class WebViewManager {

    private List<MPCWebView> webViews;
    private SharedPreferences preferences;

    private List<String> bookmarkUrls = null;
    private List<String> historyUrls = null;
    /**
     * Download items registered through addDownload. getDownloads returns this same list, so
     * callers see and can change it directly.
     */
    private List<DownloadItem> downloads = new ArrayList<DownloadItem>();

    private WebViewManager() {
        super();
    }

    /**
     * The inner class will not be loaded until we call to it
     */
    private static final class InstanceHolder {
        private static final WebViewManager INSTANCE = new WebViewManager();
    }

    public static WebViewManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The first call loads bookmark URLs and caches them. Later calls ignore the context and
     * return the same list until resetBookmarkUrls clears it.
     */
    public List<String> getBookmarkUrls(Context context) {
        if (bookmarkUrls == null) {
            BookmarkLoader loader = new BookmarkLoader(context);
            loader.load();
            bookmarkUrls = loader.getBookmarkUrls();
            loader.close();
        }
        return bookmarkUrls;
    }

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void addDownload(DownloadItem download) {
        this.downloads.add(download);
    }

    public void setWebViews(List<MPCWebView> webViews) {
        this.webViews = webViews;
    }

    public List<MPCWebView> getWebViews() {
        return webViews;
    }

    /**
     * Same lazy caching as bookmarks, but nothing here clears it, so history is loaded only once
     * for the life of this instance.
     */
    public List<String> getHistoryUrls(Context context) {
        if (historyUrls == null) {
            BookmarkLoader loader = new BookmarkLoader(context);
            loader.load();
            historyUrls = loader.getHistoryUrls();
            loader.close();
        }
        return historyUrls;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public List<DownloadItem> getDownloads() {
        return downloads;
    }

    /**
     * The next getBookmarkUrls call will reload from a new loader.
     */
    public void resetBookmarkUrls() {
        bookmarkUrls = null;
    }
}
