/*
 * Creates an AnalyticsReportServiceUpdatingProxy and registers the same instance under two ids, so
 * users of either id share one object. It reads no other services. Stopping closes it.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.analytics.AnalyticsReportServiceUpdatingProxy;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class AnalyticsReportServiceActivator extends AutoBundleActivator {

    private AnalyticsReportServiceUpdatingProxy reportService;

    public AnalyticsReportServiceActivator() {
        // The empty first list matches doStart, which calls get for nothing.
        super(
                sids(),
                sids(
                        ServerServicesSids.ANALYTICS_REPORT_SERVICE_SID,
                        ServerServicesSids.ANALYTICS_REPORT_SERVICE_PROXY_SID
                ));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        reportService = new AnalyticsReportServiceUpdatingProxy();
        register(reportService, ServerServicesSids.ANALYTICS_REPORT_SERVICE_SID);
        // The same object as the line above, not a second proxy.
        register(reportService, ServerServicesSids.ANALYTICS_REPORT_SERVICE_PROXY_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Closing here affects holders of both ids, since they hold the same instance.
        reportService.close();
        reportService = null;
    }
}
