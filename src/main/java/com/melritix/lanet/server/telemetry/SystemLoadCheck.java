package com.melritix.lanet.server.telemetry;

import com.melritix.commons.util.SystemUtils;

/**
 * Perform load checks to determine if telemetry jobs should be executed.
 */
public class SystemLoadCheck {

    /**
     * Determines if system usage is over 80% capacity.
     * @return true if estimated CPU or RAM usage is over 80%, false otherwise.
     */
    boolean isBusy() {
        // Usage is measured against committed heap, not maximum heap. For example, 850 MB used of
        // 1000 MB committed gives 85%, which counts as busy.
        double memoryUsagePercent = ((double) SystemUtils.getUsedMemoryBytes() / SystemUtils.getCommittedHeapSize()) * 100.0;
        return SystemUtils.getOsCpuLoadPercent() > 80 ||
            SystemUtils.getProcessCpuLoadPercent() > 80 ||
            memoryUsagePercent > 80;
    }
}
