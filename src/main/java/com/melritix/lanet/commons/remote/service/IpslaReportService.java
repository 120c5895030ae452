package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoDto;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;

import java.util.Date;

import org.quartz.JobDetail;

/**
 * A report goes through queue, then startCancellable at most once. cancel may come before or after
 * the start, and uses the JobDetail returned by queue.
 */
public interface IpslaReportService
{
    /**
     * Queues the given report request. Queued reports will not execute until {@link #startCancellable(JobDetail)} has also been called.
     *
     * @param request the {@code ReportRequest} to queue.
     * @return a {@code JobDetail} that uniquely identifies this report for cancellation or result retrieval (via the memento).
     */
    JobDetail queue(ReportRequest request);

    /**
     * Starts a queued cancellable report by invoking its execute method.
     * This method must only be called after a report has been queued via {@link #queue(ReportRequest)}.
     * <p />
     * It is an error to invoke this method on the same, queued report more than once. A queued report can be cancelled or acquire the result (via the memento)
     * only once.
     *
     * @param jobDetail the {@code JobDetail} that uniquely identified this queued request.
     * @return a {@code IpslaReportResult}.
     */
    IpslaReportResult startCancellable(JobDetail jobDetail);

    /**
     * Cancels the cancellable report.  This may either be before or after the report has been received or started.
     */
    void cancel(JobDetail jobDetail);

    /**
     * Takes a ReportRange (the parameter is named reportId) and two Dates, memento then date.
     * Swapping them still compiles, so check the order.
     */
    IpslaInfoDto getCurrentTestInfo(ReportRange reportId, Date memento, Date date);
}
