/*
 * Wraps the injected JobScheduler so rest poller jobs can be scheduled from a
 * RestPollerJobSpecification and deleted by name and group. Each operation checks its arguments
 * first and then delegates. A SchedulerException is logged with its cause and rethrown as a plain
 * Exception whose message names the job.
 */
package com.melritix.lanet.analyticsnode.restpoller;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.scheduler.JobScheduler;

import org.apache.log4j.Logger;
import org.quartz.SchedulerException;

public class RestPollerJobScheduler {

    private static final Logger LOGGER = Logger.getLogger(RestPollerJobScheduler.class);

    /**
     * Held for the object's lifetime; every scheduling and deletion call goes to it.
     */
    private final JobScheduler jobScheduler;


    public RestPollerJobScheduler(JobScheduler jobScheduler) {

        ValidationUtils.checkNull(jobScheduler);
        this.jobScheduler = jobScheduler;
    }

    /**
     * The method schedules the specified job
     * @param spec: the job specification
     * @exception Exception
     */

    public void scheduleJob(RestPollerJobSpecification spec) throws Exception
    {
        if (spec == null)
            throw new IllegalArgumentException("spec cannot be null");

        try {

            jobScheduler.schedule(spec.getJobDetail(), spec.getTrigger());

        }catch(SchedulerException exception) {

            // The job name comes from the JobDetail key. For a job keyed "x" the message reads
            // "Job Schedule operation failed for job x with exception " followed by the cause's
            // message.
            final String errorMsg = String.format(
                    "Job Schedule operation failed for job %s with exception " + "%s",
                            spec.getJobDetail().getKey().getName(), exception.getMessage());

            LOGGER.error(errorMsg, exception);
            // Callers see only a generic checked Exception; the original SchedulerException stays
            // reachable as its cause.
            throw new Exception(errorMsg , exception);
        }

    }

    /**
     * The method deletes the specified job
     * @param jobName: the job name
     * @param groupName: the job group
     * @exception Exception
     */
    public void deleteJob(final String jobName, final String groupName)
            throws Exception {

        // Null and empty values are treated alike, and both names are checked before the scheduler
        // is touched.
        if (StringUtils.isNullOrEmptyString(jobName))
            throw new IllegalArgumentException("jobName cannot be null or empty");

        if (StringUtils.isNullOrEmptyString(groupName))
            throw new IllegalArgumentException("groupName cannot be null or empty");


        try {

            jobScheduler.deleteJob(jobName, groupName);

        } catch (SchedulerException exception) {

            final String errorMsg = String.format(
                    "Job delete operation failed for job %s with exception %s",jobName, exception.getMessage());

            LOGGER.error(errorMsg, exception);
            throw new Exception(errorMsg , exception);
        }
    }
}
