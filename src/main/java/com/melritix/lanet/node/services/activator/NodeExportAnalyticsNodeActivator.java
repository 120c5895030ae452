/*
 * Publishes connection file export on the node in two ways. The ConnectionFileExportNodeImpl built
 * from file locations is registered as a service. The same instance is also wrapped in an
 * InvocationActor, whose reference goes to an AggRx export actor started under the node connection
 * file export actor id. The invoker must be started first, because the service actor is created
 * with its reference.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.analyticsnode.connection.AggRxConnectionFileExportActor;
import com.melritix.lanet.server.analyticsnode.connection.ConnectionFileExportNodeImpl;

public class NodeExportAnalyticsNodeActivator extends AutoBundleActivator {
    private ConnectionFileExportNodeImpl connectionFileExportNode;

    public NodeExportAnalyticsNodeActivator() {
        super(sids(NodeServicesSids.NODE_ACTOR_SYSTEM_SID, NodeServicesSids.FILE_LOCATIONS_SID),
            sids(NodeServicesSids.NODE_CONNECTION_FILE_EXPORT_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);

        connectionFileExportNode = new ConnectionFileExportNodeImpl(fileLocations);
        register(connectionFileExportNode, NodeServicesSids.NODE_CONNECTION_FILE_EXPORT_SID);

        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);

        ActorRef invoker = nodeActorSystem.startActor(
            InvocationActor.props(connectionFileExportNode),
            "InvocationActor.Node.ConnectionFileExportNodeImpl"
        );

        // The AggRx actor is given only the invoker reference, not the export instance itself.
        nodeActorSystem.startService(NodeActorIds.NODE_CONNECTION_FILE_EXPORT_AID, AggRxConnectionFileExportActor.props(invoker));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
