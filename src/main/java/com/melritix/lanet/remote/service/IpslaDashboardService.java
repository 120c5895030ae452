/*
 * Adds or removes IPSLA dashboard data streams per request; queue returns a Quartz JobDetail,
 * which getDataCancellable and cancel then take as their handle.
 */
package com.melritix.lanet.remote.service;

import com.melritix.lanet.commons.remote.ipsla.request.IpslaDashboardStreamRequest;

import org.quartz.JobDetail;

public interface IpslaDashboardService
{
    void addDataStream(IpslaDashboardStreamRequest request);

    void removeDataStream(IpslaDashboardStreamRequest request);

    JobDetail queue(IpslaDashboardStreamRequest request);

    void getDataCancellable(JobDetail jobDetail);

    void cancel(JobDetail jobDetail);
}
