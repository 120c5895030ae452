/*
 * Starts a node time precision monitor that uses the time service, the node name and the advisory
 * forwarder, checks every five minutes with a ten-second threshold, and registers it as a service.
 * doStop stops the monitor and drops the reference, so it depends on doStart having run.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.time.NodeTimePrecisionMonitorManager;

public class NodeTimeMonitorManagerActivator extends AutoBundleActivator {

    /**
     * 5 * 60 * 1000 = 300000 ms; the L suffix makes the product a long.
     */
    private static final long TIME_CHECK_INTERVAL_MILLIS = 5 * 60 * 1000L; // check frequency: every 5 minutes
    /**
     * 10 * 1000 = 10000 ms, passed as the threshold right after the interval, so the two must not
     * be swapped.
     */
    private static final long TIME_DIFF_THRESHOLD_MILLIS = 10 * 1000L; // tolerance threshold:  10 seconds

    private NodeTimePrecisionMonitorManager nodeTimeMonitor;

    @SuppressWarnings({"unchecked"})
    public NodeTimeMonitorManagerActivator() {
        super(
                sids(
                        NodeServicesSids.ADVISORY_FORWARDER_SID,
                        NodeServicesSids.TIME_SERVICE_SID,
                        NodeServicesSids.NODE_NAME_SID
                ),
                sids(NodeServicesSids.NODE_TIME_PRECISION_MONITOR_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {

        final AdvisoryForwarder advisoryForwarder = get(NodeServicesSids.ADVISORY_FORWARDER_SID);
        final TimeService nodeTimeService = get(NodeServicesSids.TIME_SERVICE_SID);

        this.nodeTimeMonitor = new NodeTimePrecisionMonitorManager(
                advisoryForwarder,
                nodeTimeService,
                get(NodeServicesSids.NODE_NAME_SID),
                TIME_CHECK_INTERVAL_MILLIS,
                TIME_DIFF_THRESHOLD_MILLIS
        );

        // Started before it is registered.
        nodeTimeMonitor.start();

        register(nodeTimeMonitor, NodeServicesSids.NODE_TIME_PRECISION_MONITOR_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Dereferences the field set in doStart, so a stop without a completed start fails here.
        nodeTimeMonitor.stop();
        nodeTimeMonitor = null;
    }
}
