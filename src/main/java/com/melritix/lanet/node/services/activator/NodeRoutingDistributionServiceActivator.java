/*
 * Builds the routing distribution service from the configuration manager, the hierarchy model and
 * the FlowStore held under SNMP_STORE_SID, registers it, and exposes it through the node actor
 * system. doStart wraps the service in an InvocationActor and passes that actor's reference to an
 * AggRxNodeBasicDistributionServiceActor, which is started as the node service under
 * NODE_ROUTING_DISTRIBUTION_SERVICE_AID. The field keeps the instance after doStart, and doStop
 * leaves it untouched.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.distribution.AggRxNodeBasicDistributionServiceActor;
import com.melritix.lanet.node.distribution.routing.NodeRoutingDistributionService;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;

public final class NodeRoutingDistributionServiceActivator extends AutoBundleActivator {

    private NodeRoutingDistributionService routingDistributionService;

    public NodeRoutingDistributionServiceActivator() {
        // The first sids list holds exactly the four ids that doStart reads with get. The second
        // holds the id that the service is registered under.
        super(sids(NodeServicesSids.SNMP_STORE_SID, NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID, NodeServicesSids.CONFIG_MANAGER_SID, NodeServicesSids.NODE_ACTOR_SYSTEM_SID),
                sids(NodeServicesSids.NODE_ROUTING_DISTRIBUTION_SERVICE_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        // The hierarchy model and the config manager are cast explicitly, while the other get
        // results are assigned directly. If the registered object has another type, either form
        // fails here with ClassCastException.
        HierarchyMonitorModel hierarchyModel = (HierarchyMonitorModel) get(NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        FlowStore snmpStore = get(NodeServicesSids.SNMP_STORE_SID);
        SdfConfigManager configManager = (SdfConfigManager) get(NodeServicesSids.CONFIG_MANAGER_SID);

        routingDistributionService = new NodeRoutingDistributionService(configManager, hierarchyModel, snmpStore);
        register(routingDistributionService, NodeServicesSids.NODE_ROUTING_DISTRIBUTION_SERVICE_SID);
        // The invoker is started first because its reference goes into the props of the
        // distribution actor. The string gives the invoker a fixed actor name.
        ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(routingDistributionService), "InvocationActor.NodeRoutingDistributionService");
        // The extra string is passed to the distribution actor's props along with the invoker.
        nodeActorSystem.startService(NodeActorIds.NODE_ROUTING_DISTRIBUTION_SERVICE_AID, AggRxNodeBasicDistributionServiceActor.props(invoker, "RoutingDistributionService"));
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {

    }
}
