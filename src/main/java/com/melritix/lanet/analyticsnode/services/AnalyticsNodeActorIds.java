package com.melritix.lanet.analyticsnode.services;

import com.melritix.lanet.server.akka.ActorId;

/**
 * Holds constant ActorId values, each wrapping a fixed string, that name analytics node services.
 * The private constructor keeps the class from being instantiated. AnalyticsNodeActorSystem starts
 * the registry reference and remote services actors under the first two constants.
 */
public final class AnalyticsNodeActorIds {
    private AnalyticsNodeActorIds() {
    }

    public static final ActorId ANALYTICS_NODE_NODE_REGISTRY_REFERENCE_AID =
            new ActorId("AnalyticsNodeNodeRegistryReference");
    public static final ActorId ANALYTICS_NODE_NODE_REMOTE_SERVICES_AID =
            new ActorId("AnalyticsNodeNodeRemoteServices");
    public static final ActorId ANALYTICS_NODE_NODE_CONFIG_MANAGER_AID =
            new ActorId("AnalyticsNodeNodeConfigManager");
    public static final ActorId ANALYTICS_NODE_CUSTOM_APPLICATION_MANAGER_AID =
            new ActorId("AnalyticsNodeCustomApplicationManager");
    public static final ActorId ANALYTICS_NODE_HIERARCHY_MONITOR_MODEL_AID =
            new ActorId("AnalyticsNodeHierarchyMonitorModel");
    public static final ActorId ANALYTICS_NODE_USER_DEFINED_ENTITY_PROPERTIES_AID =
            new ActorId("AnalyticsNodeUserDefinedEntityProperties");
    public static final ActorId ANALYTICS_NODE_SITES_MANAGER_AID =
            new ActorId("AnalyticsNodeSitesManager");
    public static final ActorId ANALYTICS_NODE_REMOTE_NODE_INFO_SERVICE_AID =
            new ActorId("AnalyticsNodeRemoteNodeInfoService");
    /**
     * Like the others, this is one shared static instance, so every user refers to the same id
     * object.
     */
    public static final ActorId ANALYTICS_NODE_VIPTELA_DPI_MANAGER_AID =
            new ActorId("AnalyticsNodeViptelaDpiManager");
}
