/*
 * Records one page visit in the history kept by BookmarkLoader, as a Runnable for another thread.
 * run opens the loader, adds the entry, saves and closes it, and logs and swallows any exception.
 */
package com.dorrilia.mwg.ui.history;

import android.content.Context;
import android.util.Log;
import com.dorrilia.mwg.data.BookmarkLoader;

public class HistoryUpdater implements Runnable {
	private String url;
	private String title;
	private Context context = null;

	public HistoryUpdater(Context cxt, String title, String url) {
		this.context = cxt;
		this.title = title;
		this.url = url;
		if (this.url.startsWith("http://www.google.com/gwt/x?u=")) {
			this.url = this.url.substring(30);
		}
	}

	@Override
	public void run() {
		BookmarkLoader bookmarkLoader = null;
		try {
			bookmarkLoader = new BookmarkLoader(this.context);
			bookmarkLoader.open();
			bookmarkLoader.addToHistory(this.title, this.url);
			bookmarkLoader.save();
		} catch (Exception e) {
			Log.d("Exception in HistoryUpdater::run()", String.valueOf(e.getMessage()));
		}
		finally
		{
			bookmarkLoader.close();
		}
	}
}
