package com.melritix.lanet.analyticsnode.restpoller;

import org.quartz.JobDetail;
import org.quartz.Trigger;

/**
 * Each task supplies the Quartz job detail and the trigger that are scheduled together.
 */
public interface RestPollerTask {

    /**
     * @return the jobDetail
     */
    JobDetail createJobDetail();

    /**
     * @return the jobTrigger
     */
    Trigger createJobTrigger();
}
