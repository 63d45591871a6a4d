/*
 * Tests the two activation screens the locker service opens, one for device admin and one for
 * usage access. Each screen sets a static TopApplication flag when set up. The flag stays set
 * through pause and stop while the system screen it launched is in front. It is cleared on
 * destroy, or on stop once the user has been sent home. Returning from the system screen sends the
 * user home whatever the result, as checked by Harness.assertWentHome.
 */
package com.dorrilia.mwg.prefs;

import static com.dorrilia.mwg.Harness.assertWentHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.applicationlocker.MGDeviceAdmin;
import com.dorrilia.mwg.pc.applicationlocker.TopApplication;
import com.dorrilia.mwg.pc.ui.AppUsageActivateActivity;
import com.dorrilia.mwg.pc.ui.DeviceAdminActivateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivationScreensTest {

	@Test
	public void deviceAdminScreenOpensTheAddAdminScreenAndSendsTheUserHomeOnReturn() {
		ActivityController<DeviceAdminActivateActivity> screen = Robolectric.buildActivity(DeviceAdminActivateActivity.class).setup();
		DeviceAdminActivateActivity activity = screen.get();
		// The service reads this flag to avoid opening the screen a second time.
		assertTrue(TopApplication.deviceAdminScreenShowing);
		assertTrue(((TextView) activity.findViewById(R.id.deviceadmin_name)).getText().toString()
				.contains(activity.getString(R.string.ApplicationName)));

		// The button launches ACTION_ADD_DEVICE_ADMIN for MGDeviceAdmin, with DA_Description as
		// the explanation.
		activity.findViewById(R.id.DeviceAdminActivity_CloseBtn).performClick();
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.getAction());
		assertEquals(new ComponentName(activity, MGDeviceAdmin.class),
				add.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(activity.getString(R.string.DA_Description),
				add.getCharSequenceExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION).toString());
		screen.pause().stop();
		assertTrue(TopApplication.deviceAdminScreenShowing); // the add-admin screen covers it, the flag stays

		// Even a cancelled result sends the user home; the flag is cleared only when the screen is
		// destroyed.
		shadowOf(activity).receiveResult(add, Activity.RESULT_CANCELED, null);
		assertWentHome(activity);
		screen.destroy();
		assertFalse(TopApplication.deviceAdminScreenShowing);
	}

	@Test
	public void usageAccessScreenOpensUsageSettingsAndBackSendsTheUserHome() {
		ActivityController<AppUsageActivateActivity> screen = Robolectric.buildActivity(AppUsageActivateActivity.class).setup();
		AppUsageActivateActivity activity = screen.get();
		assertTrue(TopApplication.appUsageScreenShowing);
		assertTrue(((TextView) activity.findViewById(R.id.appsusage_name)).getText().toString()
				.contains(activity.getString(R.string.ApplicationName)));

		activity.findViewById(R.id.AppsUsageActivity_SettingsBtn).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
		screen.pause().stop();
		assertTrue(TopApplication.appUsageScreenShowing);
		// An OK result from the usage settings also sends the user home.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertWentHome(activity);
		screen.destroy();
		assertFalse(TopApplication.appUsageScreenShowing);

		screen = Robolectric.buildActivity(AppUsageActivateActivity.class).setup();
		// Back on a fresh screen sends the user home. Stopping after that clears the flag without
		// destroy, unlike the path that left for the settings.
		screen.get().onBackPressed();
		assertWentHome(screen.get());
		screen.pause().stop();
		assertFalse(TopApplication.appUsageScreenShowing);
	}
}
