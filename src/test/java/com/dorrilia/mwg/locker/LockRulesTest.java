/*
 * Exercises AppLockManager.isAppLocked and getBlockMessage for four kinds of row: plainly locked,
 * over a daily time limit, outside its time slots, and packages with no row. Server time is set
 * through AppsDatabase.setCurrentTime, so schedule results depend on the time set before each
 * check. getBlockMessage gives the message for the app checked just before it.
 */
package com.dorrilia.mwg.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.AppsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {

	/**
	 * Stores the epoch millis of the UTC instant, then _sep_, then the zone id, the same form
	 * AppsDatabase.getCurrentTime returns in the other tests.
	 */
	private static void serverTime(Context c, String utc) {
		AppsDatabase.setCurrentTime(c, Instant.parse(utc).toEpochMilli() + "_sep_UTC");
	}

	@Test
	public void lockedLimitedScheduledAndRowlessApps() throws Exception {
		Harness.register();
		Context c = Harness.app();
		AppLockManager lock = AppLockManager.init(c);
		serverTime(c, "2024-01-07T10:00:00Z"); // Sunday, slot 21

		lock.setAppLocked("com.locked", true, "0", false);
		assertTrue(lock.isAppLocked("com.locked"));
		assertEquals(c.getString(R.string.APP_Block_Message), lock.getBlockMessage());

		lock.setAppLocked("com.limited", true, "0", false);
		// Limit and used time are both 5400000 ms, so no time is left and the app counts as
		// locked. The message shows 01:30, which is 5400000 ms.
		AppsDatabase.setAppUsageTimeLimits4Day(c, 5400000L, 5400000L, new String[] { "com.limited" });
		assertTrue(lock.isAppLocked("com.limited"));
		assertEquals(String.format(c.getString(R.string.APP_Block_TimeLimit_Message), "01:30"), lock.getBlockMessage());

		// Allowed on Monday 05:30-06:29 only.
		lock.setAppLocked("com.scheduled", false, ",60,61,", false);
		assertTrue(lock.isAppLocked("com.scheduled"));
		assertEquals(c.getString(R.string.APP_Block_Time_Message) + " Monday - 05:30 "
				+ c.getString(R.string.APP_Block_Time_Message_Suffix), lock.getBlockMessage());
		// Moving server time into the allowed slot unlocks the same row without it being
		// rewritten.
		serverTime(c, "2024-01-08T05:45:00Z");
		assertFalse(lock.isAppLocked("com.scheduled"));

		// Without a row the stored flag decides.
		lock.lockAndCheckApp("com.norow", true, "0", false);
		assertTrue(lock.isAppLocked("com.norow"));
		// A package that was never written reads as unlocked.
		assertFalse(lock.isAppLocked("com.unknown"));
	}

	@Test
	public void appsWithDifferentTitlesHaveUniqueTitles() throws Exception {
		Harness.register();
		AppLockManager.init(Harness.app()).setAppLocked("com.game", true, "0", false);
		AppLockManager.init(Harness.app()).setAppLocked("com.mail", false, "0", false);
		// Two distinct packages written through setAppLocked must leave every stored title unique.
		assertTrue(AppsDatabase.allTitlesUnique(Harness.app()));
	}
}
