/*
 * Checks that the support-library AccessibilityRecordCompat static setters write max scroll X and
 * Y through to a platform AccessibilityRecord, read back with its own getters.
 */
package com.dorrilia.mwg.prefs;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.view.accessibility.AccessibilityRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityRecordCompatTest {

	@Test
	public void setsTheMaxScrollXAndY() {
		AccessibilityRecord record = AccessibilityRecord.obtain();
		AccessibilityRecordCompat.setMaxScrollX(record, 120);
		AccessibilityRecordCompat.setMaxScrollY(record, 340);
		assertEquals(120, record.getMaxScrollX());
		assertEquals(340, record.getMaxScrollY());
	}
}
