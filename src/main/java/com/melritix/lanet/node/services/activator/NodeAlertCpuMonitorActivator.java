/*
 * Runs a CPU alert monitor for this node. doStart builds it from the advisory forwarder, a fixed
 * interval of 15000 and the node name, starts it, and registers it as ALERT_CPU_MONITOR_SID.
 * doStop shuts the monitor down, waits for it to finish and drops the reference, so a later
 * doStart builds a fresh monitor.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.monitor.alertcpu.AlertCpuMonitorImpl;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class NodeAlertCpuMonitorActivator extends AutoBundleActivator {

    // ----------------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------------

    private static final long MONITOR_INTERVAL = 15000;

    // ----------------------------------------------------------------------
    // Private Attributes
    // ----------------------------------------------------------------------

    private AlertCpuMonitorImpl alertCpuMonitor;

    // ----------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------

    public NodeAlertCpuMonitorActivator() {
        // The forwarder and the node name are read back with get in doStart. The monitor itself is
        // published under the one provided id.
        super(
                sids(
                        ADVISORY_FORWARDER_SID,
                        NODE_NAME_SID),
                sids(
                        ALERT_CPU_MONITOR_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        alertCpuMonitor = new AlertCpuMonitorImpl(get(ADVISORY_FORWARDER_SID), MONITOR_INTERVAL, get(NODE_NAME_SID));
        // Started before register, so the service is already running by the time it is published.
        alertCpuMonitor.start();

        register(alertCpuMonitor, ALERT_CPU_MONITOR_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // Blocks until the monitor has stopped, then releases it.
        alertCpuMonitor.shutDownAndWait();
        alertCpuMonitor = null;
    }
}
