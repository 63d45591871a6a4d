/*
 * Drives the browser's Bookmarks menu end to end. It saves the current page through
 * EditBookmarkActivity and checks that a blank URL is refused with a toast. It then checks that
 * saving the same URL again leaves a single row on the BookmarksHistoryActivity screen.
 */
package com.dorrilia.mwg.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.manager.WebViewManager;
import com.dorrilia.mwg.ui.activities.BookmarksHistoryActivity;
import com.dorrilia.mwg.ui.activities.EditBookmarkActivity;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	/**
	 * Fills both fields of an already built editor and presses OK; the editor itself decides
	 * whether to accept the values and finish.
	 */
	private static void save(Activity editor, String title, String url) {
		((EditText) editor.findViewById(R.id.EditBookmarkActivity_TitleValue)).setText(title);
		((EditText) editor.findViewById(R.id.EditBookmarkActivity_UrlValue)).setText(url);
		editor.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
	}

	/**
	 * Reads the BookmarkRow_Url view of visible child i; the update check expects the new title
	 * there.
	 */
	private static String row(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.BookmarkRow_Url)).getText().toString();
	}

	@Test
	public void menuBookmarksSavesThePageRefusesAnEmptyUrlAndSavingAgainUpdatesIt() {
		MPCBrowserMain a = Harness.startBrowser();
		Browser.enter(a, "news.example");
		assertFalse(WebViewManager.getInstance().getBookmarkUrls(a).contains("http://news.example"));
		Browser.menu(a, R.id.Bookmarks);
		Activity editor = Browser.follow(a, EditBookmarkActivity.class);
		// The editor comes up prefilled with the current tab's URL.
		assertEquals("http://news.example", ((EditText) editor.findViewById(R.id.EditBookmarkActivity_UrlValue)).getText().toString());
		save(editor, "News", "http://news.example");
		assertTrue(editor.isFinishing());
		assertTrue(WebViewManager.getInstance().getBookmarkUrls(a).contains("http://news.example"));

		Browser.menu(a, R.id.Bookmarks);
		editor = Browser.follow(a, EditBookmarkActivity.class);
		// A URL of one space counts as empty: the editor stays open and shows the
		// EditBookmarkActivity_EmptyUrl toast.
		save(editor, "Nothing", " ");
		assertFalse(editor.isFinishing());
		assertEquals(a.getString(R.string.EditBookmarkActivity_EmptyUrl), ShadowToast.getTextOfLatestToast());

		// Saving the page again updates its bookmark: one row, the new title.
		Browser.menu(a, R.id.Bookmarks);
		save(Browser.follow(a, EditBookmarkActivity.class), "Daily news", "http://news.example");

		// The bookmarks list is on the screen that the History menu item opens.
		Browser.menu(a, R.id.History);
		Activity screen = Browser.follow(a, BookmarksHistoryActivity.class);
		ListView list = screen.findViewById(R.id.BookmarksHistoryActivity_BookmarksList);
		// Two accepted saves of the same URL must give one row, so the second replaced the first
		// rather than adding a duplicate.
		assertEquals(1, list.getCount());
		assertEquals("Daily news", row(list, 0));
	}
}
