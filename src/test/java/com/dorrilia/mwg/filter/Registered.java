package com.dorrilia.mwg.filter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.applicationlocker.AppsDatabase;
import com.dorrilia.mwg.pc.filter.BaseUriStore;
import com.dorrilia.mwg.pc.filter.LoginState;
import com.dorrilia.mwg.pc.filter.LoginStore;
import com.dorrilia.mwg.pc.filter.TokenStore;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;
import com.dorrilia.mwg.stubserver.StubServers;
import com.dorrilia.mwg.ui.activities.preferences.PreferencesActivity;
import com.dorrilia.mwg.util.AppUtils2;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared setup: the state a registration leaves, the matching stand-in account, and waiting. */
final class Registered {
	static final String USER = "parent", TOKEN = "REG-KEY-20240042", PASSWORD = "secret1";

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static String hash(String password) {
		return new AppUtils2(ctx()).sha256(password);
	}

	/**
	 * What a registration and the start-up after it leave (tests begin behind it: the filter is on),
	 * and the matching account on the filter stand-in.
	 */
	static void register() {
		Context ctx = ctx();
		new TokenStore(ctx).setToken(TOKEN);
		new LoginStore(ctx).saveCredentials(USER, hash(PASSWORD), USER, "0");
		AppsDatabase.insertRACMiscEntry2(ctx);
		BaseUriStore uris = new BaseUriStore(ctx);
		uris.setAuthUri(URI.create("http://" + ctx.getString(R.string.filter_server_name) + ":"
				+ ctx.getString(R.string.filter_server_port)));
		uris.setBlockUri(URI.create(ctx.getString(R.string.filter_block_page)));
		new LoginState(ctx).setState(true);
		StubServers.filter.addAccount(USER, TOKEN, hash(PASSWORD));
	}

	/** Clicks the preference with this key in the preferences screen; returns the login intent. */
	static Intent fromPreferences(String key) {
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		prefs.findPreference(key).performClick(prefs.getPreferenceScreen());
		return shadowOf(prefs).getNextStartedActivity();
	}

	/** Opens the login screen for the intent, types user and password and clicks Login. */
	static PCLoginActivity login(Intent intent, String user, String password) {
		PCLoginActivity login = Robolectric.buildActivity(PCLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.PCLoginActivity_etLogin)).setText(user);
		((EditText) login.findViewById(R.id.PCLoginActivity_etPassword)).setText(password);
		login.findViewById(R.id.PCLoginActivity_LoginBtn).performClick();
		return login;
	}

	/** Waits up to 5 s for background work (idling the main looper) until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
