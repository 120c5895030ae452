/*
 * Callback form of NFService. Each method takes an extra AsyncCallback that receives the value the
 * matching synchronous method returns, such as the queued JobDetail or a CommandResult.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.netflow.command.NFSystemRefreshProgressSubscriber;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import org.quartz.JobDetail;

public interface NFServiceAsync {
    /**
     * The JobDetail delivered here is what the startCancellable, startCancellableImmediately and
     * cancel calls take, so those calls can only be made after this callback has supplied it.
     */
    void queue(NFRequest request, AsyncCallback<JobDetail> async);

    void startCancellable(JobDetail job, AsyncCallback<CommandResult> async);

    void startCancellable(JobDetail job, NFSystemRefreshProgressSubscriber progressSubscriber, AsyncCallback<CommandResult> async);

    void startCancellableImmediately(LiveActionUser liveActionUser, JobDetail job, NFSystemRefreshProgressSubscriber progressSubscriber, AsyncCallback<CommandResult> async);

    void cancel(JobDetail job, AsyncCallback<Void> async);

    void start(NFRequest request, AsyncCallback<CommandResult> async);
}
