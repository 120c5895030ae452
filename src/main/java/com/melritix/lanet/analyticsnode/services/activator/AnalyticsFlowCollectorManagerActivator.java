/*
 * Creates and starts a flow collector manager from the received packet processor and the netflow
 * and sflow ports in the node settings. doStart reads both ports, builds the manager and starts
 * it, and doStop stops it and drops the reference. It registers nothing, so its second sids list
 * is empty.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsFlowCollectorManager;
import com.melritix.lanet.analyticsnode.main.AnalyticsNodeSettings;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.tech.flow.processor.ReceivedPacketProcessor;

public class AnalyticsFlowCollectorManagerActivator extends AutoBundleActivator {
    /**
     * Kept between doStart and doStop so the instance that was started is the one stopped; it is
     * null before start and after stop.
     */
    private AnalyticsFlowCollectorManager flowCollectorManager;

    public AnalyticsFlowCollectorManagerActivator() {
        super(sids(
                        AnalyticsNodeServicesSids.RECEIVED_PACKET_PROCESSOR_SID,
                        AnalyticsNodeServicesSids.ANALYTICS_NODE_SETTINGS_SID
                ),
                sids());
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ReceivedPacketProcessor packetProcessor = get(AnalyticsNodeServicesSids.RECEIVED_PACKET_PROCESSOR_SID);
        AnalyticsNodeSettings analyticsNodeSettings = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_SETTINGS_SID);
        int netflowExportPort = analyticsNodeSettings.getNetflowPort();
        int sflowExportPort = analyticsNodeSettings.getSflowPort();

        flowCollectorManager = new AnalyticsFlowCollectorManager(packetProcessor, netflowExportPort, sflowExportPort);
        // startCollector runs only after both services and both ports are read, so a failure in
        // those steps leaves nothing started.
        flowCollectorManager.startCollector();
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        flowCollectorManager.stopCollector();
        flowCollectorManager = null;
    }
}
