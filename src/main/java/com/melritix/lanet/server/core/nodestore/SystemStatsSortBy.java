/*
 * Lists the system statistics that sorting can use. Each constant carries a camel-case key, which
 * getDisplayName returns through Labeled, and a human-readable label, which getDescription
 * returns.
 */
package com.melritix.lanet.server.core.nodestore;

import com.melritix.commons.util.Labeled;

/**
 * An enum of the various sort options available for system stats sort
 *
 */
public enum SystemStatsSortBy implements Labeled {
    OS_CPU_USAGE_PCT("osCpuUsagePct", "OS CPU Utilization %"),
    JVM_CPU_USAGE_PCT("jvmCpuUsagePct", "JVM CPU Utilization %"),
    JVM_COMMITTED_RAM("jvmCommittedRam","JVM Committed RAM"),
    JVM_USED_RAM("jvmUsedRam","JVM Used RAM"),
    JVM_RAM_USAGE_PCT("jvmRamUsagePct", "JVM RAM Utilization %"),
    OS_FREE_RAM("osFreeRam", "OS Free RAM"),
    OS_FREE_RAM_PCT("osFreeRamPct", "OS Free RAM %"),
    OS_USED_RAM("osUsedRam", "OS Used RAM"),
    OS_RAM_USAGE_PCT("osRamUsagePct", "OS RAM Utilization %"),
    FREE_DISK_SPACE("freeDiskSpace", "Free Disk Space"),
    NUMBER_OF_DEVICES("numberOfDevices", "Total Number of Devices"),
    NUMBER_OF_ACTIVE_DEVICES("numberOfActiveDevices", "Number of Active Devices"),
    NUMBER_OF_DOWN_DEVICES("numberOfDownDevices", "Number of Down Devices"),
    NUMBER_OF_CONFIGURABLE_DEVICES("numberOfConfigurableDevices", "Number of Configurable Devices"),
    NUMBER_OF_NON_CONFIGURABLE_DEVICES("numberOfNonConfigurableDevices", "Number of Non-Configurable Devices"),
    SERVER_TO_NODE_RTT("serverToNodeRTT", "Server to Node RTT"),
    NODE_TO_SERVER_RTT("nodeToServerRTT", "Node to Server RTT"),
    LAST_FLOW_RATE("lastFlowRate", "Last flow rate"),
    SERVER_TO_NODE_SENT_BYTES("serverToNodeSentBytes","server to node sent bytes"),
    SERVER_TO_NODE_ENQUEUED_MESSAGE("serverToNodeEnqueuedMessage", "server to node enqueued message"),
    NODE_TO_SERVER_ENQUEUED_MESSAGE("nodeToServerEnqueuedMessage", "node to server enqueued message"),
    LAST_PACKET_DROP_RATE("lastPacketDropRate", "Last packet drop rate"),
    LAST_APPLICATION_PACKET_RECEIVE_RATE("lastApplicationPacketReceiveRate", "Last application packet receive rate");

    /**
     * Holds the camel-case key, not the readable text. For example, OS_CPU_USAGE_PCT stores
     * "osCpuUsagePct" here and "OS CPU Utilization %" in description.
     */
    private final String displayName;
    private final String description;

    SystemStatsSortBy(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * A caller going through Labeled gets the key string, such as osCpuUsagePct; the readable text
     * is only reachable through getDescription.
     */
    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    public String getDescription() {
        return this.description;
    }
}
