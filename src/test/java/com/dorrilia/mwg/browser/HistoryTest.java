/*
 * Tests the browsing history stored in bookmarks.db. A page enters history once its tab receives a
 * title, and the write happens in the background, so tests poll with Harness.waitFor. History
 * entries open in the current tab or a new one, and each tab stores its title under its own URL.
 * Recording a visit drops entries older than the history size preference. Some tests write to the
 * database directly to set dates or to read titles.
 */
package com.dorrilia.mwg.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.data.BookmarkLoader;
import com.dorrilia.mwg.ui.activities.BookmarksHistoryActivity;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;
import com.dorrilia.mwg.ui.components.MPCWebView;
import com.dorrilia.mwg.ui.history.HistoryUpdater;
import com.dorrilia.mwg.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * Opens a fresh BookmarkLoader each call, so it reads what is stored in bookmarks.db rather
	 * than anything the browser holds in memory; the URLs are read after close, from what load
	 * gathered.
	 */
	private static List<String> history() {
		BookmarkLoader db = new BookmarkLoader(RuntimeEnvironment.getApplication());
		db.load();
		db.close();
		return db.getHistoryUrls();
	}

	/** Opens the history screen from the menu and shows its history list. */
	private static ExpandableListView openHistory(MPCBrowserMain a) {
		Browser.menu(a, R.id.History);
		Activity screen = Browser.follow(a, BookmarksHistoryActivity.class);
		// The history button switches the screen to its history list; idle lets that list fill
		// before it is returned.
		screen.findViewById(R.id.BookmarksHistoryActivity_HistoryBtn).performClick();
		Harness.idle();
		return screen.findViewById(R.id.BookmarksHistoryActivity_HistoryList);
	}

	/** Hands the history screen's result back to the browser. */
	private static void returnResult(MPCBrowserMain a, ExpandableListView list) {
		// Robolectric does not hand a finished activity's result back on its own. This rebuilds
		// the request intent and passes the screen's result code and intent to the browser through
		// receiveResult.
		Activity screen = (Activity) list.getContext();
		assertTrue(screen.isFinishing());
		Intent request = new Intent(a, BookmarksHistoryActivity.class);
		shadowOf(a).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void visitedPageIsListedUnderTodayOpensInThisOrANewTabAndClosingTheLastTabClearsIt() throws Exception {
		MPCBrowserMain a = Harness.startBrowser();
		Browser.enter(a, "news.example");
		// Receiving a title is what records the page, and the write is asynchronous, hence the
		// wait on the next line.
		shadowOf(Browser.tab(a)).getWebChromeClient().onReceivedTitle(Browser.tab(a), "News");
		Harness.waitFor(() -> history().contains("http://news.example"));
		// other.example gets no title before the history screen opens, and the Today group is then
		// expected to hold a single entry.
		Browser.enter(a, "other.example");

		ExpandableListView list = openHistory(a);
		assertEquals(a.getString(R.string.HistoryListActivity_Today), list.getExpandableListAdapter().getGroup(0));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		// Position 0 is the Today header and 1 its first entry; a plain click opens it in the
		// current tab, so the tab count stays 1.
		list.performItemClick(list.getChildAt(1), 1, 0);
		returnResult(a, list);
		assertEquals("http://news.example", Browser.loaded(a));
		assertEquals(1, Browser.tabs(a).getChildCount());

		list = openHistory(a);
		// Entry 1 of the row's context menu opens the page in a new tab, which becomes the shown
		// tab.
		Browser.contextMenu(list.getChildAt(1), 1);
		returnResult(a, list);
		assertEquals(2, Browser.tabs(a).getChildCount());
		assertEquals("http://news.example", Browser.loaded(a));

		Browser.menu(a, R.id.CloseTab);
		Browser.menu(a, R.id.CloseTab);
		// Closing the second and last tab finishes the browser, and history must then be empty.
		assertTrue(a.isFinishing());
		assertTrue(history().isEmpty());
	}

	private static String title(String url) {
		// Opens the file directly with SQL so the title stored for one URL can be read without
		// going through BookmarkLoader.
		android.database.sqlite.SQLiteDatabase raw = RuntimeEnvironment.getApplication().openOrCreateDatabase("bookmarks.db", 0, null);
		try (Cursor c = raw.rawQuery("SELECT title FROM history WHERE url = ?", new String[]{url})) {
			// Returns null when the URL has no row, so the waits keep polling until the row
			// appears.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			raw.close();
		}
	}

	@Test
	public void aTitleReceivedByATabThatIsNotShownIsStoredWithThatTabsOwnUrl() {
		MPCBrowserMain a = Harness.startBrowser();
		Browser.enter(a, "hidden.example");
		MPCWebView hidden = Browser.tab(a);
		Browser.menu(a, R.id.NewTab);
		Browser.enter(a, "shown.example");
		shadowOf(Browser.tab(a)).getWebChromeClient().onReceivedTitle(Browser.tab(a), "Shown");
		// The shown tab's title must be stored first, so the hidden tab's title that follows
		// cannot be explained by a write that is still pending.
		Harness.waitFor(() -> "Shown".equals(title("http://shown.example")));
		shadowOf(hidden).getWebChromeClient().onReceivedTitle(hidden, "Hidden");
		Harness.waitFor(() -> "Hidden".equals(title("http://hidden.example")));
		// The hidden tab's title must go to its own URL and leave the shown tab's row untouched.
		assertEquals("Shown", title("http://shown.example"));
	}

	@Test
	public void recordingAVisitDropsEntriesOlderThanTheHistorySizeInDays() {
		Context c = RuntimeEnvironment.getApplication();
		// The preference holds the number of days as a string. With 2, an entry dated 1 day back
		// is kept and one dated 3 days back is dropped.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString("BrowserHistorySize", "2").commit();
		BookmarkLoader db = new BookmarkLoader(c);
		// open then close creates the database and its history table before the raw inserts below
		// use them.
		db.open();
		db.close();
		android.database.sqlite.SQLiteDatabase raw = c.openOrCreateDatabase("bookmarks.db", 0, null);
		raw.execSQL("INSERT INTO history (title, url, last_visited_date) VALUES ('', 'http://day1.example/', ?)",
				new Object[]{DateUtils.formatDate(c, DateUtils.getDateOffset(-1))});
		raw.execSQL("INSERT INTO history (title, url, last_visited_date) VALUES ('', 'http://day3.example/', ?)",
				new Object[]{DateUtils.formatDate(c, DateUtils.getDateOffset(-3))});
		raw.close();
		// HistoryUpdater is run on this thread, so its effect is in place as soon as run returns.
		// The expected result is day1 plus now, two entries, with day3 gone.
		new HistoryUpdater(c, "Now", "http://now.example/").run();
		List<String> kept = history();
		assertTrue(kept.contains("http://day1.example/"));
		assertTrue(kept.contains("http://now.example/"));
		assertEquals(2, kept.size());
	}

	@Test
	public void aLinkOnAVisitedSiteOpensAsItIs() {
		MPCBrowserMain a = Harness.startBrowser();
		Browser.enter(a, "zoo.example");
		shadowOf(Browser.tab(a)).getWebChromeClient().onReceivedTitle(Browser.tab(a), "Zoo");
		Harness.waitFor(() -> history().contains("http://zoo.example"));
		// For a link on a site already in history, shouldOverrideUrlLoading returns true and the
		// browser loads the link itself, unchanged.
		assertTrue(shadowOf(Browser.tab(a)).getWebViewClient().shouldOverrideUrlLoading(Browser.tab(a), "http://zoo.example/lions"));
		assertEquals("http://zoo.example/lions", Browser.loaded(a));
	}
}
