package com.melritix.lanet.analyticsnode.restpoller;

import com.melritix.commons.util.ValidationUtils;

import org.quartz.JobDetail;
import org.quartz.Trigger;

/**
 * A Quartz job together with the trigger it is scheduled with.
 */
public final class RestPollerJobSpecification {

    private final JobDetail jobDetail;
    private final Trigger trigger;

    public RestPollerJobSpecification(JobDetail jobDetail, Trigger trigger) {
        ValidationUtils.checkNull(jobDetail);
        ValidationUtils.checkNull(trigger);
        this.jobDetail = jobDetail;
        this.trigger = trigger;
    }

    public JobDetail getJobDetail() {
        return jobDetail;
    }

    public Trigger getTrigger() {
        return trigger;
    }
}
