/*
 * Creates the routing neighbor service from the config manager, the config model cache, the
 * hierarchy model, the flow store notifier and the FlowStore under SNMP_STORE_SID, then registers
 * it. An InvocationActor wraps the service, and its reference is given to an
 * AggRxRoutingNeighborServiceActor started under NODE_ROUTING_NEIGHBOR_SERVICE_AID, so actor
 * messages reach the Java object through the invoker. doStop closes the service and clears the
 * field, so a later doStart builds a new instance.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;
import com.melritix.lanet.server.core.tech.routing.RoutingNeighborServiceImpl;
import com.melritix.lanet.server.core.tech.routing.actor.AggRxRoutingNeighborServiceActor;

public final class NodeRoutingNeighborServiceActivator extends AutoBundleActivator {
    /**
     * Assigned in doStart and read in doStop. doStop calls close with no null check, so it depends
     * on doStart having assigned this field.
     */
    private RoutingNeighborServiceImpl routingNeighborService;

    public NodeRoutingNeighborServiceActivator() {
        // The six required ids match the six get calls in doStart one to one. The single provided
        // id is the one passed to register.
        super(sids(NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.CONFIG_MODEL_CACHE_SID,
                NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                NodeServicesSids.FLOW_STORE_NOTIFIER_SID,
                NodeServicesSids.SNMP_STORE_SID,
                NodeServicesSids.NODE_ACTOR_SYSTEM_SID),
                sids(NodeServicesSids.ROUTING_NEIGHBOR_SERVICE_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        SdfConfigManager configManager = (SdfConfigManager) get(NodeServicesSids.CONFIG_MANAGER_SID);
        ConfigModelCache configModelCache = get(NodeServicesSids.CONFIG_MODEL_CACHE_SID);
        HierarchyMonitorModel hierarchyModel = (HierarchyMonitorModel) get(NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        // This is the object registered under FLOW_STORE_NOTIFIER_SID. It is handed to the service
        // constructor in fourth position.
        FlowStoreNotifier notificationManager = get(NodeServicesSids.FLOW_STORE_NOTIFIER_SID);
        FlowStore snmpStore = get(NodeServicesSids.SNMP_STORE_SID);
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);

        routingNeighborService = new RoutingNeighborServiceImpl(configManager, configModelCache, hierarchyModel, notificationManager, snmpStore);
        register(routingNeighborService, NodeServicesSids.ROUTING_NEIGHBOR_SERVICE_SID);
        // The invoker must exist before the routing neighbor actor is created, because its props
        // take the invoker's reference.
        ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(routingNeighborService), "InvocationActor.RoutingNeighborServiceImpl");
        nodeActorSystem.startService(NodeActorIds.NODE_ROUTING_NEIGHBOR_SERVICE_AID, AggRxRoutingNeighborServiceActor.props(invoker));
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        routingNeighborService.close();
        // Clearing the field drops this activator's hold on the closed instance.
        routingNeighborService = null;
    }
}
