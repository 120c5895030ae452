/*
 * Builds a fresh FlowAggregationReportTask for each run call from the remote server services and
 * one shared report configuration manager, and records it in a concurrent map keyed by the
 * report's cache key while it runs. cancel looks the key up in that map to stop a report another
 * thread is running.
 */
package com.melritix.lanet.server.rest.reports.cachestore;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.server.core.reporting.ReportExecutionException;
import com.melritix.lanet.server.core.reporting.ReportExecutionTask;
import com.melritix.lanet.server.core.service.RemoteServerServices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Runs {@link FlowAggregationReportTask}s and keeps track of the running ones so they can be cancelled.
 */
@ThreadSafe
public class FlowAggregationReportManager {

    private final ReportConfigurationManager reportConfigManager = new ReportConfigurationManager();

    private final RemoteServerServices remoteServerServices;

    private final Map<FlowReportCacheKey, FlowAggregationReportTask> runningReports = new ConcurrentHashMap<>();

    public FlowAggregationReportManager(RemoteServerServices remoteServerServices) {
        ValidationUtils.checkNull(remoteServerServices);
        this.remoteServerServices = remoteServerServices;
    }

    public NFTopAggregationGrabResult run(FlowReportCacheKey key) throws ReportExecutionTask.CancelledException, ReportExecutionException {
        ValidationUtils.checkNull(key);

        FlowAggregationReportTask flowAggregationReportTask = new FlowAggregationReportTask(
            remoteServerServices.getNFService(),
            remoteServerServices.getHistoricalDeviceInfoService(),
            remoteServerServices.getNfServerServices().getWanService(),
            reportConfigManager
        );
        // put replaces any task already registered under an equal key, so afterwards cancel
        // reaches only this newest task.
        this.runningReports.put(key, flowAggregationReportTask);

        try {
            return flowAggregationReportTask.generateFlowReportResult(key);
        } finally {
            // The two-argument remove drops the entry only if it still maps to this task, so a
            // later run with the same key stays cancellable.
            this.runningReports.remove(key, flowAggregationReportTask);
        }
    }

    public void cancel(FlowReportCacheKey key) {
        ValidationUtils.checkNull(key);
        // Removing before cancelling means a second cancel for the same key finds nothing; an
        // unknown or finished key is a no-op.
        FlowAggregationReportTask task = this.runningReports.remove(key);
        if (task != null) {
            task.cancel();
        }
    }

}
