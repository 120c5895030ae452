/*
 * Creates the node's license service, publishes it, and exposes it through the node actor system.
 * doStart builds NodeLicenseServiceImpl from the node configuration store, the time service, the
 * web license service and a local-node flag, then registers it. It then starts an InvocationActor
 * around that instance and an AggRxLicenseServiceActor built with the invoker's reference. doStop
 * shuts the service down through the field kept from doStart.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.license.AggRxLicenseServiceActor;
import com.melritix.lanet.server.core.license.NodeLicenseServiceImpl;

@SuppressWarnings("Duplicates")
public class NodeLicenseServiceActivator extends AutoBundleActivator {

    /**
     * Holds the instance from doStart so that doStop shuts down the same object that was
     * registered.
     */
    private NodeLicenseServiceImpl nodeLicenseService;

    public NodeLicenseServiceActivator() {
        super(
                sids(NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                        NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID,
                        NodeServicesSids.NODE_NAME_SID,
                        NodeServicesSids.SHUTDOWN_SERVICE_SID,
                        NodeServicesSids.TIME_SERVICE_SID,
                        NodeServicesSids.NODE_WEB_LICENSE_SERVICE_SID),
                sids(NodeServicesSids.NODE_LICENSE_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final PropNodeStore nodePropNodeStore = get(NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID);
        final TimeService timeService = get(NodeServicesSids.TIME_SERVICE_SID);

        final String nodeName = get(NodeServicesSids.NODE_NAME_SID);
        // The match ignores case, so "Local", "local" and "LOCAL" all give true, while any other
        // name, or null, gives false.
        final boolean isLocalNode = "Local".equalsIgnoreCase(nodeName);

        nodeLicenseService = new NodeLicenseServiceImpl(nodePropNodeStore, isLocalNode, timeService, get(NodeServicesSids.NODE_WEB_LICENSE_SERVICE_SID));
        // The service is registered before any actor wraps it, and the actors below are handed the
        // instance directly rather than looking it up.
        register(nodeLicenseService, NodeServicesSids.NODE_LICENSE_SERVICE_SID);

        final NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        // The invoker actor wraps the service instance, and its ActorRef is passed to the license
        // service actor below, so it has to start first.
        ActorRef invoker = nodeActorSystem.startActor(
                InvocationActor.props(nodeLicenseService),
                "InvocationActor.NodeLicenseServiceImpl");
        Props props = AggRxLicenseServiceActor.props(invoker);
        // Started under NODE_LICENSE_SERVICE_AID, this actor is built around the invoker reference
        // from above.
        nodeActorSystem.startService(NodeActorIds.NODE_LICENSE_SERVICE_AID, props);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        nodeLicenseService.shutDown();
    }
}
