/*
 * Manages the server's memory alert monitor. Start wires the monitor to the advisory forwarder
 * with a fixed interval and the "Server" label, starts it, and publishes it. Stop calls
 * shutDownAndWait and clears the reference.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.monitor.alertmemory.AlertMemoryMonitorImpl;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class AlertMemoryMonitorActivator extends AutoBundleActivator {

    /**
     * This is the same value as the CPU monitor's interval, 15L * 1000L = 15000, which would be 15
     * seconds if taken as milliseconds.
     */
    private static final long MONITOR_INTERVAL = 15L * 1000L;

    private AlertMemoryMonitorImpl alertMemoryMonitor;

    public AlertMemoryMonitorActivator() {
        super(
                sids(
                        ServerServicesSids.ADVISORY_FORWARDER_SID
                ), sids(
                ServerServicesSids.ALERT_MEMORY_MONITOR_SID
        )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        AdvisoryForwarder advisoryForwarder = get(ServerServicesSids.ADVISORY_FORWARDER_SID);

        alertMemoryMonitor = new AlertMemoryMonitorImpl(advisoryForwarder, MONITOR_INTERVAL, "Server");
        alertMemoryMonitor.start();

        // The service id is published only after start() returns, so a failed start leaves nothing
        // registered.
        register(alertMemoryMonitor, ServerServicesSids.ALERT_MEMORY_MONITOR_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The field is set only by doStart, so stopping without a prior start throws
        // NullPointerException here.
        alertMemoryMonitor.shutDownAndWait();
        alertMemoryMonitor = null;
    }

}
