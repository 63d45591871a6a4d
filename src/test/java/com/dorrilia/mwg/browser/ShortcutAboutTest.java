/*
 * Checks Add to Home Screen and the About screen. The menu item starts AddShortcutActivity, which
 * pins one shortcut for the current page and finishes itself. The pinned shortcut's intent starts
 * a browser that loads that page. AboutActivity must show the application name and a version line
 * built from AppUtils.getVersionCode.
 */
package com.dorrilia.mwg.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.TextView;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.ui.activities.AboutActivity;
import com.dorrilia.mwg.ui.activities.AddShortcutActivity;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;
import com.dorrilia.mwg.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutAboutTest {

	@Test
	public void addToHomeScreenPinsAShortcutThatOpensThePageAndAboutShowsNameAndVersion() {
		MPCBrowserMain a = Harness.startBrowser();
		Browser.enter(a, "news.example");
		Browser.menu(a, R.id.AddtoHomeScreen);
		Activity adder = Browser.follow(a, AddShortcutActivity.class);
		// AddShortcutActivity does its work during setup and finishes without further input.
		assertTrue(adder.isFinishing());
		List<ShortcutInfo> pinned = a.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		// The shortcut's short label is the page's URL.
		assertEquals("http://news.example", pinned.get(0).getShortLabel().toString());
		// Starting the browser with the shortcut's own intent must load the page, so the intent
		// carries the URL.
		MPCBrowserMain opened = Robolectric.buildActivity(MPCBrowserMain.class, pinned.get(0).getIntent()).setup().get();
		assertEquals("http://news.example", Browser.loaded(opened));

		// Settings' About entry starts it (prefs.PreferencesActivityTest).
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(a.getString(R.string.ApplicationName), ((TextView) about.findViewById(R.id.AboutActivity_Name)).getText().toString());
		assertEquals(a.getString(R.string.AboutActivity_Version, AppUtils.getVersionCode(a)),
				((TextView) about.findViewById(R.id.AboutActivity_Version)).getText().toString());
	}
}
