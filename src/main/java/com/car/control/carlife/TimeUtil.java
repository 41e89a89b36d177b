package com.car.control.carlife;

import java.util.Calendar;

/**
 * Day boundaries in the phone's time zone, in seconds, as message times are given.
 */
public class TimeUtil {
	/** Today's midnight. */
	public static long getTodayStart() {
		return dayStart(0);
	}

	/** Yesterday's midnight. */
	public static long getYesterdayStart() {
		return dayStart(-1);
	}

	private static long dayStart(int days) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis() / 1000L;
	}
}
