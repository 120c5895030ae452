/*
 * Mirrors the CPU monitor activator for memory. doStart creates the monitor with the advisory
 * forwarder, an interval of 15000 and the node name, starts it and registers it as
 * ALERT_MEMORY_MONITOR_SID. doStop blocks until the monitor has shut down and then clears the
 * field, so a new start creates a new instance.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.monitor.alertmemory.AlertMemoryMonitorImpl;

import net.jcip.annotations.ThreadSafe;

/**
 * This class starts the AlertMemoryMonitorImpl instance.
 */
@ThreadSafe
public class NodeAlertMemoryMonitorActivator extends AutoBundleActivator {

    // ----------------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------------

    private static final long MONITOR_INTERVAL = 15000;

    // ----------------------------------------------------------------------
    // Private Attributes
    // ----------------------------------------------------------------------

    /**
     * the memory monitor.
     */
    private AlertMemoryMonitorImpl alertMemoryMonitor;

    // ----------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------

    public NodeAlertMemoryMonitorActivator() {
        // Required ids come first and provided ids second. The two required services are exactly
        // the two read with get in doStart.
        super(
                sids(
                        ADVISORY_FORWARDER_SID,
                        NODE_NAME_SID),
                sids(
                        ALERT_MEMORY_MONITOR_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        // Start memory monitor
        alertMemoryMonitor = new AlertMemoryMonitorImpl(get(ADVISORY_FORWARDER_SID), MONITOR_INTERVAL, get(NODE_NAME_SID));
        // Starting happens before registration, so anyone who obtains ALERT_MEMORY_MONITOR_SID
        // gets an already running monitor.
        alertMemoryMonitor.start();

        register(alertMemoryMonitor, ALERT_MEMORY_MONITOR_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // Waits for the monitor to finish shutting down before the reference is dropped.
        alertMemoryMonitor.shutDownAndWait();
        alertMemoryMonitor = null;
    }
}
