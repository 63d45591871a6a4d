/*
 * Helpers shared by the locker tests. They register resolvable apps with the shadow package
 * manager and read back a package's locker row. Both act on Harness.app(), so callers run
 * Harness.register first.
 */
package com.dorrilia.mwg.locker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.pc.applicationlocker.AppInfo;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.AppsDatabase;

/** Shared setup of the locker tests. */
final class Locker {

	/** An app the package manager resolves for the intent (launcher or home). */
	static void resolves(Intent intent, String pkg, String label) {
		// The package goes into both activityInfo and its applicationInfo. nonLocalizedLabel
		// becomes the app's title, for example Game in the upload test.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		info.nonLocalizedLabel = label;
		shadowOf(Harness.app().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** The app's row in the locker database. */
	static AppInfo row(String pkg) {
		// Returns the AppInfo that getAppStatusDetails builds for one package, using the manager's
		// own columnNames.
		return AppsDatabase.getAppStatusDetails(Harness.app(), AppLockManager.init(Harness.app()).columnNames, new String[] { pkg });
	}
}
