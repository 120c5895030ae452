/*
 * Assembles a ReportCacheManager from the central server cache manager and a
 * FlowAggregationReportManager built over the remote server services, and registers it under
 * REPORT_CACHE_MANAGER_SID. A single FlowAggregationReportManager instance feeds both the
 * ReportCacheLoader and the cache manager, so the two share it. doStop closes the cache manager
 * and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.reports.cachestore.CentralServerCacheManager;
import com.melritix.lanet.server.rest.reports.cachestore.FlowAggregationReportManager;
import com.melritix.lanet.server.rest.reports.cachestore.ReportCacheLoader;
import com.melritix.lanet.server.rest.reports.cachestore.ReportCacheManager;

import static com.melritix.lanet.server.core.service.ServerServicesSids.CENTRAL_SERVER_CACHE_MANAGER;
import static com.melritix.lanet.server.core.service.ServerServicesSids.REMOTE_SERVER_SERVICES_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.REPORT_CACHE_MANAGER_SID;

public class ReportCacheManagerActivator extends AutoBundleActivator {

    private ReportCacheManager reportCacheManager;

    public ReportCacheManagerActivator() {
        // CENTRAL_SERVER_CACHE_MANAGER lacks the _SID suffix the other ids carry, but it is used
        // the same way with get.
        super(sids(CENTRAL_SERVER_CACHE_MANAGER, REMOTE_SERVER_SERVICES_SID),
                sids(REPORT_CACHE_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        CentralServerCacheManager centralCacheManager = get(CENTRAL_SERVER_CACHE_MANAGER);
        RemoteServerServices remoteServerService = get(REMOTE_SERVER_SERVICES_SID);

        // Created first, since both the loader and the cache manager below take it as an argument.
        FlowAggregationReportManager flowAggregationReportManager = new FlowAggregationReportManager(remoteServerService);

        ReportCacheLoader cacheLoader = new ReportCacheLoader( flowAggregationReportManager);
        // The central cache manager, the loader and the shared flow aggregation manager are all
        // passed to the one instance that is registered.
        reportCacheManager = new ReportCacheManager( centralCacheManager, cacheLoader, flowAggregationReportManager);
        register(reportCacheManager, REPORT_CACHE_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Expects doStart to have completed; the field is dereferenced without a null check.
        reportCacheManager.close();
        reportCacheManager = null;
    }
}
