/*
 * The callback form of DataManagementJobService: each method delivers its result, or Void for
 * cancel, through an AsyncCallback instead of returning it.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.commons.concurrent.AsyncCallback;

import org.quartz.JobDetail;

public interface DataManagementJobServiceAsync {
    void queue(DataManagementRequest request, AsyncCallback<JobDetail> callback);
    void startCancellable(JobDetail jobDetail, AsyncCallback<DataManagementResult> callback);
    void cancel(JobDetail jobDetail, AsyncCallback<Void> callback);
}
