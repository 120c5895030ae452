/*
 * Queues a job request as a Quartz JobDetail, which startCancellable and cancel then take.
 */
package com.melritix.lanet.server.core.qos;

import com.melritix.lanet.commons.remote.request.JobRequest;

import org.quartz.JobDetail;

public interface QosDashboardService {
    JobDetail queue(JobRequest request);

    void startCancellable(JobDetail jobDetail);

    void cancel(JobDetail jobDetail);
}
