/*
 * Feeds memory utilization stats from the alert memory monitor to alert listeners as
 * NODE_MEMORY_STATUS events, using the same stats type as the CPU source. Construction registers a
 * listener with the monitor, each update goes through handleNodeCpuUtilizationChanged into the
 * base notifier, and shutdown removes that listener.
 */
package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.monitor.NodeMemoryUtilizationListener;
import com.melritix.lanet.server.monitor.NodeUtilizationStats;
import com.melritix.lanet.server.monitor.alertmemory.AlertMemoryMonitor;

/**
 * Wraps the {@link AlertMemoryMonitor}'s updates in an {@link AlertSource}
 * to be used within the alerts subsystem
 */
public class NodeMemoryAlertSource extends BasicAbstractAlertSource<NodeUtilizationStats> {

    private static final AlertSourceType TYPE = AlertSourceType.NODE_MEMORY_STATUS;

    private final AlertMemoryMonitor alertMemoryMonitor;
    /**
     * Kept as a field so that removal in shutdown gets the exact object registered in the
     * constructor.
     */
    private final NodeMemoryUtilizationListener nodeMemoryUtilizationListener;

    public NodeMemoryAlertSource(AlertMemoryMonitor alertMemoryMonitor) {
        super(TYPE);

        ValidationUtils.checkNull(alertMemoryMonitor);
        this.alertMemoryMonitor = alertMemoryMonitor;
        this.nodeMemoryUtilizationListener = this::handleNodeCpuUtilizationChanged;

        this.alertMemoryMonitor.addNodeMemoryUtilizationListener(this.nodeMemoryUtilizationListener);
    }

    @Override
    public void shutdown() {
        this.alertMemoryMonitor.removeNodeMemoryUtilizationListener(this.nodeMemoryUtilizationListener);
    }

    private void handleNodeCpuUtilizationChanged(NodeUtilizationStats value) {
        notifyListeners(value);
    }
}
