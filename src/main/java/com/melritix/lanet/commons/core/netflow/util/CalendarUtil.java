/*
 * Time-of-day helpers on epoch-millisecond values, using calendars from TimeServiceUtil. The
 * getHourMinuteSecond variants keep only hour, minute and second, placed on the calendar day that
 * holds instant 0, so times taken from different days compare directly. getComputedTime goes the
 * other way, joining one timestamp's date with another's time of day.
 */
package com.melritix.lanet.commons.core.netflow.util;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.util.TimeServiceUtil;

import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CalendarUtil {
	
	private static final Logger LOGGER = LogManager.getLogger();

	public static long getHourMinuteSecondWithDefault(long longTime, long defaultValue){
		// The default value passes through unchanged, so a marker value is not turned into a time
		// of day.
		return longTime == defaultValue ? defaultValue : getHourMinuteSecond(longTime);
    }
	
	public static long getHourMinuteSecond(long longTime){
		Calendar c = TimeServiceUtil.getCalendar(longTime);
		Calendar hms = getCleanInstance();
		hms.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
		hms.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
		hms.set(Calendar.SECOND, c.get(Calendar.SECOND));
		// Milliseconds are dropped, so 10:15:30.750 and 10:15:30.000 give the same value.
		hms.set(Calendar.MILLISECOND, 0);
		return hms.getTimeInMillis();
	}
	
	public static long getHourMinuteSecond(int hour, int minutes, int seconds){
		Calendar c = getCleanInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, seconds);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

    /**
     * Calendar at instant 0; callers overwrite the time fields so only its date survives.
     */
    public static Calendar getCleanInstance() {
        Calendar hms = TimeServiceUtil.getCalendar(0L);
        return hms;
    }
	
	public static long getHourMinuteSecond(Date date){
		return getHourMinuteSecond(date.getTime());
	}
	
	public static long getComputedTime(long date, long time){
		Calendar calDate = TimeServiceUtil.getCalendar(date);
		Calendar calTime = TimeServiceUtil.getCalendar(time);
		
		// Day taken from date, time of day taken from time
		Calendar computed = TimeServiceUtil.getCalendar(date);
		computed.set(
			calDate.get(Calendar.YEAR),
			calDate.get(Calendar.MONTH),
			calDate.get(Calendar.DAY_OF_MONTH),
			calTime.get(Calendar.HOUR_OF_DAY),
			calTime.get(Calendar.MINUTE),
			calTime.get(Calendar.SECOND)
		);
		// Milliseconds also come from time, unlike getHourMinuteSecond, which drops them.
		computed.set(Calendar.MILLISECOND, calTime.get(Calendar.MILLISECOND));
		return computed.getTimeInMillis();
	}
	

	/**
	 * Logs sample results to the console; time 1 keeps the current date with the time of day of
	 * instant 1 in the calendar's zone.
	 */
	public static void main(String[] args) {
		Log4jUtils.configureConsoleAppender();
		LOGGER.info(TimeServiceUtil.getCurrentTimeMillis());
		LOGGER.info(CalendarUtil.getComputedTime(TimeServiceUtil.getCurrentTimeMillis(), 1));
		LOGGER.info(new Date(CalendarUtil.getComputedTime(TimeServiceUtil.getCurrentTimeMillis(), 1)));
		LOGGER.info(new Date(CalendarUtil.getComputedTime(TimeServiceUtil.getCurrentTimeMillis(), 39487503)));
		LOGGER.info(new Date(CalendarUtil.getComputedTime(TimeServiceUtil.getCurrentTimeMillis(), 59543857)));
	}

}
