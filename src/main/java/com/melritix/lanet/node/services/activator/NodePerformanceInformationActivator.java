package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.PERFORMANCE_INFO_SERVICE;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.remote.service.LiveActionPerformanceInfoServiceImpl;

/**
 * Registers the service that logs query performance records of this node to the "perfInfoLog"
 * logger.
 */
public final class NodePerformanceInformationActivator extends AutoBundleActivator {

    private LiveActionPerformanceInfoService performanceInfoService;

    public NodePerformanceInformationActivator() {
        super(sids(), sids(PERFORMANCE_INFO_SERVICE));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        performanceInfoService = new LiveActionPerformanceInfoServiceImpl();
        register(performanceInfoService, PERFORMANCE_INFO_SERVICE);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The service only writes log lines, so there is nothing to flush.
        performanceInfoService = null;
    }
}
