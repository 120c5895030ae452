/*
 * Gathers the node id, file locations, data-store properties, the node config store, and the SNMP,
 * flow, alert, long-term flow and bandwidth stores. It builds a data management distribution
 * service from them and registers it. That service is then wrapped in an InvocationActor started
 * under a fixed name, and the invoker reference is passed to the data management distribution
 * actor started as a node service. doStop only clears the field: it shuts nothing down and stops
 * neither actor.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.distribution.datamanagement.AggRxNodeDataManagementDistributionServiceActor;
import com.melritix.lanet.node.distribution.datamanagement.NodeDataManagementDistributionService;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.node.services.DataStorePropertiesService;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;

public final class NodeDataManagementDistributionServiceActivator extends AutoBundleActivator {

  private NodeDataManagementDistributionService nodeDataManagementDistributionService;

  /**
   * Lists the ten services doStart reads, in an order unrelated to the service constructor's
   * parameters, and the single id it registers.
   */
  public NodeDataManagementDistributionServiceActivator() {
    super(sids(
        NodeServicesSids.FILE_LOCATIONS_SID,
        NodeServicesSids.NODE_DATA_STORE_PROPERTIES_SERVICE_SID,
        NodeServicesSids.SNMP_STORE_SID,
        NodeServicesSids.FLOW_STORE_SID,
        NodeServicesSids.ALERT_STORE_MANAGER_SID,
        NodeServicesSids.NODE_ID_SID,
        NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
        NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID,
        NodeServicesSids.BANDWIDTH_STORE_SID,
        NodeServicesSids.LONG_TERM_FLOW_STORE_SID
    ), sids(
        NodeServicesSids.NODE_DATA_MANAGEMENT_DISTRIBUTION_SERVICE_SID
    ));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
    DataStorePropertiesService dataStoreProperties = get(NodeServicesSids.NODE_DATA_STORE_PROPERTIES_SERVICE_SID);
    // The SNMP, flow, long-term flow and bandwidth stores all share the FlowStore type, so only
    // their service ids tell them apart.
    FlowStore snmpStore = get(NodeServicesSids.SNMP_STORE_SID);
    FlowStore flowStore = get(NodeServicesSids.FLOW_STORE_SID);
    AlertStoreManager alertStore = get(NodeServicesSids.ALERT_STORE_MANAGER_SID);
    FlowStore longTermFlowStore = get(NodeServicesSids.LONG_TERM_FLOW_STORE_SID);
    FlowStore bandwidthStore = get(NodeServicesSids.BANDWIDTH_STORE_SID);
    NodeId nodeId = get(NodeServicesSids.NODE_ID_SID);
    PropNodeStore configStore = get(NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID);

    // Argument order must match the constructor, which takes the long-term flow store before the
    // bandwidth store. Because the four stores share a type, swapping any two still compiles but
    // hands the service the wrong store.
    nodeDataManagementDistributionService = new NodeDataManagementDistributionService(
        nodeId,
        fileLocations,
        dataStoreProperties,
        snmpStore,
        flowStore,
        alertStore,
        longTermFlowStore,
        bandwidthStore,
        configStore);

    register(nodeDataManagementDistributionService, NodeServicesSids.NODE_DATA_MANAGEMENT_DISTRIBUTION_SERVICE_SID);

    // Create an invocation actor for the invocable member functions of NodeDataManagementDistributionService
    NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
    // The invocation actor wraps the same instance registered above.
    ActorRef invoker = nodeActorSystem.startActor(
        InvocationActor.props(nodeDataManagementDistributionService),
        "InvocationActor.NodeDataManagementDistributionService");

    // Start the (Rx) node actor
    nodeActorSystem.startService(NodeActorIds.NODE_DATA_MANAGEMENT_DISTRIBUTION_SERVICE_AID,
        AggRxNodeDataManagementDistributionServiceActor.props(invoker)
    );
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    nodeDataManagementDistributionService = null;
  }
}
