/*
 * Formats second counts as minutes:seconds and formats dates as UTC ISO-8601 strings.
 */
package com.tallelin.smartcoach.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class TimeUtil {
	public static String formatTime(int timeInSeconds) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Date date = new Date(timeInSeconds * 1000);
		cal.setTime(date);
		
		int s = cal.get(Calendar.SECOND);
		int m = cal.get(Calendar.MINUTE);
		// Calendar.HOUR is the 12-hour field, 0 to 11; 3725 seconds gives h 1, m 2, s 5 and so
		// 62:05.
		int h = cal.get(Calendar.HOUR);
		
		int realMinutes = m + (h * 60);
		// The padding sets only a minimum width, so 125 minutes print as 125.
		return StringUtils.leftPad("" + realMinutes, 2, "0") + ":" + StringUtils.leftPad(s + "", 2, "0");
	}
	
	public static String formatTime(float timeInSeconds) {
		// The cast truncates toward zero, so 59.9 seconds formats as 00:59.
		return formatTime((int)timeInSeconds);
	}
	
	public static String toISO(Date date) {
		String s;
		// A null date yields the epoch in the same format instead of throwing.
		if (date == null) {
			s = "1970-01-01T00:00:00Z";
		} else {
			TimeZone tz = TimeZone.getTimeZone("UTC");
			// A new formatter is built on each call, so no SimpleDateFormat instance, which is not
			// thread-safe, is shared.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
			df.setTimeZone(tz);
			s = df.format(date);
		}		
		return s;
	}
}
