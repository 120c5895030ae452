package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.remote.request.JobRequest;
import com.melritix.lanet.commons.remote.request.Result;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;

import org.quartz.JobDetail;

public interface QosReportService {

    /**
     * Submits the job to be executed. The job will be run when enough resources are available.
     */
    JobDetail queue(JobRequest request);

    /**
     * Takes the JobDetail that queue returns and yields its Result. Unlike
     * startCancellableImmediately, it takes no user.
     */
    Result startCancellable(JobDetail job);


    /**
     * Will start cancellable job as soon as there are resources for it, even if there are other jobs running.
     */
    Result startCancellableImmediately(LiveActionUser liveActionUser, JobDetail jobDetail);

    /**
     * Cancels the job.
     */
    void cancel(JobDetail job);

}
