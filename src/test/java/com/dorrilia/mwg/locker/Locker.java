package com.dorrilia.mwg.locker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.dorrilia.mwg.pc.applicationlocker.AppBlockService;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.AppsDatabase;
import com.dorrilia.mwg.pc.applicationlocker.TopApplication;
import com.dorrilia.mwg.pc.filter.LoginStore;
import com.dorrilia.mwg.pc.filter.TokenStore;
import com.dorrilia.mwg.pc.server.TimeUtil;
import com.dorrilia.mwg.stubserver.StubServers;
import com.dorrilia.mwg.ui.activities.LocationTracker;
import com.dorrilia.mwg.util.AppUtils2;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Shared setup of the locker tests. */
final class Locker {
	static final String DEVICE = "dev-1";
	static final String PASSWORD = "secret1";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A fresh process (the app's statics), then what a successful registration leaves
	 * (FilterClient.RegisterTask): token, credentials and the rac_misc row with the device id.
	 */
	static void registered() throws Exception {
		AppBlockService.serviceRunning = false;
		TopApplication.b = TopApplication.c = false;
		TimeUtil.lastRefreshMs = 0;
		for (String field : new String[] { "instance", "apiClient" }) {
			java.lang.reflect.Field f = LocationTracker.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		}
		Application c = app();
		new TokenStore(c).setToken("token-0123456789");
		new LoginStore(c).saveCredentials("parent", new AppUtils2(c).sha256(PASSWORD), "parent", null);
		AppsDatabase.insertRACMiscEntry2(c);
		AppLockManager.init(c).updateAppRecord("parent", "parent", "token-0123456789", DEVICE);
	}

	/** An app the package manager resolves for the intent (launcher or home). */
	static void resolves(Intent intent, String pkg, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		info.nonLocalizedLabel = label;
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** The stand-in servers; another JVM may still hold the ports for a moment. */
	static void startServers() throws Exception {
		for (int i = 0;; i++) {
			try {
				StubServers.startAll();
				StubServers.filter.addAccount("parent", "token-0123456789", new AppUtils2(app()).sha256(PASSWORD));
				return;
			} catch (java.net.BindException e) {
				StubServers.stopAll();
				if (i == 30) throw e;
				Thread.sleep(1000);
			}
		}
	}

	/** Waits up to 5 s for background work, running what it posts to the main looper. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
