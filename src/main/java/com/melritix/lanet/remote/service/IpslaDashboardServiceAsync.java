/*
 * Callback form of IpslaDashboardService. Here queue hands its Quartz JobDetail to an
 * AsyncCallback<JobDetail>, so a caller can pass it to getDataCancellable or cancel only after
 * that callback delivers it.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.remote.ipsla.request.IpslaDashboardStreamRequest;

import org.quartz.JobDetail;

public interface IpslaDashboardServiceAsync
{
    void addDataStream(IpslaDashboardStreamRequest request, AsyncCallback<Void> callback);

    void removeDataStream(IpslaDashboardStreamRequest request, AsyncCallback<Void> callback);

    void queue(IpslaDashboardStreamRequest request, AsyncCallback<JobDetail> callback);

    void getDataCancellable(JobDetail jobDetail, AsyncCallback<Void> callback);

    void cancel(JobDetail jobDetail, AsyncCallback<Void> callback);
}
