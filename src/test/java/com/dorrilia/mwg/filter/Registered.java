/*
 * register builds the filter-on state on top of Harness.register. fromPreferences builds a fresh
 * PreferencesActivity on every call, so each click sees whatever state the test has set up so far.
 */
package com.dorrilia.mwg.filter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.pc.filter.LoginState;
import com.dorrilia.mwg.ui.activities.preferences.PreferencesActivity;

import org.robolectric.Robolectric;

/** Shared setup of the filter tests. */
final class Registered {

	/** What a registration and the start-up after it leave: tests begin behind it, with the filter on. */
	static void register() throws Exception {
		Harness.register();
		// Set after Harness.register, so the filter is on whatever registration left behind.
		new LoginState(Harness.app()).setState(true);
	}

	/** Clicks the preference with this key in the preferences screen; returns the login intent. */
	static Intent fromPreferences(String key) {
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		prefs.findPreference(key).performClick(prefs.getPreferenceScreen());
		return shadowOf(prefs).getNextStartedActivity();
	}
}
