package com.dorrilia.mwg.prefs;

import static org.junit.Assert.assertEquals;

import android.support.v4.g.a.e;
import android.view.accessibility.AccessibilityRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityRecordCompatTest {

	@Test
	public void setsTheMaxScrollXAndY() {
		AccessibilityRecord record = AccessibilityRecord.obtain();
		e.a(record, 120);
		e.b(record, 340);
		assertEquals(120, record.getMaxScrollX());
		assertEquals(340, record.getMaxScrollY());
	}
}
