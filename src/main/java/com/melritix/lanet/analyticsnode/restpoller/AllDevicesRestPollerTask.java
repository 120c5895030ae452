/*
 * Builds a Quartz job that runs RestPollerJob against the devices endpoint with data type
 * "devices", and a trigger that fires it every hour with no end.
 */
package com.melritix.lanet.analyticsnode.restpoller;

import java.time.Duration;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class AllDevicesRestPollerTask implements RestPollerTask {
    private static final String JOB_NAME = "AllDevicesPollingJob";
    private static final String URL = "v1/devices";
    /**
     * One hour gives 3,600,000 ms between firings.
     */
    private static final long REPEAT_INTERVAL_MILLIS = Duration.ofHours(1).toMillis();

    public AllDevicesRestPollerTask() {
    }


    @Override
    public JobDetail createJobDetail() {

        // The job and the trigger both use JOB_NAME as name and group, and RestPollerJob puts this
        // job name into its uploaded file names.
        JobDetail jobDetail = JobBuilder.newJob(RestPollerJob.class)
                .withIdentity(JOB_NAME, JOB_NAME)
                .build();
        // The HTTP client is not put here. RestPollerJob reads it from the merged job and trigger
        // data and throws if it is absent.
        JobDataMap map = jobDetail.getJobDataMap();
        map.put(AnalyticsRestPollerJobParams.LIVENX_ENDPOINT_URL.getKeyName(), URL);
        map.put(AnalyticsRestPollerJobParams.DATA_TYPE.getKeyName(), "devices");
        return jobDetail;
    }

    @Override
    public Trigger createJobTrigger() {
        // Repeats indefinitely
        SimpleScheduleBuilder sb = SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(REPEAT_INTERVAL_MILLIS).withRepeatCount(-1);

        // No start time is set, so Quartz starts the trigger at the moment it is built.
        return TriggerBuilder.newTrigger()
                .withIdentity(JOB_NAME, JOB_NAME)
                .withSchedule(sb).build();
    }
}
