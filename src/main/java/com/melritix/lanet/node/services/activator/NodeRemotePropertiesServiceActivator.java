/*
 * Creates the node's remote properties service from the node name, id and server settings. It
 * registers the service in the registry and also exposes the same instance through the actor
 * system. An invocation actor wraps the instance, and a service actor is started with the
 * aggregation helper actor and that invoker. doStop does nothing.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.remote.properties.AggRxRemotePropertiesServiceActor;
import com.melritix.lanet.server.core.remote.properties.NSPRemotePropertiesServiceImpl;
import com.melritix.lanet.server.core.services.ServerSettings;

/**
 * RemotePropertiesService activator.
 */
public class NodeRemotePropertiesServiceActivator extends AutoBundleActivator {

    private NSPRemotePropertiesServiceImpl remotePropertiesService;

    public NodeRemotePropertiesServiceActivator() {
        super(
                sids(NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                        NodeServicesSids.SERVER_SETTINGS_SID,
                        NodeServicesSids.NODE_NAME_SID,
                        NodeServicesSids.NODE_ID_SID
                ),
                sids(NodeServicesSids.REMOTE_PROPERTIES_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        final NodeId nodeId = get(NodeServicesSids.NODE_ID_SID);
        final String nodeName = get(NodeServicesSids.NODE_NAME_SID);
        final ServerSettings nodeSettings = get(NodeServicesSids.SERVER_SETTINGS_SID);
        remotePropertiesService = new NSPRemotePropertiesServiceImpl(nodeName, nodeId, nodeSettings);
        // Registered before the actors start, so registry users can reach the service even if
        // actor startup below throws.
        register(remotePropertiesService, NodeServicesSids.REMOTE_PROPERTIES_SERVICE_SID);

        // The helper is looked up, not started, so an actor must already exist under
        // NODE_AGG_RX_HELPER_AID when this runs.
        final ActorRef aggRxHelper = nodeActorSystem.lookupService(NodeActorIds.NODE_AGG_RX_HELPER_AID);
        final ActorRef invoker = nodeActorSystem.startActor(
                InvocationActor.props(remotePropertiesService), "InvocationActor.Node.NSPRemotePropertiesServiceImpl"
        );
        // The service actor receives both references: the helper it works with and the invoker
        // that calls the shared service instance.
        nodeActorSystem.startService(
                NodeActorIds.NODE_REMOTE_PROPERTIES_SERVICE_AID,
                AggRxRemotePropertiesServiceActor.props(aggRxHelper, invoker)
        );
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // do nothing
    }
}
