/*
 * Runs a monitor over the long-term flow store at a five-minute interval and publishes it as a
 * service. doStart fetches the config manager, store, file locations and advisory forwarder,
 * builds and starts the monitor, then registers it, while doStop shuts it down, waits for it, and
 * clears the field.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.monitor.longtermflowstore.LongTermFlowStoreMonitorImpl;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class NodeFlowStoreLongTermMonitorActivator extends AutoBundleActivator {

    /**
     * 5 * 60 * 1000 = 300,000 ms, which is handed to the monitor as its interval.
     */
    private static final long MONITOR_INTERVAL = 5 * 60 * 1000L; // 5 min

    private LongTermFlowStoreMonitorImpl longTermFlowStoreMonitor;

    public NodeFlowStoreLongTermMonitorActivator() {
        super(sids(CONFIG_MANAGER_SID, LONG_TERM_FLOW_STORE_SID, FILE_LOCATIONS_SID, ADVISORY_FORWARDER_SID), sids(NETFLOW_LONG_TERM_STORE_MONITOR_SID));
    }

    @Override
    public void doStart(BundleContext bundleCtx) throws Exception {
        SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        FlowStore longTermReportStore = get(LONG_TERM_FLOW_STORE_SID);
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        AdvisoryForwarder advisoryForwarder = get(ADVISORY_FORWARDER_SID);

        this.longTermFlowStoreMonitor = new LongTermFlowStoreMonitorImpl(configManager, longTermReportStore, fileLocations, advisoryForwarder, MONITOR_INTERVAL);
        // The monitor is started before it is registered, so anyone looking it up receives a
        // monitor that is already running.
        this.longTermFlowStoreMonitor.start();

        register(longTermFlowStoreMonitor, NETFLOW_LONG_TERM_STORE_MONITOR_SID);
    }

    @Override
    public void doStop(BundleContext bundleCtx) throws Exception {
        // Waits for the monitor to finish shutting down before the reference is dropped, so the
        // stop does not return while the monitor is still running.
        this.longTermFlowStoreMonitor.shutDownAndWait();
        this.longTermFlowStoreMonitor = null;
    }
}
