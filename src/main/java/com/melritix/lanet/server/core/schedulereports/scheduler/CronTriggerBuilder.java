/*
 * Turns a report frequency into a Quartz cron expression and wraps it in a CronTrigger with
 * identity, time zone, start and optional end. build delegates the expression to
 * convertToCronExpression, which picks a fixed pattern per schedule type. Daily and weekly
 * expressions are derived from the end of the frequency's interval. Fields follow the Quartz order
 * of seconds, minutes, hours, day-of-month, month and day-of-week.
 */
package com.melritix.lanet.server.core.schedulereports.scheduler;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.server.core.reporting.rest.TimeZoneConfig;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.DailyFrequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.DailyInterval;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.Frequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.WeeklyFrequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.WeeklyInterval;

import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.TriggerBuilder;

/**
 * This class allows the conversion of a report frequency into a Cron trigger,
 * which can then be used for the scheduling of the report group. Currently, hourly, daily, weekly,
 * and monthly frequencies are supported for conversion.
 */
public class CronTriggerBuilder {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Builds a new Cron Trigger using provided settings.
     *
     * @param name        Trigger name
     * @param group       Trigger group
     * @param tzConfig    Trigger time zone info
     * @param frequency   Frequency
     * @param startAt     Start time
     * @param endBy              End time
     * @return the built {@code CronTrigger}
     * @throws ParseException
     */
    public static CronTrigger build(final String name, final String group,final TimeZoneConfig tzConfig,
                                    final Frequency frequency, final Instant startAt, final Instant endBy)
            throws ParseException {

        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(group);
        ValidationUtils.checkNull(tzConfig);
        ValidationUtils.checkNull(frequency);
        ValidationUtils.checkNull(startAt);

        // The expression is derived before any builder work, so an unsupported type surfaces here
        // as a null expression.
        final String cronExpression = convertToCronExpression(frequency);

        // The zone is resolved for the start instant, so the trigger keeps whatever offset rules
        // that zone id carries from then on. The same name and group are used for the job key by
        // ReportScheduler, which pairs the two.
        final TriggerBuilder<CronTrigger> builder = TriggerBuilder.newTrigger().withIdentity(name, group)
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression).inTimeZone(TimeZone.getTimeZone(tzConfig.getResolvedZoneId(startAt))))
                .startAt(Date.from(startAt));
        // endBy is optional. Without it the trigger keeps firing with no end date.
        if (endBy != null) {
            builder.endAt(Date.from(endBy));
        }

        return builder.build();
    }

    /**
     * Quartz needs '?' in one of the two day fields when the other is given, which is why every
     * pattern here carries it.
     */
    public static String convertToCronExpression(final Frequency frequency) {

        ValidationUtils.checkNull(frequency);

        final ReportScheduleType type = frequency.getType();
        switch(type) {
            case HOURLY:
                // Fires at minute 0, second 0 of every hour.
                return "0 0 * * * ?";
            case DAILY:
                DailyFrequency dailyFrequency = (DailyFrequency)frequency;
                final DailyInterval dailyDuration =  dailyFrequency.getInterval();
                // The run happens at the end time of the daily interval. For example, an end time
                // of 17:30:00 yields "0 30 17 * * ?", firing every day at 17:30 in the trigger's
                // zone.
                final LocalTime executionTime = dailyDuration.getEndTime();
                final int second =  executionTime.getSecond();
                final int minute =  executionTime.getMinute();
                final int hour =  executionTime.getHour();
                final String dailyCron = second + " " + minute + " " + hour + " * * ?";
                return dailyCron;
            case WEEKLY:
                WeeklyFrequency weeklyFrequency = (WeeklyFrequency)frequency;
                final WeeklyInterval weeklyDuration =  weeklyFrequency.getInterval();

                // The run is at midnight on the day after the interval's end day. DayOfWeek.plus
                // wraps, so an interval ending FRIDAY gives "0 0 0 ? * SAT", and one ending SUNDAY
                // gives MON.
                final DayOfWeek executionDay = weeklyDuration.getEndTime().getDay().plus(1);
                final String weeklyCron = "0 0 0 ? * " + executionDay.getDisplayName(TextStyle.SHORT, Locale.US).toUpperCase();
                return weeklyCron;
            case MONTHLY:
                // Fires at midnight on the first day of every month.
                return "0 0 0 1 * ?";
            default:
                // Any other type only logs and returns null, so callers receive no exception from
                // this method.
                String msg = "Only hourly, daily, weekly, monthly reports are currently supported.";
                LOGGER.error(msg);
                return null;
        }
    }
}
