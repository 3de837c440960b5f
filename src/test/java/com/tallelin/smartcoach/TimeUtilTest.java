/*
 * Expects formatTime to keep counting minutes past 60 (3725 s gives 62:05) and to drop fractions
 * (59.9 gives 00:59).
 */
package com.tallelin.smartcoach;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.tallelin.smartcoach.util.TimeUtil;

public class TimeUtilTest {
	@Test
	public void clockShowsMinutesPastTheHour() {
		assertEquals("62:05", TimeUtil.formatTime(3725));
		assertEquals("00:59", TimeUtil.formatTime(59.9f));
	}
}
