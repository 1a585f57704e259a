package com.jallerel.streetfood.shared.misc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One opening, from start to end in Unix seconds, described in the given time zone: whether it is
 * open now, whether it starts today, and friendly day ("Today", "Tomorrow", else the weekday) and
 * time ("11:00 AM - 2:00 PM") texts.
 */
public class OpeningTimeRange {
	private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

	private TimeZone timeZone;
	private long startMillis;
	private long endMillis;

	public OpeningTimeRange(String timeZone, long startSeconds, long endSeconds) {
		this.timeZone = TimeZone.getTimeZone(timeZone);
		this.startMillis = startSeconds * 1000;
		this.endMillis = endSeconds * 1000;
	}

	public boolean isOpen() {
		long now = System.currentTimeMillis();
		return startMillis <= now && now <= endMillis;
	}

	public boolean isToday() {
		return daysFromToday() == 0;
	}

	public String toFriendlyDay() {
		int days = daysFromToday();
		if (days == 0) {
			return "Today";
		} else if (days == 1) {
			return "Tomorrow";
		}
		return format("EEEE", startMillis);
	}

	public String toFriendlyTime() {
		return format("h:mm a", startMillis) + " - " + format("h:mm a", endMillis);
	}

	// Calendar days between today and the start, both counted in this time zone
	private int daysFromToday() {
		return (int) (localDay(startMillis) - localDay(System.currentTimeMillis()));
	}

	private long localDay(long millis) {
		return (millis + timeZone.getOffset(millis)) / MILLIS_PER_DAY;
	}

	private String format(String pattern, long millis) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
		dateFormat.setTimeZone(timeZone);
		return dateFormat.format(new Date(millis));
	}
}
