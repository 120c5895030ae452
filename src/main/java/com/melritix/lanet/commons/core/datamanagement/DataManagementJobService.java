/*
 * queue takes a request and returns a Quartz JobDetail, which is then passed to startCancellable
 * or cancel.
 */
package com.melritix.lanet.commons.core.datamanagement;

import org.quartz.JobDetail;

public interface DataManagementJobService {
    JobDetail queue(DataManagementRequest request);
    DataManagementResult startCancellable(JobDetail jobDetail);
    void cancel(JobDetail jobDetail);
}
