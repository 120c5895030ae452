/*
 * Manages custom routing reports and forwards routing-report execution to injected synchronous and
 * asynchronous report services. Custom reports are kept in a local config manager and copied to a
 * remote config service. Save, edit and remove each change the local store first, then call the
 * remote service. If the remote call fails, the callback undoes the local change before it passes
 * the error on. The optional caller callback gets the outcome only after that. Lookups read only
 * the local store, so they already see changes whose remote call is still pending.
 */
package com.melritix.lanet.client.core.routing;

import com.melritix.commons.concurrent.AsyncCallback;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import com.melritix.lanet.client.core.service.CSPReportScheduler;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.remote.request.RoutingReportRequest;
import com.melritix.lanet.commons.remote.request.RoutingReportResult;
import com.melritix.lanet.commons.remote.service.ReportService;
import com.melritix.lanet.commons.remote.service.ReportServiceAsync;
import com.melritix.lanet.remote.service.SdfConfigManagerServiceAsync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.quartz.JobDetail;

public class CSPRoutingReportService implements ReportService<RoutingReportRequest, RoutingReportResult>,
        ReportServiceAsync<RoutingReportRequest, RoutingReportResult> {
    /**
     * Local copy of the custom reports. Every lookup reads it, and every mutation writes it before
     * the remote call is made.
     */
    private final SdfConfigManager localConfigManager;
    /**
     * Remote config service that receives the same change. Its callback decides whether the local
     * change stays or is undone.
     */
    private final SdfConfigManagerServiceAsync configManagerServiceAsync;
    /**
     * Delegates for report execution. Both execute overloads pass the request to them unchanged.
     */
    private final ReportService<RoutingReportRequest, RoutingReportResult> reportService;
    private final ReportServiceAsync<RoutingReportRequest, RoutingReportResult> reportServiceAsync;
    private final CSPReportScheduler reportScheduler;

    public CSPRoutingReportService(final SdfConfigManager localConfigManager,
                                   final SdfConfigManagerServiceAsync configManagerServiceAsync,
                                   final ReportService<RoutingReportRequest, RoutingReportResult> reportService,
                                   final ReportServiceAsync<RoutingReportRequest, RoutingReportResult> reportServiceAsync,
                                   final CSPReportScheduler reportScheduler) {
        // All five collaborators go through checkNull before any field is assigned.
        checkNull(localConfigManager);
        checkNull(configManagerServiceAsync);
        checkNull(reportService);
        checkNull(reportServiceAsync);
        checkNull(reportScheduler);

        this.localConfigManager = localConfigManager;
        this.configManagerServiceAsync = configManagerServiceAsync;
        this.reportService = reportService;
        this.reportServiceAsync = reportServiceAsync;
        this.reportScheduler = reportScheduler;
    }

    /**
     * Runs the request synchronously through reportService and returns that result as is.
     */
    @Override
    public RoutingReportResult execute(final RoutingReportRequest request) {
        checkNull(request);
        return reportService.execute(request);
    }

    /**
     * Both request and callback are checked here. The result reaches the caller only through the
     * delegate's use of the callback.
     */
    @Override
    public void execute(final RoutingReportRequest request, final AsyncCallback<RoutingReportResult> callback) {
        checkNull(request);
        checkNull(callback);
        reportServiceAsync.execute(request, callback);
    }

    /**
     * The callback is not checked and may be null. Each use below is guarded, so a null callback
     * just means the caller hears nothing.
     */
    public void saveReportAsync(final RoutingReportRequest request, final AsyncCallback<Void> callback) {
        checkNull(request);

        final CustomReport report = request.getReport();
        // The report is added locally before the remote call, so hasCustomReport and
        // getCustomReport find it even while the remote add is still in flight.
        localConfigManager.addCustomReport(report);
        configManagerServiceAsync.addCustomReport(report, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(final Throwable throwable) {
                // Undoes the earlier local add, so the local store does not keep a report the
                // remote side did not accept.
                localConfigManager.removeCustomReport(report);
                if (callback != null) {
                    callback.onFailure(throwable);
                }
            }
        });
    }

    /**
     * Follows the same order as saveReportAsync: set locally, then remotely. On remote failure the
     * previous local report is put back (or the report removed if there was none) and the
     * callback, if any, gets the error.
     */
    public void editReportAsync(final RoutingReportRequest request, final AsyncCallback<Void> callback) {
        checkNull(request);

        final CustomReport report = request.getReport();
        // The previous version is captured by name before it is overwritten, so onFailure can
        // restore it. For example, if a report named "A" already exists, oldReport holds the old
        // "A" and a failed remote set writes it back. If no report by that name exists, oldReport
        // is null and a failure removes the new report instead.
        final CustomReport oldReport = localConfigManager.hasCustomReport(report.getName()) ? localConfigManager.getCustomReport(report.getName()) : null;
        localConfigManager.setCustomReport(report);
        configManagerServiceAsync.setCustomReport(report, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(final Throwable throwable) {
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
     * The report is removed locally, then remotely. If the remote remove fails, the report is added
     * locally again and the callback, if any, gets the error.
     */
    public void removeReportAsync(final RoutingReportRequest request, final AsyncCallback<Void> callback) {
        checkNull(request);

        final CustomReport report = request.getReport();
        // The report object is kept in the callback's closure so it can be added back if the
        // remote remove fails.
        localConfigManager.removeCustomReport(report);
        configManagerServiceAsync.removeCustomReport(report, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(final Throwable throwable) {
                localConfigManager.addCustomReport(report);
                if (callback != null) {
                    callback.onFailure(throwable);
                }
            }
        });
    }

    /**
     * Answers from the local store only, with no remote round trip.
     */
    public boolean hasCustomReport(final String name) {
        checkNull(name);
        return localConfigManager.hasCustomReport(name);
    }

    public CustomReport getCustomReport(final String name) {
        checkNull(name);
        return localConfigManager.getCustomReport(name);
    }

    /**
     * Returns a new list holding only the RoutingReport instances from the local store. Other
     * report types are left out and untouched. An empty store gives an empty list.
     */
    public Collection<CustomReport> getCustomReports() {
        final Collection<CustomReport> reports = localConfigManager.getCustomReports();
        final List<CustomReport> routingReports = new ArrayList<>();
        for (final CustomReport report : reports) {
            if (report instanceof RoutingReport) {
                routingReports.add(report);
                // Side effect: the canned-report flag is cleared on each report object the local
                // store returned, not on a separate copy made here.
                report.setIsCannedReportFlag(false);
            }
        }
        return routingReports;
    }

    @Override
    public JobDetail queue(final RoutingReportRequest request) {
        // TODO Implement
        return null;
    }

    @Override
    public RoutingReportResult startCancellable(final JobDetail jobDetail) {
        // TODO Implement
        return null;
    }

    @Override
    public void queue(final RoutingReportRequest request, final AsyncCallback<JobDetail> callback) {
        // TODO Implement
    }

    public void startCancellable(final JobDetail jobDetail, final AsyncCallback<RoutingReportResult> callback) {
        // TODO Implement
    }

    public void cancel(final JobDetail jobDetail) {
        // TODO Implement
    }

    public void cancel(final JobDetail jobDetail, final AsyncCallback<Void> callback) {
        // TODO Implement
    }


}
