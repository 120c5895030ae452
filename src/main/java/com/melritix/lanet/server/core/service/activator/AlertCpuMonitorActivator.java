/*
 * Runs the server's CPU alert monitor. On start it builds the monitor around the advisory
 * forwarder with a fixed interval and the label "Server", starts it, and registers it. On stop it
 * calls shutDownAndWait and then drops the reference.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.monitor.alertcpu.AlertCpuMonitorImpl;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class AlertCpuMonitorActivator extends AutoBundleActivator {

    /**
     * Passed as the monitor interval: 15L * 1000L = 15000, which is 15 seconds if the monitor
     * reads milliseconds.
     */
    private static final long MONITOR_INTERVAL = 15L * 1000L;

    private AlertCpuMonitorImpl alertCpuMonitor;

    public AlertCpuMonitorActivator() {
        super(
                sids(
                        ServerServicesSids.ADVISORY_FORWARDER_SID
                ), sids(
                ServerServicesSids.ALERT_CPU_MONITOR_SID
        )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        AdvisoryForwarder advisoryForwarder = get(ServerServicesSids.ADVISORY_FORWARDER_SID);

        alertCpuMonitor = new AlertCpuMonitorImpl(advisoryForwarder, MONITOR_INTERVAL, "Server");
        alertCpuMonitor.start();

        // The monitor is started before registration, so anyone who obtains it from the registry
        // gets one that has already been started.
        register(alertCpuMonitor, ServerServicesSids.ALERT_CPU_MONITOR_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // This requires a prior successful doStart; otherwise the field is null and this call
        // throws NullPointerException.
        alertCpuMonitor.shutDownAndWait();
        alertCpuMonitor = null;
    }
}
