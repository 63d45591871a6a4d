/*
 * Checks that a package-added broadcast leads to the new package being locked while blocking of
 * new apps is on. TopControlService is created first so that the broadcast is handled. Each
 * broadcast is followed by a looper idle, so handling has finished before isAppLocked is read.
 */
package com.dorrilia.mwg.locker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.TopControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewAppBlockingTest {

	/**
	 * Sends ACTION_PACKAGE_ADDED with a package: data URI and the EXTRA_REPLACING flag, runs the
	 * main looper, then reports whether pkg reads as locked.
	 */
	private static boolean installedLocked(Application app, String pkg, boolean replacing) {
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg))
				.putExtra(Intent.EXTRA_REPLACING, replacing));
		shadowOf(Looper.getMainLooper()).idle();
		return AppLockManager.init(app).isAppLocked(pkg);
	}

	@Test
	public void newPackageIsLockedWhileBlockingNewAppsIsOn() throws Exception {
		Harness.register();
		Application app = Harness.app();
		AppLockManager lock = AppLockManager.init(app);
		lock.setAppLocked("manage_apps", true, "0", false);
		lock.setAppLocked("com.known", false, "0", false);
		Robolectric.buildService(TopControlService.class).create();

		// Blocking is on here without any explicit call, so a fresh install is locked.
		assertTrue(installedLocked(app, "com.new.one", false));
		assertFalse(installedLocked(app, "com.known", true)); // an update
		// Once the setting is off, later new packages stay unlocked.
		lock.setBlockNewlyInstalledApps(false);
		assertFalse(installedLocked(app, "com.new.two", false));
	}
}
