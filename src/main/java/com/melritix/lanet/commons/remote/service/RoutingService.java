/*
 * Two-step routing job service. queue turns a RoutingRequest into a Quartz JobDetail, which is
 * then passed to startCancellable to get a RoutingResult, or to cancel.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.remote.request.RoutingRequest;
import com.melritix.lanet.commons.remote.request.RoutingResult;

import org.quartz.JobDetail;

public interface RoutingService {

    JobDetail queue(RoutingRequest request);

    RoutingResult startCancellable(JobDetail job);

    /**
     * Cancels the task.
     */
    void cancel(JobDetail job);


}
