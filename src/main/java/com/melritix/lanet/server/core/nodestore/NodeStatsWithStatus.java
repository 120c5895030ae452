/*
 * Holds one immutable snapshot of a node's CPU, memory, disk, device, RTT and traffic statistics,
 * with a NodePerformanceStatus next to most measurements. Values are set only in the constructor.
 * It copies each argument, puts NodePerformanceStatus.UNKNOWN in place of any null status, and
 * turns both epoch timestamps into display strings through ResponseUtils. The getters return the
 * stored values unchanged. The raw long timestamps are kept out of Jackson output, so serialized
 * JSON carries only the formatted strings. No status is worked out here: every one, including the
 * overall status, comes from the caller.
 */
package com.melritix.lanet.server.core.nodestore;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melritix.lanet.server.core.node.NodePerformanceStatus;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import net.jcip.annotations.Immutable;

/**
 * The jcip annotation only documents the contract. What holds it up is that every field is final,
 * is assigned once in the constructor, and has no setter.
 */
@Immutable
public class NodeStatsWithStatus {
    private final double osCpuUsage;
    /**
     * After construction, each field of type NodePerformanceStatus is non-null, because the
     * constructor swaps a null argument for UNKNOWN.
     */
    private final NodePerformanceStatus osCpuUsagePerformanceStatus;
    private final double jvmCpuUsage;
    private final NodePerformanceStatus jvmCpuUsagePerformanceStatus;
    private final long jvmCommittedRam; 
    private final long jvmUsedRam; 
    /**
     * The percentages are stored exactly as passed in. Nothing here checks them against
     * jvmUsedRam, jvmCommittedRam, osFreeRam or osUsedRam, and toString leaves all three of them
     * out.
     */
    private final double jvmRamUsagePct;
    private final NodePerformanceStatus jvmUsedRamPerformanceStatus;
    private final long osFreeRam; 
    private final double osFreeRamPct;
    private final long osUsedRam;
    private final double osRamUsagePct;
    private final NodePerformanceStatus osUsedRamPerformanceStatus;
    private final long diskUsableSpace; 
    private final NodePerformanceStatus diskUsableSpacePerformanceStatus;
    @JsonIgnore
    private final long serverTimeStamp;
    /**
     * Computed once from serverTimeStamp at construction, so the two always describe the same
     * instant.
     */
    private final String serverTimestamp;
    @JsonIgnore
    private final long nodeTimeStamp;
    private final String nodeTimestamp;
    private final int totalDevices;
    private final int activeDevices;
    private final int loadingDevices;
    private final int downDevices;
    /**
     * Status for the down-device count; it comes from the caller and is not derived from
     * downDevices or totalDevices here.
     */
    private final NodePerformanceStatus downDevicesExceedStatus;
    private final int nonConfigurableDevices;
    private final int configurableDevices;
    private final NodePerformanceStatus overallNodePerformanceStatus;
    /**
     * The RTT, flow, byte, queue and packet-rate fields are boxed so that a missing measurement
     * can stay null. Unlike the status fields they get no default, so their getters may return
     * null and toString prints "null" for them.
     */
    private final Long serverToNodeRTT;
    private final NodePerformanceStatus serverToNodeRTTPerformanceStatus;
    private final Long nodeToServerRTT;
    private final NodePerformanceStatus nodeToServerRTTPerformanceStatus;
    private final Double lastFlowRate;
    private final Long serverToNodeSentBytes;
    private final Integer serverToNodeEnqueuedMessage;
    private final Integer nodeToServerEnqueuedMessage;
    private final Double lastPacketDropRate;
    private final Double lastApplicationPacketReceiveRate;
    /**
     * This field is a primitive double, unlike the boxed rates above it, so callers must always
     * supply a number and it cannot be null.
     */
    private final double lastAlertFlowDropRate;

    /**
     * The arguments are positional, and their order differs from the field order. The device
     * counts arrive as nonConfigurable, configurable, then down. The RTT pairs arrive
     * server-to-node before node-to-server. Swapping two neighbouring ints or Longs at a call site
     * still compiles but stores wrong values, so match call sites against this signature, not
     * against the field list.
     */
    public NodeStatsWithStatus(double osCpuUsage, NodePerformanceStatus osCpuUsagePerformanceStatus, double jvmCpuUsage,
            NodePerformanceStatus jvmCpuUsagePerformanceStatus, long jvmCommittedRam, long jvmUsedRam, double jvmRamUsagePct,
            NodePerformanceStatus jvmUsedRamPerformanceStatus, long osFreeRam, double osFreeRamPct, long osUsedRam, double osRamUsagePct,
            NodePerformanceStatus osUsedRamPerformanceStatus, long diskUsableSpace,
            NodePerformanceStatus diskUsableSpacePerformanceStatus, long serverTimeStamp, long nodeTimeStamp, int totalDevices,
            int activeDevices, int loadingDevices, int nonConfigurableDevices, int configurableDevices, int downDevices,
            NodePerformanceStatus downDevicesExceedStatus, Long serverToNodeRTT, NodePerformanceStatus serverToNodeRTTPerformanceStatus,
            Long nodeToServerRTT, NodePerformanceStatus nodeToServerRTTPerformanceStatus,
            NodePerformanceStatus overallNodePerformanceStatus, Double lastFlowRate, Long serverToNodeSentBytes,
            Integer serverToNodeEnqueuedMessage, Integer nodeToServerEnqueuedMessage, 
            Double lastPacketDropRate, Double lastApplicationPacketReceiveRate, double lastAlertFlowDropRate) {
        this.osCpuUsage = osCpuUsage;
        // Defaulting a null status to UNKNOWN here means getters and serialized output never carry
        // a null status. Each status assignment below repeats this pattern.
        this.osCpuUsagePerformanceStatus = osCpuUsagePerformanceStatus == null ? NodePerformanceStatus.UNKNOWN : osCpuUsagePerformanceStatus;
        this.jvmCpuUsage = jvmCpuUsage;
        this.jvmCpuUsagePerformanceStatus = jvmCpuUsagePerformanceStatus == null ? NodePerformanceStatus.UNKNOWN : jvmCpuUsagePerformanceStatus;
        this.jvmCommittedRam = jvmCommittedRam;
        this.jvmUsedRam = jvmUsedRam;
        this.jvmRamUsagePct = jvmRamUsagePct;
        this.jvmUsedRamPerformanceStatus = jvmUsedRamPerformanceStatus == null ? NodePerformanceStatus.UNKNOWN : jvmUsedRamPerformanceStatus;
        this.osFreeRam = osFreeRam;
        this.osFreeRamPct = osFreeRamPct;
        this.osUsedRam = osUsedRam;
        this.osRamUsagePct = osRamUsagePct;
        this.osUsedRamPerformanceStatus = osUsedRamPerformanceStatus == null ? NodePerformanceStatus.UNKNOWN : osUsedRamPerformanceStatus;
        this.diskUsableSpace = diskUsableSpace;
        this.diskUsableSpacePerformanceStatus = diskUsableSpacePerformanceStatus == null ? NodePerformanceStatus.UNKNOWN : diskUsableSpacePerformanceStatus;
        this.serverTimeStamp = serverTimeStamp;
        // Formatting happens once, at construction. Later reads of the string cost nothing and
        // cannot drift from the stored long.
        this.serverTimestamp = ResponseUtils.convertToStandardTime(serverTimeStamp); 
        this.nodeTimeStamp = nodeTimeStamp;
        this.nodeTimestamp = ResponseUtils.convertToStandardTime(nodeTimeStamp); 
        this.totalDevices = totalDevices;
        this.activeDevices = activeDevices;
        this.loadingDevices = loadingDevices;
        this.nonConfigurableDevices = nonConfigurableDevices;
        this.configurableDevices = configurableDevices;
        this.downDevices = downDevices;
        this.downDevicesExceedStatus = downDevicesExceedStatus == null ? NodePerformanceStatus.UNKNOWN : downDevicesExceedStatus;
        this.nodeToServerRTT = nodeToServerRTT;
        // The node-to-server pair is assigned before the server-to-node pair, the reverse of the
        // parameter order. This is harmless, because each field reads only its own argument.
        this.nodeToServerRTTPerformanceStatus = nodeToServerRTTPerformanceStatus == null ? NodePerformanceStatus.UNKNOWN : nodeToServerRTTPerformanceStatus;
        this.serverToNodeRTT = serverToNodeRTT;
        this.serverToNodeRTTPerformanceStatus = serverToNodeRTTPerformanceStatus == null ? NodePerformanceStatus.UNKNOWN : serverToNodeRTTPerformanceStatus;
        // The overall status is taken as supplied, not combined from the other statuses. An object
        // whose individual statuses are all known can still report UNKNOWN overall if the caller
        // passed null.
        this.overallNodePerformanceStatus = overallNodePerformanceStatus == null ? NodePerformanceStatus.UNKNOWN : overallNodePerformanceStatus;
        this.lastFlowRate = lastFlowRate;
        this.serverToNodeSentBytes = serverToNodeSentBytes;
        this.serverToNodeEnqueuedMessage = serverToNodeEnqueuedMessage;
        this.nodeToServerEnqueuedMessage = nodeToServerEnqueuedMessage;
        this.lastPacketDropRate = lastPacketDropRate;
        this.lastApplicationPacketReceiveRate = lastApplicationPacketReceiveRate;
        this.lastAlertFlowDropRate = lastAlertFlowDropRate;
    }

    public double getOsCpuUsage() {
        return osCpuUsage;
    }

    public double getJvmCpuUsage() {
        return jvmCpuUsage;
    }

    public long getJvmCommittedRam() {
        return jvmCommittedRam;
    }

    public long getJvmUsedRam() {
        return jvmUsedRam;
    }

    public long getOsFreeRam() {
        return osFreeRam;
    }

    public long getOsUsedRam() {
        return osUsedRam;
    }

    public long getDiskUsableSpace() {
        return diskUsableSpace;
    }

    public String getServerTimestamp() {
        return serverTimestamp;
    }

    public long getServerTimeStamp() {
        return serverTimeStamp;
    }

    public long getNodeTimeStamp() {
        return nodeTimeStamp;
    }

    public String getNodeTimestamp() {
        return nodeTimestamp;
    }

    public int getTotalDevices() {
        return totalDevices;
    }

    public int getActiveDevices() {
        return activeDevices;
    }

    public int getLoadingDevices() {
        return loadingDevices;
    }

    public int getNonConfigurableDevices() {
        return nonConfigurableDevices;
    }

    public int getConfigurableDevices() {
        return configurableDevices;
    }

    public NodePerformanceStatus getOsCpuUsagePerformanceStatus() {
        return osCpuUsagePerformanceStatus;
    }

    public NodePerformanceStatus getJvmCpuUsagePerformanceStatus() {
        return jvmCpuUsagePerformanceStatus;
    }

    public NodePerformanceStatus getJvmUsedRamPerformanceStatus() {
        return jvmUsedRamPerformanceStatus;
    }

    public NodePerformanceStatus getOsUsedRamPerformanceStatus() {
        return osUsedRamPerformanceStatus;
    }

    public NodePerformanceStatus getDiskUsableSpacePerformanceStatus() {
        return diskUsableSpacePerformanceStatus;
    }

    public int getDownDevices() {
        return downDevices;
    }

    public NodePerformanceStatus getDownDevicesExceedStatus() {
        return downDevicesExceedStatus;
    }

    public NodePerformanceStatus getOverallNodePerformanceStatus() {
        return overallNodePerformanceStatus;
    }

    public double getJvmRamUsagePct() {
        return jvmRamUsagePct;
    }

    public double getOsFreeRamPct() {
        return osFreeRamPct;
    }

    public double getOsRamUsagePct() {
        return osRamUsagePct;
    }

    public Long getServerToNodeRTT() {
        return serverToNodeRTT;
    }

    public Long getNodeToServerRTT() {
        return nodeToServerRTT;
    }

    public NodePerformanceStatus getServerToNodeRTTPerformanceStatus() {
        return serverToNodeRTTPerformanceStatus;
    }

    public NodePerformanceStatus getNodeToServerRTTPerformanceStatus() {
        return nodeToServerRTTPerformanceStatus;
    }

    public Double getLastFlowRate() {
        return lastFlowRate;
    }

    public Double getLastPacketDropRate() {
        return lastPacketDropRate;
    }

    public Double getLastApplicationPacketReceiveRate() {
        return lastApplicationPacketReceiveRate;
    }

    public Long getServerToNodeSentBytes() {
        return serverToNodeSentBytes;
    }

    public Integer getServerToNodeEnqueuedMessage() {
        return serverToNodeEnqueuedMessage;
    }

    public Integer getNodeToServerEnqueuedMessage() {
        return nodeToServerEnqueuedMessage;
    }

    public double getLastAlertFlowDropRate() {
        return lastAlertFlowDropRate;
    }

    @Override
    public String toString() {
        // The output prints the raw long timestamps rather than the formatted strings. It leaves
        // out the three percentage fields. It labels lastAlertFlowDropRate with the text shown at
        // the end.
        return "OS CPU Usage : " + osCpuUsage + ", OS CPU Usage Performance Status: " + osCpuUsagePerformanceStatus + ", JVM CPU Usage : "
                + jvmCpuUsage + ", JVM CPU Usage exceeds Performance status: " + jvmCpuUsagePerformanceStatus + ", JVM Committed RAM : "
                + jvmCommittedRam + ", JVM Used RAM : " + jvmUsedRam + ", JVM Used RAM Performance Status: " + jvmUsedRamPerformanceStatus
                + ", OS Free RAM : " + osFreeRam + ", OS Used RAM : " + osUsedRam + ", OS Used RAM Performance Status: "
                + osUsedRamPerformanceStatus + ", Disk Usable Space : " + diskUsableSpace + ", Disk Usable Space Performance Status: "
                + diskUsableSpacePerformanceStatus + ", Server Time Stamp : " + serverTimeStamp
                + ", Node Time Stamp : " + nodeTimeStamp + ", Total Devices: " + totalDevices + ", Active Devices : " + activeDevices
                + ", Loading Devices: " + loadingDevices + ", Down Devices : " + downDevices + ", Down Devices Exceeds status : "
                + downDevicesExceedStatus + ", Configurable Devices : " + configurableDevices + ", Non Configurable Devices : "
                + nonConfigurableDevices + ", Server to Node RTT : " + serverToNodeRTT + ", Node to Server RTT : "
                + nodeToServerRTT + ", Server to Node RTT Performance Status : " + serverToNodeRTTPerformanceStatus
                + ", Node to Server RTT Performance Status : " + nodeToServerRTTPerformanceStatus + ", Overall Node Performance status : "
                + overallNodePerformanceStatus + ", Last Flow Rate: " + lastFlowRate + ", Server to Node sent bytes : " + serverToNodeSentBytes
                + ", Server to Node Enqueued Message : " + serverToNodeEnqueuedMessage + ", Node to Server Enqueued Message : "
                + nodeToServerEnqueuedMessage + ", Last Packet Drop Rate: " + lastPacketDropRate
                + ", Last Application Packet Receive Rate: " + lastApplicationPacketReceiveRate
                + ".Last Flow Alert Drop Count: " + lastAlertFlowDropRate;
    }
}
