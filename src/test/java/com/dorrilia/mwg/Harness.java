/*
 * Static helpers for Robolectric tests: screens are built with
 * Robolectric.buildActivity(...).setup(), background work is awaited by idling the main looper in
 * a polling loop, and register writes the stores a registered device reads. USER, PASSWORD, TOKEN
 * and DEVICE form the one account used throughout, with the password stored only as
 * hash(PASSWORD).
 */
package com.dorrilia.mwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dorrilia.mwg.pc.applicationlocker.AppBlockService;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.AppsDatabase;
import com.dorrilia.mwg.pc.applicationlocker.TopApplication;
import com.dorrilia.mwg.pc.filter.BaseUriStore;
import com.dorrilia.mwg.pc.filter.LoginStore;
import com.dorrilia.mwg.pc.filter.TokenStore;
import com.dorrilia.mwg.pc.server.TimeUtil;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;
import com.dorrilia.mwg.stubserver.StubServers;
import com.dorrilia.mwg.ui.activities.LocationTracker;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;
import com.dorrilia.mwg.util.PCUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.function.BooleanSupplier;

/**
 * What the tests of every package share: starting the browser, waiting for background work, the
 * state a registration leaves, the parent login.
 */
public final class Harness {
	public static final String USER = "parent", PASSWORD = "secret1", TOKEN = "REG-KEY-20240042", DEVICE = "dev-1";

	private Harness() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Uses PCUtils.sha256, so the result matches the digests the app's own code produces.
	 */
	public static String hash(String password) {
		return new PCUtils(app()).sha256(password);
	}

	/** MPCBrowserMain's launcher intent, as the home screen sends it. */
	public static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dorrilia.mwg", MPCBrowserMain.class.getName());
	}

	/** Starts MPCBrowserMain through its launcher intent. */
	public static MPCBrowserMain startBrowser() {
		// setup() drives the activity through create, start, resume and visible before it is
		// returned.
		return Robolectric.buildActivity(MPCBrowserMain.class, launcher()).setup().get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 10 s for background work, running what it posts to the main looper, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		// Each pass idles the looper before checking, so work posted from background threads gets
		// to run; passes repeat about every 20 ms until the 10000 ms deadline makes the assertion
		// fail.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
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

	/**
	 * A fresh process (the app's statics), then what a successful registration leaves
	 * (FilterClient.RegisterTask): filter server URIs, token, credentials and the rac_misc row with
	 * the device id; and the matching account on the filter stand-in when it runs.
	 */
	public static void register() throws Exception {
		// Static fields outlive a single test in one JVM, so they are reset first to mimic a new
		// process.
		AppBlockService.serviceRunning = false;
		TopApplication.deviceAdminScreenShowing = TopApplication.appUsageScreenShowing = TopApplication.filterSwitchPending = false;
		TimeUtil.lastRefreshMs = 0;
		// LocationTracker's private static instance and apiClient fields are set to null by
		// reflection so no object from an earlier test remains.
		for (String field : new String[] { "instance", "apiClient" }) {
			java.lang.reflect.Field f = LocationTracker.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		}
		Application c = app();
		BaseUriStore uris = new BaseUriStore(c);
		uris.setAuthUri(URI.create("http://" + c.getString(R.string.filter_server_name) + ":"
				+ c.getString(R.string.filter_server_port)));
		uris.setBlockUri(URI.create(c.getString(R.string.filter_block_page)));
		new TokenStore(c).setToken(TOKEN);
		// The credentials hold the hashed password, never the plain one.
		new LoginStore(c).saveCredentials(USER, hash(PASSWORD), USER, "0");
		AppsDatabase.insertRACMiscEntry(c);
		AppLockManager.init(c).updateAppRecord(USER, USER, TOKEN, DEVICE);
		// The matching account is added only when StubServers.filter was started.
		if (StubServers.filter != null) {
			StubServers.filter.addAccount(USER, TOKEN, hash(PASSWORD));
		}
	}

	/** Opens the login screen for the intent, types user and password and clicks Login. */
	public static PCLoginActivity login(Intent intent, String user, String password) {
		PCLoginActivity login = Robolectric.buildActivity(PCLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.PCLoginActivity_etLogin)).setText(user);
		((EditText) login.findViewById(R.id.PCLoginActivity_etPassword)).setText(password);
		login.findViewById(R.id.PCLoginActivity_LoginBtn).performClick();
		return login;
	}

	/** The screen started the home screen and finished. */
	public static void assertWentHome(Activity screen) {
		// getNextStartedActivity hands back the oldest started intent not yet read, which here has
		// to be the home intent.
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(screen.isFinishing());
	}
}
