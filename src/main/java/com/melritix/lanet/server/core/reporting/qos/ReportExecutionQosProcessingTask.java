/*
 * Runs a QoS report by passing its job request to the report service, which queues it and then
 * starts it as a cancellable job for the given user. The job detail returned by queueing is kept
 * in a volatile field, so another thread can cancel the running job or describe it through
 * getReportInfo while call is still in progress. Until call has queued a job, cancel does nothing
 * and getReportInfo returns its default label.
 */
package com.melritix.lanet.server.core.reporting.qos;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.remote.request.JobRequest;
import com.melritix.lanet.commons.remote.request.Result;
import com.melritix.lanet.commons.remote.service.QosReportService;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.reporting.ReportExecutionTask;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;

public class ReportExecutionQosProcessingTask implements ReportExecutionTask<ReportExecutionQosSpec, Result> {
	private final QosReportService qosReportService;
	/**
	 * Written by call and read by cancel and getReportInfo. It stays null until the service has
	 * queued the request, and it also stays null when queueing returns null.
	 */
	private volatile JobDetail jobDetail;

	public ReportExecutionQosProcessingTask(final QosReportService qosReportService) {
		checkNull(qosReportService);
		this.qosReportService = qosReportService;
	}

	@Override
	public Result call(final LiveActionUser liveActionUser, final ReportExecutionQosSpec reportExecutionSpec) throws Exception {
		checkNull(liveActionUser);
		checkNull(reportExecutionSpec);

		final JobRequest jobRequest = reportExecutionSpec.getJobRequest();
		this.jobDetail = this.qosReportService.queue(jobRequest);
		// When the service does not queue the request, call returns null without starting
		// anything, and a later cancel does nothing.
		if (this.jobDetail == null) {
			return null;
		}
		return this.qosReportService.startCancellableImmediately(liveActionUser, this.jobDetail);
	}

	@Override
	public void cancel() {
		if (this.jobDetail != null) {
			this.qosReportService.cancel(this.jobDetail);
		}
	}

	@Override
	public String getReportInfo() {
		String reportInfo = "Qos-unknown";

		if (this.jobDetail != null) {
			final JobDataMap jobDataMap = this.jobDetail.getJobDataMap();
			if (jobDataMap != null) {
				Object o = jobDataMap.get(NFJobParams.REQUEST.getName());
				// Reports the runtime class of the request stored under the request parameter key,
				// in place of the default label.
				return o.getClass().toString();
			}
		}
		return reportInfo;
	}

}
