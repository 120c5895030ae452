/*
 * Callback form of a job service. queue turns a JobRequest into a Quartz JobDetail, which is then
 * passed to startCancellable or startCancellableImmediately to get a Result, or to cancel.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.remote.request.JobRequest;
import com.melritix.lanet.commons.remote.request.Result;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;

import org.quartz.JobDetail;

public interface QoSServiceAsync {

    void queue(JobRequest request, AsyncCallback<JobDetail> callback);

    void startCancellable(JobDetail job, AsyncCallback<Result> callback);

    /**
     * Unlike startCancellable, this also takes the acting LiveActionUser.
     */
    void startCancellableImmediately(LiveActionUser liveActionUser, JobDetail job, AsyncCallback<Result> callback);

    /**
     * Cancels the job.
     */
    void cancel(JobDetail job, AsyncCallback<Void> callback);

}
