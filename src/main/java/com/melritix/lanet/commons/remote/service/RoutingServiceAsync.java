/*
 * Callback form of RoutingService, called in the same order. The JobDetail delivered to the queue
 * callback is the only source of the handle that startCancellable and cancel take here.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.remote.request.RoutingRequest;
import com.melritix.lanet.commons.remote.request.RoutingResult;

import org.quartz.JobDetail;

public interface RoutingServiceAsync {
    void queue(RoutingRequest request, AsyncCallback<JobDetail> callback);

    void startCancellable(JobDetail job, AsyncCallback<RoutingResult> callback);

    void cancel(JobDetail job, AsyncCallback<Void> callback);
}
