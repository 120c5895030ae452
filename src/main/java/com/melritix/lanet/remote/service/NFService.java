/*
 * Declares operations for running NFRequest work as Quartz jobs. queue turns a request into a
 * JobDetail, the startCancellable variants and startCancellableImmediately take that JobDetail and
 * return a CommandResult, and cancel takes it again, while start runs a request with no job
 * handle.
 */
package com.melritix.lanet.remote.service;

import com.melritix.lanet.commons.core.netflow.command.NFSystemRefreshProgressSubscriber;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import org.quartz.JobDetail;

public interface NFService {

    JobDetail queue(NFRequest request);

    CommandResult startCancellable(JobDetail job, NFSystemRefreshProgressSubscriber progressSubscriber);

    CommandResult startCancellableImmediately(LiveActionUser liveActionUser, JobDetail job, NFSystemRefreshProgressSubscriber progressSubscriber);

    CommandResult startCancellable(JobDetail job);

    CommandResult start(NFRequest command);

    void cancel(JobDetail job);
}
