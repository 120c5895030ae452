/*
 * Serves NetFlow reports on the client by passing report runs to injected blocking and async
 * report services. It also keeps custom report definitions in a local config manager that is
 * mirrored to a server over an async RPC service. Save, edit and remove change the local config
 * first and then send the same change to the server. If the server call fails, they undo the local
 * change before passing the outcome on. Lookups read only the local config, so they show a change
 * as soon as it is made locally, before the server confirms it.
 */
package com.melritix.lanet.client.core.netflow;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.CSPReportScheduler;
import com.melritix.lanet.common.core.netflow.report.NetFlowTimeSeriesReport;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.report.NetFlowReportRequest;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.remote.netflow.report.result.NetFlowReportResult;
import com.melritix.lanet.commons.remote.service.ReportService;
import com.melritix.lanet.commons.remote.service.ReportServiceAsync;
import com.melritix.lanet.remote.service.SdfConfigManagerServiceAsync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.quartz.JobDetail;

public class CSPNetFlowReportService implements ReportService<NetFlowReportRequest, NetFlowReportResult>, ReportServiceAsync<NetFlowReportRequest, NetFlowReportResult>
{

    /**
     * The local config manager
     */
    private final SdfConfigManager localConfigManager;

    /**
     * The sdf config manager service (rpc service)
     */
    private final SdfConfigManagerServiceAsync configManagerServiceAsync;

    /**
     * The report service
     */
    private final ReportService<NetFlowReportRequest, NetFlowReportResult> reportService;

    /**
     * The report service async
     */
    private final ReportServiceAsync<NetFlowReportRequest, NetFlowReportResult> reportServiceAsync;

    /**
     * The report scheduler
     */
    private final CSPReportScheduler reportScheduler;

    /**
     * Each collaborator passes through ValidationUtils.checkNull before any field is stored, and
     * the final fields are never replaced afterwards.
     */
    public CSPNetFlowReportService(final SdfConfigManager localConfigManager, final SdfConfigManagerServiceAsync configManagerServiceAsync,
            final ReportService<NetFlowReportRequest, NetFlowReportResult> reportService,
            final ReportServiceAsync<NetFlowReportRequest, NetFlowReportResult> reportServiceAsync, final CSPReportScheduler reportScheduler)
    {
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

    /**
     * Blocking variant: the result comes straight from the injected reportService, and the local
     * config is not involved.
     */
    @Override
    public NetFlowReportResult execute(final NetFlowReportRequest request)
    {
        ValidationUtils.checkNull(request);

        // Delegate report execution to the service provider
        return reportService.execute(request);
    }

    /**
     * Unlike the save, edit and remove methods, this requires a non-null callback, and the result
     * reaches the callback only through reportServiceAsync.
     */
    @Override
    public void execute(final NetFlowReportRequest request, final AsyncCallback<NetFlowReportResult> callback)
    {
        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(callback);

        // Delegate to the report service async
        reportServiceAsync.execute(request, callback);
    }

    /**
     * The request must be non-null, but the callback may be null, in which case the outcome is
     * dropped after any revert has run.
     */
    public void saveReportAsync(final NetFlowReportRequest request, final AsyncCallback<Void> callback)
    {
        ValidationUtils.checkNull(request);

        // Add/update the custom report locally
        final CustomReport report = request.getReport();
        // Because the report is added before the RPC is sent, lookups on this service already
        // return it while the server call is still pending.
        localConfigManager.addCustomReport(report);

        // Propagate the updated reports to the server
        configManagerServiceAsync.addCustomReport(report, new AsyncCallback<Void>()
        {
            @Override
            public void onSuccess(final Void result)
            {
                if (callback != null)
                {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(final Throwable throwable)
            {
                // Revert local changes on error
                localConfigManager.removeCustomReport(report);

                if (callback != null)
                {
                    callback.onFailure(throwable);
                }
            }
        });
    }

    public void editReportAsync(final NetFlowReportRequest request, final AsyncCallback<Void> callback)
    {
        ValidationUtils.checkNull(request);

        // Edit the custom report locally
        final CustomReport report = request.getReport();
        // The old definition has to be read before setCustomReport overwrites it, because
        // otherwise the failure path would restore the new report instead of the old one.
        final CustomReport previous = localConfigManager.getCustomReport(report.getName());
        localConfigManager.setCustomReport(report);

        // Propagate the updated reports to the server
        configManagerServiceAsync.setCustomReport(report, new AsyncCallback<Void>()
        {
            @Override
            public void onSuccess(final Void result)
            {
                if (callback != null)
                {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(final Throwable throwable)
            {
                // Revert on error
                localConfigManager.setCustomReport(previous);

                if (callback != null)
                {
                    callback.onFailure(throwable);
                }
            }
        });
    }

    public void removeReportAsync(final NetFlowReportRequest request, final AsyncCallback<Void> callback)
    {
        ValidationUtils.checkNull(request);

        // Remove the custom report locally
        final CustomReport report = request.getReport();
        // Removal is applied locally before the server replies, so hasCustomReport returns false
        // for this report's name while the RPC is in flight.
        localConfigManager.removeCustomReport(report);

        // Delete the custom report on the server
        configManagerServiceAsync.removeCustomReport(report, new AsyncCallback<Void>()
        {
            @Override
            public void onSuccess(final Void result)
            {
                if (callback != null)
                {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(final Throwable throwable)
            {
                // Re-add the report in case of error
                localConfigManager.addCustomReport(report);

                if (callback != null)
                {
                    callback.onFailure(throwable);
                }
            }
        });
    }

    /**
     * Answers only from the local config, so it includes changes whose server call has not
     * finished yet; a null name is rejected.
     */
    public boolean hasCustomReport(final String name)
    {
        ValidationUtils.checkNull(name);

        return localConfigManager.hasCustomReport(name);
    }

    /**
     * Reads only the local config, which a failed server call may have rolled back in the
     * meantime.
     */
    public CustomReport getCustomReport(final String name)
    {
        ValidationUtils.checkNull(name);

        return localConfigManager.getCustomReport(name);
    }

    /**
     * Returns a new list holding only the NetFlowTimeSeriesReport entries from the local config.
     * Only the NetFlow reports have their canned flag cleared. An empty config gives an empty
     * list.
     */
    public Collection<CustomReport> getCustomReports()
    {
        final Collection<CustomReport> reports = localConfigManager.getCustomReports();

        final List<CustomReport> netflowReports = new ArrayList<CustomReport>();

        for (final CustomReport report : reports)
        {
            // The instanceof test drops nulls and non-NetFlow reports. For example, a config with
            // three reports, one of which is a NetFlowTimeSeriesReport, yields a list of one, and
            // the other two are left untouched.
            if (report instanceof NetFlowTimeSeriesReport)
            {
                netflowReports.add(report);
                report.setIsCannedReportFlag(false);
            }
        }

        return netflowReports;
    }

    @Override
    public JobDetail queue(final NetFlowReportRequest request)
    {
        return null;
    }

    @Override
    public NetFlowReportResult startCancellable(final JobDetail job)
    {
        return null;
    }

    public void cancel(final JobDetail job)
    {
    }

    @Override
    public void queue(final NetFlowReportRequest request, final AsyncCallback<JobDetail> callback)
    {
    }

    public void startCancellable(final JobDetail job, final AsyncCallback<NetFlowReportResult> callback)
    {
    }

    public void cancel(final JobDetail job, final AsyncCallback<Void> callback)
    {
    }

}
