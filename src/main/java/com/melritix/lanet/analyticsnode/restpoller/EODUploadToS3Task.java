/*
 * Defines a Quartz job that runs EODUploadToS3Job with data type "eod", together with a cron
 * trigger that fires it every day at 23:58.
 */
package com.melritix.lanet.analyticsnode.restpoller;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class EODUploadToS3Task implements RestPollerTask {
    private static final String JOB_NAME = "EODUploadToS3TaskJob";

    // Defining it just before EOD
    private static final int HOUR = 23;
    private static final int MINUTE = 58;

    public EODUploadToS3Task() {
    }

    @Override
    public JobDetail createJobDetail() {
        // The job class is EODUploadToS3Job, which reads no endpoint URL, so only the data type is
        // stored.
        JobDetail jobDetail = JobBuilder.newJob(EODUploadToS3Job.class)
                .withIdentity(JOB_NAME, JOB_NAME)
                .build();
        JobDataMap map = jobDetail.getJobDataMap();
        map.put(AnalyticsRestPollerJobParams.DATA_TYPE.getKeyName(), "eod");
        return jobDetail;
    }

    @Override
    public Trigger createJobTrigger() {
        // dailyAtHourAndMinute uses the JVM's default time zone, so 23:58 is local time there.
        CronScheduleBuilder builder = CronScheduleBuilder
                .dailyAtHourAndMinute(HOUR, MINUTE);

        return TriggerBuilder.newTrigger()
                .withIdentity(JOB_NAME, JOB_NAME)
                .withSchedule(builder).build();
    }
}
