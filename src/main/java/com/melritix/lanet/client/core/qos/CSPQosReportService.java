/*
 * Serves QoS reports by forwarding execution to injected synchronous and asynchronous report
 * services, and keeps custom report definitions in step between a local config manager and the
 * server. Save, edit and remove each change the local store first, then send the same change to
 * the server, and undo the local change in the failure callback, so local state runs ahead of the
 * server until the reply arrives. Reads of custom reports come only from the local store.
 */
package com.melritix.lanet.client.core.qos;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.CSPReportScheduler;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportRequest;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.remote.qos.report.result.QosReportingResult;
import com.melritix.lanet.commons.remote.service.ReportService;
import com.melritix.lanet.commons.remote.service.ReportServiceAsync;
import com.melritix.lanet.remote.service.SdfConfigManagerServiceAsync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.quartz.JobDetail;

public class CSPQosReportService implements ReportService<QosReportRequest, QosReportingResult>,
        ReportServiceAsync<QosReportRequest, QosReportingResult> {
    private final SdfConfigManager localConfigManager;
    private final SdfConfigManagerServiceAsync configManagerServiceAsync;
    private final ReportService<QosReportRequest, QosReportingResult> reportService;
    private final ReportServiceAsync<QosReportRequest, QosReportingResult> reportServiceAsync;
    private final CSPReportScheduler reportScheduler;

    public CSPQosReportService(SdfConfigManager localConfigManager, SdfConfigManagerServiceAsync configManagerServiceAsync,
                               ReportService<QosReportRequest, QosReportingResult> reportService,
                               ReportServiceAsync<QosReportRequest, QosReportingResult> reportServiceAsync,
                               CSPReportScheduler reportScheduler) {
        // Each dependency passes through ValidationUtils.checkNull before being stored.
        ValidationUtils.checkNull(localConfigManager);
        ValidationUtils.checkNull(configManagerServiceAsync);
        ValidationUtils.checkNull(reportService);
        ValidationUtils.checkNull(reportServiceAsync);
        ValidationUtils.checkNull(reportScheduler);

        this.localConfigManager = localConfigManager;
        this.configManagerServiceAsync = configManagerServiceAsync;
        this.reportService = reportService;
        this.reportServiceAsync = reportServiceAsync;
        this.reportScheduler = reportScheduler;
    }

    @Override
    public QosReportingResult execute(QosReportRequest reportRequest) {
        ValidationUtils.checkNull(reportRequest);
        // Delegates directly to the injected synchronous service after checking the request.
        return reportService.execute(reportRequest);
    }

    @Override
    public JobDetail queue(QosReportRequest reportRequest) {
        return null;
    }

    @Override
    public QosReportingResult startCancellable(JobDetail jobDetail) {
        return null;
    }

    public void cancel(JobDetail jobDetail) {
    }

    @Override
    public void execute(QosReportRequest reportRequest, AsyncCallback<QosReportingResult> callback) {
        ValidationUtils.checkNull(reportRequest);
        ValidationUtils.checkNull(callback);
        // Both the request and the callback are checked here, unlike the save, edit and remove
        // methods, where the callback may be null.
        reportServiceAsync.execute(reportRequest, callback);
    }

    @Override
    public void queue(QosReportRequest reportRequest, AsyncCallback<JobDetail> callback) {
    }

    public void startCancellable(JobDetail jobDetail, AsyncCallback<QosReportingResult> callback) {
    }

    public void cancel(JobDetail jobDetail, AsyncCallback<Void> callback) {
    }

    /**
     * Only the request is checked; a null callback is allowed and just means nobody is told the
     * outcome.
     */
    public void saveReportAsync(QosReportRequest reportRequest, AsyncCallback<Void> callback) {
        ValidationUtils.checkNull(reportRequest);

        final CustomReport report = reportRequest.getReport();
        // Store report locally
        localConfigManager.addCustomReport(report);

        // Store report on the server
        configManagerServiceAsync.addCustomReport(report, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
            // Removing the report undoes the local add, so a failed server save leaves no local
            // copy.
            @Override
            public void onFailure(Throwable throwable) {
                // Reverse local changes
                localConfigManager.removeCustomReport(report);
                if (callback != null) {
                    callback.onFailure(throwable);
                }
            }
        });
    }

    public void editReportAsync(QosReportRequest reportRequest, AsyncCallback<Void> callback) {
        ValidationUtils.checkNull(reportRequest);

        final CustomReport report = reportRequest.getReport();
        // The previous version is captured by report name before being overwritten so a failed
        // server update can restore it; null means the report is new locally.
        final CustomReport oldReport = localConfigManager.hasCustomReport(report.getName()) ? localConfigManager.getCustomReport(report.getName()) : null;

        // Store report locally
        localConfigManager.setCustomReport(report);

        // Store report on the server
        configManagerServiceAsync.setCustomReport(report, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
            // Rollback restores the captured version, or removes the report if none existed;
            // editing an unknown report "A" that the server rejects therefore leaves no "A"
            // locally.
            @Override
            public void onFailure(Throwable throwable) {
                // Reverse local changes
                if (oldReport != null) {
                    localConfigManager.setCustomReport(oldReport);
                } else {
                    localConfigManager.removeCustomReport(report);
                }
                if (callback != null) {
                    callback.onFailure(throwable);
                }
            }
        });
    }

    /**
     * Removing locally first makes the report vanish from getCustomReports at once; a server
     * failure adds it back.
     */
    public void removeReportAsync(QosReportRequest reportRequest, AsyncCallback<Void> callback) {
        ValidationUtils.checkNull(reportRequest);

        final CustomReport report = reportRequest.getReport();
        // Remove report locally
        localConfigManager.removeCustomReport(report);

        // Remove the report from the server
        configManagerServiceAsync.removeCustomReport(report, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
            @Override
            public void onFailure(Throwable throwable) {
                // Reverse local changes
                localConfigManager.addCustomReport(report);
                if (callback != null) {
                    callback.onFailure(throwable);
                }
            }
        });
    }

    /**
     * Answers from the local store only; no server call is made.
     */
    public boolean hasCustomReport(String uid) {
        ValidationUtils.checkNull(uid);
        return localConfigManager.hasCustomReport(uid);
    }

    /**
     * Like hasCustomReport, the key goes through checkNull and the lookup is answered from the
     * local store.
     */
    public CustomReport getCustomReport(String uid) {
        ValidationUtils.checkNull(uid);
        return localConfigManager.getCustomReport(uid);
    }

    /**
     * Builds a new list holding only QosReport instances, so other custom report kinds are left
     * out, and clears the canned-report flag on each returned report object.
     */
    public Collection<CustomReport> getCustomReports() {
        Collection<CustomReport> reports = localConfigManager.getCustomReports();
        List<CustomReport> qosReports = new ArrayList<CustomReport>();
        for (CustomReport report : reports) {
            if (report instanceof QosReport) {
                qosReports.add(report);
                report.setIsCannedReportFlag(false);
            }
        }
        return qosReports;
    }
}
