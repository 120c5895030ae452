/*
 * Immutable set of limits: CPU and RAM percentages for the OS and the JVM, a free disk space
 * floor, server-to-node and node-to-server Rtt limits in milliseconds, and a count of down
 * devices. Instances come from built-in defaults, from JSON through the annotated constructor, or
 * from a copy of another instance. No constructor checks ranges, so callers decide validity
 * through isValidThresholds.
 */
package com.melritix.lanet.server.core.node;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class NodePerformanceThresholds {
    private final double osCpuPctExceedsThreshold;
    private final double jvmCpuPctExceedsThreshold;
    private final double jvmRamUsagePctExceedsThreshold;
    private final double osRamUsagePctExceedsThreshold;
    private final long freeDiskSpaceDropsBelowThreshold;
    private final int serverToNodeRttExceedsMsThreshold;
    private final int nodeToServerRttExceedsMsThreshold;
    private final int numberOfDownDevicesExceedsThreshold;

    /**
     * Defaults are 95 for both CPU limits, 90 for both RAM limits, 1000 ms for both Rtt limits and
     * 0 down devices.
     */
    public NodePerformanceThresholds(){
        this.osCpuPctExceedsThreshold = 95;
        this.jvmCpuPctExceedsThreshold = 95;
        this.jvmRamUsagePctExceedsThreshold = 90;
        this.osRamUsagePctExceedsThreshold = 90;
        // Computed as a double and cast: 10 * 1073741824.0 = 10737418240.
        this.freeDiskSpaceDropsBelowThreshold = (long)(10 * Math.pow(1024, 3));
        this.serverToNodeRttExceedsMsThreshold = 1000;
        this.nodeToServerRttExceedsMsThreshold = 1000;
        this.numberOfDownDevicesExceedsThreshold = 0;
    }

    /**
     * Jackson creator: each JsonProperty name maps to the field of the same name, and values are
     * stored without any range check.
     */
    public NodePerformanceThresholds(@JsonProperty("osCpuPctExceedsThreshold") double osCpuPctExceedsThreshold,
                                     @JsonProperty("jvmCpuPctExceedsThreshold") double jvmCpuPctExceedsThreshold,
                                     @JsonProperty("jvmRamUsagePctExceedsThreshold") double jvmRamUsagePctExceedsThreshold,
                                     @JsonProperty("osRamUsagePctExceedsThreshold") double osRamUsagePctExceedsThreshold,
                                     @JsonProperty("freeDiskSpaceDropsBelowThreshold") long freeDiskSpaceDropsBelowThreshold,
                                     @JsonProperty("serverToNodeRttExceedsMsThreshold") int serverToNodeRttExceedsMsThreshold,
                                     @JsonProperty("nodeToServerRttExceedsMsThreshold") int nodeToServerRttExceedsMsThreshold,
                                     @JsonProperty("numberOfDownDevicesExceedsThreshold") int numberOfDownDevicesExceedsThreshold){
        this.osCpuPctExceedsThreshold = osCpuPctExceedsThreshold;
        this.jvmCpuPctExceedsThreshold = jvmCpuPctExceedsThreshold;
        this.jvmRamUsagePctExceedsThreshold = jvmRamUsagePctExceedsThreshold;
        this.osRamUsagePctExceedsThreshold = osRamUsagePctExceedsThreshold;
        this.freeDiskSpaceDropsBelowThreshold = freeDiskSpaceDropsBelowThreshold;
        this.serverToNodeRttExceedsMsThreshold = serverToNodeRttExceedsMsThreshold;
        this.nodeToServerRttExceedsMsThreshold = nodeToServerRttExceedsMsThreshold;
        this.numberOfDownDevicesExceedsThreshold = numberOfDownDevicesExceedsThreshold;
    }

    /**
     * Checks the source with ValidationUtils.checkNull, then copies each value through its getter
     * as is, out-of-range values included.
     */
    public NodePerformanceThresholds(NodePerformanceThresholds nodePerformanceThresholds){
        ValidationUtils.checkNull(nodePerformanceThresholds);

        this.osCpuPctExceedsThreshold = nodePerformanceThresholds.getOsCpuPctExceedsThreshold();
        this.jvmCpuPctExceedsThreshold = nodePerformanceThresholds.getJvmCpuPctExceedsThreshold();
        this.jvmRamUsagePctExceedsThreshold = nodePerformanceThresholds.getJvmRamUsagePctExceedsThreshold();
        this.osRamUsagePctExceedsThreshold = nodePerformanceThresholds.getOsRamUsagePctExceedsThreshold();
        this.freeDiskSpaceDropsBelowThreshold = nodePerformanceThresholds.getFreeDiskSpaceDropsBelowThreshold();
        this.serverToNodeRttExceedsMsThreshold = nodePerformanceThresholds.getServerToNodeRttExceedsMsThreshold();
        this.nodeToServerRttExceedsMsThreshold = nodePerformanceThresholds.getNodeToServerRttExceedsMsThreshold();
        this.numberOfDownDevicesExceedsThreshold = nodePerformanceThresholds.getNumberOfDownDevicesExceedsThreshold();
    }

    public double getOsCpuPctExceedsThreshold() { return osCpuPctExceedsThreshold; }
    public double getJvmCpuPctExceedsThreshold() { return jvmCpuPctExceedsThreshold; }
    public double getJvmRamUsagePctExceedsThreshold() { return jvmRamUsagePctExceedsThreshold; }
    public double getOsRamUsagePctExceedsThreshold() { return osRamUsagePctExceedsThreshold; }
    public long getFreeDiskSpaceDropsBelowThreshold() { return freeDiskSpaceDropsBelowThreshold; }
    public int getServerToNodeRttExceedsMsThreshold() { return serverToNodeRttExceedsMsThreshold; }
    public int getNodeToServerRttExceedsMsThreshold() { return nodeToServerRttExceedsMsThreshold; }
    public int getNumberOfDownDevicesExceedsThreshold() { return numberOfDownDevicesExceedsThreshold; }

    /**
     * JsonIgnore keeps this computed flag out of serialized JSON. Percentages must lie in 0 to 100
     * inclusive, so 100 passes and 100.5 fails, while the disk, Rtt and device limits only need to
     * be non-negative. A NaN percentage fails because every comparison with NaN is false.
     */
    @JsonIgnore
    public boolean isValidThresholds() {
        return osCpuPctExceedsThreshold >= 0 && osCpuPctExceedsThreshold <= 100
            && jvmCpuPctExceedsThreshold >= 0 && jvmCpuPctExceedsThreshold <= 100
            && jvmRamUsagePctExceedsThreshold >= 0 && jvmRamUsagePctExceedsThreshold <= 100
            && osRamUsagePctExceedsThreshold >= 0 && osRamUsagePctExceedsThreshold <= 100
            && freeDiskSpaceDropsBelowThreshold >= 0
            && serverToNodeRttExceedsMsThreshold >= 0
            && nodeToServerRttExceedsMsThreshold >= 0
            && numberOfDownDevicesExceedsThreshold >= 0;
    }
}
