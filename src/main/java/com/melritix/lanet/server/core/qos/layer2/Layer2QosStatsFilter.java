/*
 * Immutable, serializable set of four switches carried inside a Layer2QosStatsRequest to narrow
 * the query. Layer2QosStatsJob reads isInterfacesWithQueueDrops to delete rows with zero dropped
 * packets, and isPriorityQueueStats to keep only rows whose cosMap has the checked bit. The whole
 * filter is also handed to the persistence query.
 */
package com.melritix.lanet.server.core.qos.layer2;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class Layer2QosStatsFilter implements Serializable {

    private final boolean inboundQueues;
    private final boolean outboundQueues;
    private final boolean priorityQueueStats;
    private final boolean interfacesWithQueueDrops;

    public Layer2QosStatsFilter(boolean inboundQueues, boolean outboundQueues, boolean priorityQueueStats, boolean interfacesWithQueueDrops) {
        this.inboundQueues = inboundQueues;
        this.outboundQueues = outboundQueues;
        this.priorityQueueStats = priorityQueueStats;
        this.interfacesWithQueueDrops = interfacesWithQueueDrops;
    }

    public boolean isInboundQueues() {
        return inboundQueues;
    }

    public boolean isOutboundQueues() {
        return outboundQueues;
    }

    public boolean isPriorityQueueStats() {
        return priorityQueueStats;
    }

    public boolean isInterfacesWithQueueDrops() {
        return interfacesWithQueueDrops;
    }
}
