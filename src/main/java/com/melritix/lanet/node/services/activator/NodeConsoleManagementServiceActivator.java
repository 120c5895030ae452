/*
 * Starts the node console management service from the node's id, name, license service, advisory
 * forwarder, shutdown service, slave process controller container and authentication manager, plus
 * the actor system's async actor bridge. The service is registered, then wrapped in an
 * InvocationActor, and an actor service is started under ACTOR_NAME with that invoker. Because the
 * actor needs the service first, the actor's reference is passed back to the service afterwards
 * through setAggRxActor, closing the loop between the two.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.main.controller.SlaveProcessControllerContainer;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.ShutdownService;
import com.melritix.lanet.commons.web.security.AuthenticationManager;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.console.services.managementservice.AggRxNodeConsoleManagementServiceActor;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceImpl;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.license.NodeLicenseService;

public class NodeConsoleManagementServiceActivator extends AutoBundleActivator {
    /**
     * Passed to startService as the name of the console actor service.
     */
    public static String ACTOR_NAME = "node-console-service";

    /**
     * Set in doStart and given the actor reference at the end of that method.
     */
    private NodeConsoleManagementServiceImpl nodeConsoleServiceImpl;

    public NodeConsoleManagementServiceActivator() {
        // All eight services in the first list are fetched in doStart; the node name is fetched as
        // a plain String.
        super(sids(NodeServicesSids.NODE_ACTOR_SYSTEM_SID, NodeServicesSids.NODE_ID_SID, NodeServicesSids.NODE_NAME_SID,
                NodeServicesSids.ADVISORY_FORWARDER_SID, NodeServicesSids.NODE_LICENSE_SERVICE_SID, NodeServicesSids.SHUTDOWN_SERVICE_SID,
                NodeServicesSids.SLAVE_CONTROLLER_CONTAINER_SID, NodeServicesSids.NODE_AUTHENTICATION_MANAGER_SID),
                sids(NodeServicesSids.NODE_CONSOLE_SERVICE_SID));
    }

    @Override public void doStart(BundleContext context) throws Exception {
        ShutdownService shutdownService = get(NodeServicesSids.SHUTDOWN_SERVICE_SID);
        AuthenticationManager authenticationManager = get(NodeServicesSids.NODE_AUTHENTICATION_MANAGER_SID);
        NodeId nodeId = get(NodeServicesSids.NODE_ID_SID);
        String nodeName = get(NodeServicesSids.NODE_NAME_SID);
        NodeLicenseService nodeLicenseService = get(NodeServicesSids.NODE_LICENSE_SERVICE_SID);
        AdvisoryForwarder advisoryForwarder = get(NodeServicesSids.ADVISORY_FORWARDER_SID);
        SlaveProcessControllerContainer slaveController = get(NodeServicesSids.SLAVE_CONTROLLER_CONTAINER_SID);

        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);
        // The async actor bridge comes straight from the node actor system, not from a registered
        // service.
        nodeConsoleServiceImpl = new NodeConsoleManagementServiceImpl(nodeId, nodeName, nodeLicenseService, advisoryForwarder, shutdownService,
                slaveController, nodeActorSystem.getAsyncActorBridge(), authenticationManager);
        super.register(nodeConsoleServiceImpl, NodeServicesSids.NODE_CONSOLE_SERVICE_SID);

        // The invoker can only be started once the service exists, because its props are built
        // from nodeConsoleServiceImpl.
        ActorRef invoker = nodeActorSystem.startActor(InvocationActor.props(nodeConsoleServiceImpl), "InvocationActor.Node.NodeConsoleManagementServiceImpl");
        // The boolean argument is true only when the slave controller container currently holds a
        // non-null SlaveProcessController, and it is evaluated once, at start.
        ActorRef aggRxActor = nodeActorSystem.startService(NodeActorIds.NODE_CONSOLE_MANAGEMENT_SERVICE_AID, AggRxNodeConsoleManagementServiceActor
                .props(nodeId, nodeName, (slaveController.getSlaveProcessController() != null), invoker), ACTOR_NAME);

        // The service cannot receive the actor reference in its constructor, since the actor is
        // built from the invoker, which is built from the service.
        nodeConsoleServiceImpl.setAggRxActor(aggRxActor);
    }

    /**
     * No teardown is done on stop.
     */
    @Override public void doStop(BundleContext context) throws Exception {
    }
}
