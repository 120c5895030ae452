/*
 * Feeds CPU utilization stats from the alert CPU monitor to alert listeners as NODE_CPU_STATUS
 * events. The constructor registers a listener with the monitor, which routes each update through
 * handleNodeCpuUtilizationChanged to the base notifier, and shutdown removes that listener.
 */
package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.monitor.NodeCpuUtilizationListener;
import com.melritix.lanet.server.monitor.NodeUtilizationStats;
import com.melritix.lanet.server.monitor.alertcpu.AlertCpuMonitor;

/**
 * Wraps the {@link AlertCpuMonitor}'s updates in an {@link AlertSource}
 * to be used within the alerts subsystem
 */
public class NodeCpuAlertSource extends BasicAbstractAlertSource<NodeUtilizationStats> {

    private static final AlertSourceType TYPE = AlertSourceType.NODE_CPU_STATUS;

    private final AlertCpuMonitor alertCpuMonitor;
    /**
     * Stored so that shutdown hands the monitor the same object it received at registration; a new
     * this::handleNodeCpuUtilizationChanged would be a different object.
     */
    private final NodeCpuUtilizationListener cpuUtilizationListener;

    public NodeCpuAlertSource(AlertCpuMonitor alertCpuMonitor) {
        super(TYPE);

        ValidationUtils.checkNull(alertCpuMonitor);
        this.alertCpuMonitor = alertCpuMonitor;
        this.cpuUtilizationListener = this::handleNodeCpuUtilizationChanged;

        this.alertCpuMonitor.addNodeCpuUtilizationListener(this.cpuUtilizationListener);
    }

    @Override
    public void shutdown() {
        this.alertCpuMonitor.removeNodeCpuUtilizationListener(this.cpuUtilizationListener);
    }

    private void handleNodeCpuUtilizationChanged(NodeUtilizationStats value) {
        notifyListeners(value);
    }
}
