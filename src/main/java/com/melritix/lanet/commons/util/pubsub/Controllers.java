package com.melritix.lanet.commons.util.pubsub;

/**
 * The keys under which the desktop client registers its controllers.
 */
public enum Controllers {
    ANIMATION,
    NETFLOW_MEDIATOR,
    NETFLOW_SYSTEM,
    NETFLOW_HISTORICAL,
    NETFLOW_SYSTEM_TOPOLOGY,
    COMMON_SYSTEM_TOPOLOGY,
    QOS_SYSTEM_TOPOLOGY,
    LAN_SYSTEM_TOPOLOGY,
    IPSLA_TOPOLOGY,
    ROUTING_PROTOCOL_TOPOLOGY,
    ROUTING_NEXT_HOP_TOPOLOGY
}
