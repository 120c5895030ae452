package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.ADVISORY_FORWARDER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.CONFIG_MANAGER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.FILE_LOCATIONS_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.FLOW_STORE_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NETFLOW_STORE_MONITOR_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.monitor.flowstore.NetFlowStoreMonitorImpl;

import net.jcip.annotations.ThreadSafe;

/**
 * Starts the monitor that watches the flow store against its configured size and raises
 * advisories, and registers it.
 */
@ThreadSafe
public final class NodeNetFlowStoreMonitorActivator extends AutoBundleActivator {

    // Monitor interval: 5 minutes, as for the SNMP store monitor.
    private static final long MONITOR_INTERVAL = 5L * 60 * 1000;

    private NetFlowStoreMonitorImpl netFlowStoreMonitor;

    public NodeNetFlowStoreMonitorActivator() {
        super(sids(CONFIG_MANAGER_SID,
                        FLOW_STORE_SID,
                        FILE_LOCATIONS_SID,
                        ADVISORY_FORWARDER_SID),
                sids(NETFLOW_STORE_MONITOR_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        netFlowStoreMonitor = new NetFlowStoreMonitorImpl(get(CONFIG_MANAGER_SID), get(FLOW_STORE_SID),
                get(FILE_LOCATIONS_SID), get(ADVISORY_FORWARDER_SID), MONITOR_INTERVAL);
        // Started before it is registered, so the registry only ever holds a running monitor.
        netFlowStoreMonitor.start();

        register(netFlowStoreMonitor, NETFLOW_STORE_MONITOR_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        netFlowStoreMonitor.shutDownAndWait();
        netFlowStoreMonitor = null;
    }
}
