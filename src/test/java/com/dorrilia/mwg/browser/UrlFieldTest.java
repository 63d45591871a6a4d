/*
 * Drives the browser's URL field under Robolectric. One test checks which address each kind of
 * entry loads. The other fills the bookmark database before the browser starts and reads back the
 * autocomplete rows. Both start a fresh MPCBrowserMain through Harness and read results through
 * Browser, so each assertion sees only the latest load and the order of the enter calls matters.
 */
package com.dorrilia.mwg.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.data.BookmarkLoader;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;
import com.dorrilia.mwg.util.SearchUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlFieldTest {

	@Test
	public void enteredTextLoadsAUrlOrTheChosenSearchAndAnEmptyFieldNothing() {
		MPCBrowserMain a = Harness.startBrowser();
		Browser.enter(a, "news.example/today");
		// A host with a path counts as an address and gains the http scheme.
		assertEquals("http://news.example/today", Browser.loaded(a));
		Browser.enter(a, "kittens");
		assertEquals("http://www.google.com/search?ie=UTF-8&sourceid=navclient&q=kittens", Browser.loaded(a));
		// An empty entry loads nothing, so the last loaded address is still the search for
		// kittens.
		Browser.enter(a, "");
		assertEquals("http://www.google.com/search?ie=UTF-8&sourceid=navclient&q=kittens", Browser.loaded(a));
		// The test expects the search engine to be read from GeneralSearchUrl when text is
		// entered; commit writes it at once, so the next entry already uses Wikipedia.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("GeneralSearchUrl", SearchUrls.wikipediaSearchUrl).commit();
		Browser.enter(a, "otters");
		assertEquals("http://en.wikipedia.org/w/index.php?search=otters&go=Go", Browser.loaded(a));
	}

	@Test
	public void typingOffersMatchingBookmarksAboveHistoryOfTheSameScoreWithTheirIcons() throws Exception {
		// The rows are written and the database closed before the browser starts, so the field's
		// adapter queries them.
		BookmarkLoader db = new BookmarkLoader(org.robolectric.RuntimeEnvironment.getApplication());
		db.open();
		db.addToHistory("Other", "http://kit.example/");
		db.addToHistory("Kit kit shop", "http://a.example/");
		db.addToHistory("Unrelated", "http://b.example/");
		db.addToHistory("Barn kit", "http://barn.example/kit"); // a match at the end counts
		db.saveBookmark(-1, "Kit", "http://c.example/");
		db.close();
		MPCBrowserMain a = Harness.startBrowser();
		AutoCompleteTextView field = Browser.urlField(a);
		field.requestFocus();
		field.setText("kit");
		ListAdapter offered = field.getAdapter();
		// The adapter may fill only after setText returns, so the count is polled until it is
		// non-zero.
		Harness.waitFor(() -> offered.getCount() > 0);
		// Unrelated matches "kit" in neither title nor address, leaving four rows. The expected
		// order puts the bookmark Kit above the history entries, as the test name requires of rows
		// with equal score.
		assertEquals(4, offered.getCount());
		String[] urls = {"http://c.example/", "http://a.example/", "http://barn.example/kit", "http://kit.example/"};
		int[] icons = {R.drawable.ic_tab_bookmarks_unselected, R.drawable.ic_tab_history_unselected,
				R.drawable.ic_tab_history_unselected, R.drawable.ic_tab_history_unselected};
		for (int i = 0; i < 4; i++) {
			android.view.View row = offered.getView(i, null, new FrameLayout(a));
			// Column 2 of each row's cursor holds the address.
			assertEquals(urls[i], ((Cursor) offered.getItem(i)).getString(2));
			ImageView icon = row.findViewById(R.id.AutocompleteImageView);
			// getCreatedFromResId names the drawable resource the icon came from, which tells
			// bookmark rows from history rows.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}
}
