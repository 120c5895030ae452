package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.lan.LanJobResult;
import com.melritix.lanet.commons.remote.request.LanRequest;

import org.quartz.JobDetail;

/**
 * The JobDetail arrives only in the queue callback, so startCancellable and cancel cannot be
 * issued until that callback completes.
 */
public interface LanServiceAsync
{
    void queue(LanRequest request, AsyncCallback<JobDetail> result);

    /**
     * Starts a queued cancellable job by invoking its execute method.
     * This method must only be called after a job has been queued via {@link #queue(LanRequest, AsyncCallback)}.
     * <p />
     * It is an error to invoke this method on the same, queued job more than once. A queued job can be cancelled or acquire the result (via the memento)
     * only once.
     *
     * @param jobDetail the {@code JobDetail} that uniquely identified this queued request.
     * @param result receives the {@code LanJobResult}.
     */
    void startCancellable(JobDetail jobDetail, AsyncCallback<LanJobResult> result);

    /**
     * Cancels the cancellable discovery job asynchronously.
     * This may either be before or after the discovery job has started.
     */
    void cancel(JobDetail jobDetail, AsyncCallback<Void> result);
}
