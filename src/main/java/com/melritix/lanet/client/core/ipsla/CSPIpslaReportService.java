/*
 * Combines IPSLA report calls with threshold settings handling in one object that serves both the
 * synchronous and the asynchronous report interfaces. Report queueing, starting, cancelling and
 * test-info calls go to the wrapped synchronous or asynchronous report service, with asynchronous
 * callbacks wrapped in RedirectCallback. Threshold settings are read only from the local config
 * manager, while writes go first to the local config manager and then to the remote config manager
 * service, with a rollback of the local value on remote failure when a callback is supplied.
 */
package com.melritix.lanet.client.core.ipsla;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoDto;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.commons.remote.service.IpslaReportServiceAsync;
import com.melritix.lanet.remote.service.SdfConfigManagerServiceAsync;

import java.util.Date;

import org.quartz.JobDetail;

/**
 * Decorator that wraps a local config manager, a remote config manager service and the synchronous and asynchronous
 * IpslaReportService. Report calls pass through to the wrapped report services, threshold settings are kept in sync
 * between the local and the remote config manager.
 */
public class CSPIpslaReportService implements IpslaReportService, IpslaReportServiceAsync {
	private final SdfConfigManager localConfigManager;
	private final SdfConfigManagerServiceAsync configManagerServiceAsync;
	private final IpslaReportService reportService;
	private final IpslaReportServiceAsync reportServiceAsync;

	/**
	 * All four collaborators are checked for null here, so later methods use the fields without
	 * checks.
	 */
	public CSPIpslaReportService(SdfConfigManager localConfigManager, SdfConfigManagerServiceAsync configManagerServiceAsync, IpslaReportService reportService, IpslaReportServiceAsync reportServiceAsync) {
		ValidationUtils.checkNull(localConfigManager);
		ValidationUtils.checkNull(configManagerServiceAsync);
		ValidationUtils.checkNull(reportService);
		ValidationUtils.checkNull(reportServiceAsync);
		this.localConfigManager = localConfigManager;
		this.configManagerServiceAsync = configManagerServiceAsync;
		this.reportService = reportService;
		this.reportServiceAsync = reportServiceAsync;
	}

	@Override
	public void queue(ReportRequest request, AsyncCallback<JobDetail> callback) {
		ValidationUtils.checkNull(request);
		reportServiceAsync.queue(request, new RedirectCallback<>(callback));
	}

	/**
	 * Just pass through to the asynchronous report service.
	 */
	@Override
	public void startCancellable(JobDetail jobDetail, AsyncCallback<IpslaReportResult> callback) {
		ValidationUtils.checkNull(jobDetail);
		reportServiceAsync.startCancellable(jobDetail, new RedirectCallback<>(callback));
	}

	@Override
	public void cancel(JobDetail jobDetail, AsyncCallback<Void> callback) {
		ValidationUtils.checkNull(jobDetail);
		reportServiceAsync.cancel(jobDetail, new RedirectCallback<>(callback));
	}

	//----------------------------------------------------------------
	// Synchronous calls just pass through to the wrapped report service
	//----------------------------------------------------------------

	@Override
	public JobDetail queue(ReportRequest request) {
		ValidationUtils.checkNull(request);
		return reportService.queue(request);
	}

	@Override
	public IpslaReportResult startCancellable(JobDetail jobDetail) {
		ValidationUtils.checkNull(jobDetail);
		return reportService.startCancellable(jobDetail);
	}

	@Override
	public void cancel(JobDetail jobDetail) {
		ValidationUtils.checkNull(jobDetail);
		reportService.cancel(jobDetail);
	}

	/**
	 * Reads only the local copy, so it returns new settings as soon as setIpslaThresholdSettings
	 * has run, even before the remote update completes or if it later fails without a callback.
	 */
	public IpslaThresholdSettings getIpslaThresholdSettings() {
		return localConfigManager.getIpslaThresholdSettings();
	}

	/**
	 * First update the local config manager, then the remote service. If the remote update fails and a callback is
	 * given, the local settings are restored.
	 */
	public void setIpslaThresholdSettings(IpslaThresholdSettings ipslaThresholdSettings, AsyncCallback<Void> callback) {
		ValidationUtils.checkNull(ipslaThresholdSettings);
		// Captured before the local write so the failure handler can put it back.
		final IpslaThresholdSettings oldSettings = localConfigManager.getIpslaThresholdSettings();
		// The local write finishes before the remote call starts, so local readers see the new
		// value immediately.
		localConfigManager.setIpslaThresholdSettings(ipslaThresholdSettings);
		configManagerServiceAsync.setIpslaThresholdSettings(ipslaThresholdSettings, new AsyncCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				if (callback != null) {
					callback.onSuccess(result);
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				// With a null callback a remote failure is not reported and the local settings
				// keep the new value, so local and remote may disagree.
				if (callback != null) {
					// Restores the value read before this update; if another set call ran in
					// between, its value is overwritten as well.
					localConfigManager.setIpslaThresholdSettings(oldSettings);
					callback.onFailure(throwable);
				}
			}
		});
	}

	@Override
	public void getCurrentTestInfo(ReportRange reportRange, Date start, Date end, AsyncCallback<IpslaInfoDto> callback) {
		// The callback is the only argument checked here; range and dates are passed on as given.
		ValidationUtils.checkNull(callback);
		reportServiceAsync.getCurrentTestInfo(reportRange, start, end, new RedirectCallback<>(callback));

	}

	@Override
	public IpslaInfoDto getCurrentTestInfo(ReportRange reportRange, Date start, Date end) {
		// No argument checks on this path; nulls reach the wrapped service unchanged.
		return reportService.getCurrentTestInfo(reportRange, start, end);
	}
}
