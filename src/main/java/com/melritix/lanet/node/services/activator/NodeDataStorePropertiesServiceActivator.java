/*
 * Builds the node's data store properties service from the file locations and the flow, SNMP,
 * alert, long-term flow and bandwidth stores, registers it under its sid, and exposes it through
 * the node actor system. In doStart the service is registered before any actor starts. The actor
 * chain is an InvocationActor wrapping the service, whose reference is passed to an
 * AggRxDataManagementServiceActor started under the node's data store properties actor id.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.services.NodeDataStorePropertiesServiceImpl;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.datamanagement.actor.AggRxDataManagementServiceActor;
import com.melritix.lanet.server.core.node.services.DataStorePropertiesService;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;

public class NodeDataStorePropertiesServiceActivator extends AutoBundleActivator {
    DataStorePropertiesService dataStorePropertiesService;

    /**
     * The first sid array holds every service that doStart looks up with get; the second holds the
     * single sid that doStart registers.
     */
    public NodeDataStorePropertiesServiceActivator() {
        super(
                sids(new Sid[]{
                        NodeServicesSids.FILE_LOCATIONS_SID,
                        NodeServicesSids.FLOW_STORE_SID,
                        NodeServicesSids.ALERT_STORE_MANAGER_SID,
                        NodeServicesSids.SNMP_STORE_SID,
                        NodeServicesSids.LONG_TERM_FLOW_STORE_SID,
                        NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                        NodeServicesSids.BANDWIDTH_STORE_SID
                }),
                sids(new Sid[]{
                        NodeServicesSids.NODE_DATA_STORE_PROPERTIES_SERVICE_SID
                        })
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        // The SNMP, long-term flow and bandwidth stores are all fetched as the FlowStore type, the
        // same type as the flow store.
        FlowStore snmpStore = get(NodeServicesSids.SNMP_STORE_SID);
        FlowStore flowStore = get(NodeServicesSids.FLOW_STORE_SID);
        AlertStoreManager alertStore = get(NodeServicesSids.ALERT_STORE_MANAGER_SID);
        FlowStore longTermFlowStore = get(NodeServicesSids.LONG_TERM_FLOW_STORE_SID);
        FlowStore bandwidthStore = get(NodeServicesSids.BANDWIDTH_STORE_SID);
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);

        dataStorePropertiesService = new NodeDataStorePropertiesServiceImpl(fileLocations, snmpStore, flowStore, alertStore, longTermFlowStore, bandwidthStore);
        register(dataStorePropertiesService, NodeServicesSids.NODE_DATA_STORE_PROPERTIES_SERVICE_SID);

        // The InvocationActor's ActorRef is the service actor's only link to the implementation,
        // so it must exist before the service actor's props are built.
        ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(dataStorePropertiesService), "InvocationActor.NodeDataStorePropertiesServiceImpl");
        nodeActorSystem.startService(NodeActorIds.NODE_DATA_STORE_PROPERTIES_SERVICE_AID, AggRxDataManagementServiceActor.props(invoker));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Clearing the field is the only teardown done in this method.
        dataStorePropertiesService = null;
    }
}
