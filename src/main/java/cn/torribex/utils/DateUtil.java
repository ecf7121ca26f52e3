package cn.torribex.utils;

import android.content.Context;

import cn.torribex.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil
{
	/**
	 * The epoch milliseconds of the next 08:00 local time: today's when it is still ahead,
	 * otherwise tomorrow's.
	 */
	public static long getNext8am()
	{
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (cal.getTimeInMillis() <= now)
			cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTimeInMillis();
	}

	/**
	 * The time of when as seen at now: seconds, minutes or hours ago within the same day
	 * ("%d" in seconds_before, mins_before, hours_before), last_day and the time for the day
	 * before, then the date.
	 */
	public static String getDisplaytime(long when, long now, Context context)
	{
		long diff = Math.max(0, now - when);
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);
		int thisYear = today.get(Calendar.YEAR);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long startOfToday = today.getTimeInMillis();
		today.add(Calendar.DAY_OF_MONTH, -1);
		long startOfYesterday = today.getTimeInMillis();

		if (diff < 60 * 1000L)
			return String.format(context.getString(R.string.seconds_before), diff / 1000);
		if (diff < 60 * 60 * 1000L)
			return String.format(context.getString(R.string.mins_before), diff / (60 * 1000));
		if (when >= startOfToday)
			return String.format(context.getString(R.string.hours_before), diff / (60 * 60 * 1000));
		if (when >= startOfYesterday)
			return context.getString(R.string.last_day) + " " + new SimpleDateFormat("HH:mm").format(new Date(when));
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(when);
		String pattern = then.get(Calendar.YEAR) == thisYear ? "MM-dd" : "yyyy-MM-dd";
		return new SimpleDateFormat(pattern).format(new Date(when));
	}
}
