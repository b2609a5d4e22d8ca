package com.weltatra.TalkingCallerID.New;

import java.util.Calendar;
import java.util.Date;

public class MyTimeOfDay {

	/**
	 * Both bounds are whole hours on today's date and exclusive. A window whose start is after its
	 * end, e.g. from 22 to 7, runs across midnight.
	 */
	static public boolean isTimeBetween(int from, int to) {
		boolean time = false;
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();

		Date date = new Date();

		cal1.setTime(new Date(date.getYear(), date.getMonth(), date.getDate(),
				from, 0));
		cal2.setTime(new Date(date.getYear(), date.getMonth(), date.getDate(),
				to, 0));

		if (from > to) {
			time = date.after(cal1.getTime()) || date.before(cal2.getTime());
		} else if (date.after(cal1.getTime()) && date.before(cal2.getTime())) {
			time = true;
		}
		return time;
	}
}
