/*
 * Callback form of IpslaReportService: queue delivers a JobDetail that identifies the report to
 * startCancellable, to cancel and for result retrieval.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoDto;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;

import java.util.Date;

import org.quartz.JobDetail;

public interface IpslaReportServiceAsync
{
    void queue(ReportRequest request, AsyncCallback<JobDetail> result);

    /**
     * Call only with a JobDetail already delivered by queue, and at most once per queued report.
     */
    void startCancellable(JobDetail jobDetail, AsyncCallback<IpslaReportResult> result);

    void cancel(JobDetail jobDetail, AsyncCallback<Void> result);

    void getCurrentTestInfo(ReportRange reportId, Date memento, Date date, AsyncCallback<IpslaInfoDto> result);
}
