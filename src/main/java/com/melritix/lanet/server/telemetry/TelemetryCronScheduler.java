package com.melritix.lanet.server.telemetry;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.server.core.scheduler.JobScheduler;

import java.text.ParseException;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

/**
 * Responsible for telemetry data send scheduling.
 */
public class TelemetryCronScheduler {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final String JOB_NAME = "Send Telemetry Data";
    static final String GROUP_NAME = "Telemetry";

    /**
     * {@link Map} parameter for Telemetry {@link com.melritix.lanet.commons.core.session.SessionId} .
     */
    private static final String SESSION_ID = "SessionId";

    private final JobScheduler scheduler;
    private final Class<? extends Job> executor;
    private final Map<String, Object> parameterMap;
    private final SystemLoadCheck systemLoadCheck;
    private LocalTime sendTime;
    private static final int DELAY_MINUTES = 15;
    private static final int MAX_DELAY_MINUTES = 60;
    /**
     * Chosen once when the class loads and shared by every instance. It also seeds
     * lastValidSendTime.
     */
    private static final LocalTime INITIAL_SEND_TIME = calculateSendTime();
    private LocalTime lastValidSendTime = INITIAL_SEND_TIME;

    /**
     * Contructor
     * @param scheduler             Job scheduler to handle scheduling of jobs.
     * @param executor              Class that will send telemetry data when executed.
     * @param parameterMap          Map of parameters to apply to executor job.
     */
    public TelemetryCronScheduler(JobScheduler scheduler, Class<? extends Job> executor, Map<String,
            Object> parameterMap) {

        this(scheduler, executor, parameterMap, INITIAL_SEND_TIME, new SystemLoadCheck());
    }

    /**
     * Constructor with an explicit send time and system load check.
     */
    public TelemetryCronScheduler(JobScheduler scheduler, Class<? extends Job> executor, Map<String, Object> parameterMap,
                                      LocalTime sendTime, SystemLoadCheck systemLoadCheck) {
        ValidationUtils.checkNull(scheduler);
        ValidationUtils.checkNull(executor);
        ValidationUtils.checkNull(parameterMap);
        ValidationUtils.checkNull(sendTime);
        ValidationUtils.checkNull(systemLoadCheck);

        this.scheduler = scheduler;
        this.executor = executor;
        this.sendTime = sendTime;
        this.systemLoadCheck = systemLoadCheck;

        // Copied so the caller's map is not changed by the two entries added below.
        this.parameterMap = new HashMap<>();
        this.parameterMap.putAll(parameterMap);

        this.parameterMap.put(SESSION_ID, new SessionId("Telemetry"));
        // SendTelemetryJob finds this scheduler under this key, and its presence marks a run as
        // scheduled.
        this.parameterMap.put(SendTelemetryJob.TELEMETRY_SCHEDULER, this);
    }

    /**
     * Schedule send out jobs at daily specified time.
     */
    public void schedule() throws ParseException, SchedulerException {
        JobDetail jobDetail = JobBuilder.newJob(executor).withIdentity(JOB_NAME, GROUP_NAME).build();

        JobDataMap dataMap = jobDetail.getJobDataMap();
        parameterMap.entrySet().forEach(parameter -> dataMap.put(parameter.getKey(), parameter.getValue()));

        // Quartz cron fields are second, minute, hour, day-of-month, month and day-of-week. A send
        // time of 03:27:14 gives "14 27 3 * * ?".
        String cronExpression = String.format("%d %d %d * * ?", sendTime.getSecond(), sendTime.getMinute(),
            sendTime.getHour());
        CronTrigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(JOB_NAME, GROUP_NAME)
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression).inTimeZone(TimeZone.getDefault()))
                .build();
        scheduler.schedule(jobDetail, trigger);

        LOGGER.info("Telemetry Job scheduled daily at " + sendTime);
    }

    /**
     * Unschedule daily send out jobs.
     */
    public void unschedule() throws SchedulerException {
        scheduler.deleteJob(JOB_NAME, GROUP_NAME);
        LOGGER.info("Telemetry Job unscheduled");
    }

    /**
     * Update daily send out time, will umschedule and reschedule the daily send out jobs.
     * @param sendTime      Time to schedule daily send out at.
     */
    public void updateDailySendTime(LocalTime sendTime) throws SchedulerException, ParseException {
        ValidationUtils.checkNull(sendTime);

        this.sendTime = sendTime;
        // The old job is deleted first because the new one uses the same JOB_NAME and GROUP_NAME
        // identity.
        unschedule();
        schedule();
    }

    /**
     * Returns whether the daily send out should be postponed based on system load and max delay time limit.
     * @return True if telemetry data send out should be postponed, false otherwise.
     */
    public boolean shouldReschedule() {
        // Postpones only while busy and still inside the window ending MAX_DELAY_MINUTES after
        // lastValidSendTime. Past that, it sends whatever the load.
        return systemLoadCheck.isBusy() && isWithinMaxDelay(LocalTime.now());
    }

    /**
     * Postpones the next daily send out to a time 15 minutes after the current send time.
     */
    public void postponeSendOut() {
        postponeSendOut(DELAY_MINUTES);
    }

    /**
     * Postpones the next daily send out to a time {@code minutes} after the current send time.
     * @param minutes       Minutes to delay from the current send time.
     */
    public void postponeSendOut(int minutes) {
        try {
            // Delays stack on the current sendTime, and nothing in this class restores the earlier
            // time. plusMinutes wraps at midnight, so 23:50 plus 15 gives 00:05.
            LocalTime newSendTime = sendTime.plusMinutes(minutes);
            updateDailySendTime(newSendTime);
            LOGGER.info("Rescheduled send out time to " + newSendTime);
        } catch (SchedulerException | ParseException e) {
            // On failure the current trigger stays as it was. This run still sends nothing.
            LOGGER.error("Unable to reschedule telemetry send out");
        }
    }

    /**
     * Determines if daily send out can be rescheduled.
     * @param time      Time to check against the max delay.
     * @return whether time is within max delay.
     */
    boolean isWithinMaxDelay(LocalTime time) {
        final int minsInDay = 24 * 60;
        // The window is anchored on lastValidSendTime, which starts at INITIAL_SEND_TIME even when
        // another sendTime was passed in. For example, with last 03:20 the deadline is 04:20: at
        // 03:50 the value is 30 (inside), and at 04:25 it is -5 (outside).
        long minsUntilMaxDelay = time.until(lastValidSendTime.plusMinutes(MAX_DELAY_MINUTES), ChronoUnit.MINUTES);

        return (minsUntilMaxDelay >= 0 && minsUntilMaxDelay <= MAX_DELAY_MINUTES) ||
            (minsUntilMaxDelay + minsInDay >= 0 && minsUntilMaxDelay + minsInDay <= MAX_DELAY_MINUTES);
    }

    /**
     * Calculate time of day to send telemetry data.
     * @return baseline time to send out telemetry data.
     */
    private static LocalTime calculateSendTime() {
        Random random = new Random();

        // Hours are 3 or 4, minutes 1 to 59 and seconds 0 to 59. The earliest possible time is
        // 03:01:00 and the latest is 04:59:59.
        int hours = random.nextInt(2) + 3; // 3:00 AM to 4:59 AM to send telemetry
        int minutes = random.nextInt(59) + 1;
        int seconds = random.nextInt(60);

        return LocalTime.of(hours, minutes, seconds);
    }

    /**
     * Sets the last time a daily send out of telemetry data occurred.
     * @param lastValidSendTime     last time telemetry send out occurred or was attempted to occur.
     */
    public void setLastValidSendTime(LocalTime lastValidSendTime) {
        // SendTelemetryJob calls this after each scheduled run, restarting the delay window.
        this.lastValidSendTime = lastValidSendTime;
    }

    /**
     * Returns the currently scheduled daily send time.
     * @return currently scheduled daily send time.
     */
    public LocalTime getSendTime() {
        return sendTime;
    }
}
