/*
 * Drives the node console's startup and shutdown. start builds the console actor system,
 * initialises and starts the services registry, and registers the management service actor under
 * its well-known id. It then has a factory, given the async bridge, create the services facade.
 * connectToNode asks the management service to open the node connection, and only logs an error
 * when the services were never created. stop closes the console actor system and expects start to
 * have run first.
 */
package com.melritix.lanet.node.console.actor;

import akka.actor.ActorSystem;
import akka.actor.Address;

import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.commons.core.service.FileLocationsAsync;
import com.melritix.lanet.node.console.services.managementservice.AggTxNodeConsoleManagementServiceActor;
import com.melritix.lanet.server.akka.util.bridge.UnexpectedResponseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeConsoleContainer {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Address nodeAddress;
    private final String appVersion;
    private final ActorSystem actorSystem;
    private final FileLocationsAsync fileLocationsAsync;
    private final AppVersionManager appVersionManager;


    /**
     * Created in start and cleared in stop; services stays null if start throws before the factory
     * runs.
     */
    private NodeConsoleActorSystem nodeConsoleActorSystem;
    private NodeConsoleServiceFactory.NodeConsoleServiceImpl services;

    public NodeConsoleContainer(String appVersion, Address nodeAddress, FileLocationsAsync fileLocationsAsync, ActorSystem actorSystem, AppVersionManager appVersionManager) {
        if (actorSystem == null) {
            throw new IllegalArgumentException("actorSystem is null");
        }
        if (fileLocationsAsync == null) {
            throw new IllegalArgumentException("fileLocationsAsync is null");
        }
        if (nodeAddress == null) {
            throw new IllegalArgumentException("nodeAddress is null");
        }

        this.nodeAddress = nodeAddress;
        this.appVersion = appVersion;
        this.actorSystem = actorSystem;
        this.fileLocationsAsync = fileLocationsAsync;
        this.appVersionManager = appVersionManager;
    }

    public void start() throws Exception {
        nodeConsoleActorSystem = new NodeConsoleActorSystem(actorSystem, null);
        final NodeConsoleServicesRegistry registry = new NodeConsoleServicesRegistry();
        registry.init(nodeConsoleActorSystem, fileLocationsAsync);
        registry.start();


        // Registered before the services factory runs, under the well-known id and the proposed
        // actor name "node-console-service".
        nodeConsoleActorSystem.startService(NodeConsoleActorIds.NODE_CONSOLE_MANAGEMENT_SERVICE_AID,
                                            AggTxNodeConsoleManagementServiceActor.props(appVersion, nodeAddress),
                                            "node-console-service"
        );

        NodeConsoleServiceFactory servicesFactory = new NodeConsoleServiceFactory(nodeConsoleActorSystem.getAsyncActorBridge());
        services = servicesFactory.createNodeConsoleServices(nodeConsoleActorSystem, fileLocationsAsync, appVersionManager);

    }

    public void connectToNode() throws UnexpectedResponseException {
        if (services != null) {  //may not be initialized if start had an exception
            LOGGER.info("initiating connection to node");
            services.getNodeConsoleManagementServiceImpl().initiateNodeConnection();
        } else {
            LOGGER.error("Cannot connect to node! NodeConsoleServices has not been initialized yet.");
        }
    }

    public void stop() throws Exception {
        try {
            nodeConsoleActorSystem.close();
        } finally {
            // In a finally block, so the reference is cleared even when close throws.
            nodeConsoleActorSystem = null;
        }
    }

    public NodeConsoleServices getServices() {
        return services;
    }
}
