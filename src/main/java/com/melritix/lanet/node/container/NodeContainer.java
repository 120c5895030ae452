/*
 * Holds the node's identity, settings and collaborators, and drives its startup and shutdown. The
 * constructor rejects a null server address, version manager, file locations, settings or actor
 * system, and wraps the cert manager and slave controller in containers. start() must run before
 * stop(). It checks the data directories, wraps the actor system in a NodeActorSystem bound to the
 * server's host name, then builds and starts the NodeServices registry. Only when a node id is
 * present does it go on to accept analytics-node connections and connect to the server. stop()
 * stops the registry, then closes the actor system wrapper, and drops both references even when
 * either step throws.
 */
package com.melritix.lanet.node.container;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.actor.InvalidActorNameException;

import com.melritix.lanet.analyticsnode.remote.NodeToAnalyticsNodeConnectionActor;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.controller.SlaveProcessController;
import com.melritix.lanet.common.main.controller.SlaveProcessControllerContainer;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.console.actor.NodeConsoleMsgForwarderActor;
import com.melritix.lanet.node.service.NodeServices;
import com.melritix.lanet.server.akka.util.bridge.UnexpectedResponseException;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManager;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManagerContainer;
import com.melritix.lanet.server.core.services.ServerSettings;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Container for everything needed by the Node while it is running.
 */
public class NodeContainer {

    //--------------------------------------------------------------------------------------------
    // Static fields
    //--------------------------------------------------------------------------------------------

    private static final Logger LOGGER = LogManager.getLogger();

    //--------------------------------------------------------------------------------------------
    // Instance fields
    //--------------------------------------------------------------------------------------------

    private final NodeId nodeId;
    /**
     * Passed to the registry, and also used as the suffix of the console forwarder's fallback
     * actor name.
     */
    private final String nodeName;
    /**
     * Only consumed by NodeConnectionActor, as its last constructor argument.
     */
    private final boolean localNode;
    private final long nodeStartTime;
    /**
     * Supplies both the host name for the NodeActorSystem wrapper and the address
     * NodeConnectionActor is given.
     */
    private final Address serverAddress;

    private final AppVersionManager appVersionManager;
    private final FileLocations fileLocations;
    /**
     * Built in the constructor around the certManager argument and handed to the registry on
     * start().
     */
    private final RemotingCertNodeManagerContainer certManagerContainer;
    private final ServerSettings nodeSettings;
    private final SlaveProcessControllerContainer slaveControllerContainer;
    private final ActorSystem actorSystem;

    /**
     * The only mutable state: both fields are null until start() assigns them, and stop() sets
     * them back to null.
     */
    private NodeServices registry;
    private NodeActorSystem nodeActorSystem;

    //--------------------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------------------

    public NodeContainer(final NodeId nodeId,
                         final String nodeName,
                         final boolean localNode,
                         final long nodeStartTime,
                         final Address serverAddress,
                         final AppVersionManager appVersionManager,
                         final FileLocations fileLocations,
                         final ServerSettings nodeSettings,
                         final RemotingCertNodeManager certManager,
                         final SlaveProcessController slaveController,
                         final ActorSystem actorSystem) {

        // nodeId, nodeName, certManager and slaveController are not checked here; a null nodeId is
        // accepted and makes start() skip every connection step.
        if (serverAddress == null) {
            throw new IllegalArgumentException("serverAddress is null");
        }
        if (appVersionManager == null) {
            throw new IllegalArgumentException("appVersionManager is null");
        }
        if (fileLocations == null) {
            throw new IllegalArgumentException("fileLocations is null");
        }
        if (nodeSettings == null) {
            throw new IllegalArgumentException("nodeSettings is null");
        }
        if (actorSystem == null) {
            throw new IllegalArgumentException("actorSystem is null");
        }

        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.localNode = localNode;
        this.nodeStartTime = nodeStartTime;
        this.serverAddress = serverAddress;
        this.appVersionManager = appVersionManager;
        this.fileLocations = fileLocations;
        this.nodeSettings = nodeSettings;
        this.certManagerContainer = new RemotingCertNodeManagerContainer(certManager);
        this.slaveControllerContainer = new SlaveProcessControllerContainer(slaveController);
        this.actorSystem = actorSystem;
    }

    //--------------------------------------------------------------------------------------------
    // Accessors
    //--------------------------------------------------------------------------------------------

    public NodeId getNodeId() {
        return nodeId;
    }

    //--------------------------------------------------------------------------------------------
    // Methods (do work)
    //--------------------------------------------------------------------------------------------

    public void start() throws Exception {

        // create data directories
        initDirs(fileLocations);

        // wrap the actor system, using the server host name
        String hostName = serverAddress.host().get();
        // The host comes from the Scala Option returned by Address.host(), so get() throws when
        // the address carries no host. The wrapper must exist before the registry, because init()
        // receives it.
        nodeActorSystem = new NodeActorSystem(actorSystem, hostName);

        // create the service registry
        registry = new NodeServices();
        // The registry is initialised and started before the connection steps, which look up their
        // service actors through nodeActorSystem.
        registry.init(nodeId, nodeName, nodeStartTime, appVersionManager, fileLocations, nodeSettings, certManagerContainer,
                      slaveControllerContainer, nodeActorSystem);
        registry.start();

        // connect to the server, if a node id is provided
        if (nodeId != null) {
            // Analytics-node acceptance starts before the server connection; both steps are
            // skipped for a null nodeId.
            acceptAnalyticsNodeConnections();
            connectToServer();
        }
    }

    /**
     * Accept connections from AnalyticsNodes by starting a manager for the connections
     *
     * @throws Exception if the connection actor cannot be started
     */
    private void acceptAnalyticsNodeConnections() throws Exception {
        // Collects the node registry plus two service actors that the connection actor receives as
        // constructor arguments.
        final ActorRef nodeRegistry = nodeActorSystem.getNodeRegistryActor();
        final ActorRef analyticsNodeRegistryReference = nodeActorSystem.getService(NodeActorIds.NODE_ANALYTICS_NODE_REGISTRY_REFERENCE_AID);
        final ActorRef advisoryForwarder = nodeActorSystem.getService(NodeActorIds.NODE_ADVISORY_FORWARDER_AID);
        final ActorRef connectionActor =
                nodeActorSystem.startActor(NodeToAnalyticsNodeConnectionActor.props(nodeId, appVersionManager.getVersionString(), nodeRegistry, analyticsNodeRegistryReference, advisoryForwarder),
                                           "analytics-node-connection");
        // The actor's path is logged so the listening endpoint can be found.
        LOGGER.info("accepting analytics node connections on " + connectionActor.path());

    }

    /**
     * Starts NodeConnectionActor as the NODE_CONNECTION_AID service, with the node id, version
     * string, server address, registry actors and localNode flag. It then creates the console
     * forwarder directly on the raw actor system rather than through the wrapper.
     */
    private void connectToServer() throws UnexpectedResponseException {

        final ActorRef nodeRegistry = nodeActorSystem.getNodeRegistryActor();
        final ActorRef serverRegistryReference = nodeActorSystem.lookupService(NodeActorIds.NODE_SERVER_REGISTRY_REFERENCE_AID);

        // finally, try to connect to the server
        nodeActorSystem.startService(NodeActorIds.NODE_CONNECTION_AID,
                                     NodeConnectionActor.props(nodeId,
                                                               appVersionManager.getVersionString(),
                                                               serverAddress,
                                                               nodeRegistry,
                                                               serverRegistryReference,
                                                               localNode));

        // start a local forwarder actor for the node console service
        ActorRef nodeConsoleService = nodeActorSystem.lookupService(NodeActorIds.NODE_CONSOLE_MANAGEMENT_SERVICE_AID);
        // Akka's actorOf throws InvalidActorNameException when the top-level name is already in
        // use. The retry appends nodeName, so for a node named edge1 the name becomes
        // node-console-service-forwarder-edge1; if that name is also taken, the exception escapes
        // to start().
        try {
            actorSystem.actorOf(NodeConsoleMsgForwarderActor.props(nodeConsoleService), "node-console-service-forwarder");
        } catch (InvalidActorNameException iane) { // the name is already taken, retry with the node name appended
            LOGGER.error("", iane);
            actorSystem.actorOf(NodeConsoleMsgForwarderActor.props(nodeConsoleService), "node-console-service-forwarder-" + nodeName);
        }
    }

    /**
     * Requires a prior start(). The nested finally blocks make close() run even if registry.stop()
     * throws, and clear both fields even if close() throws.
     */
    public void stop() throws Exception {
        try {
            registry.stop();
        }

        finally {
            try {
                nodeActorSystem.close();
            }

            finally {

                // discard on stop
                registry = null;
                nodeActorSystem = null;
            }
        }
    }

    /**
     * Ensure all data dirs required on startup exist
     *
     * @throws IOException if something fails
     */
    private static void initDirs(FileLocations fileLocations) throws IOException {
        // Repeats the constructor's null check, because this static method receives its argument
        // directly.
        if (fileLocations == null) {
            throw new IllegalArgumentException("fileLocations is null");
        }
        // Directories are checked in this order, and the first failure aborts start() before the
        // actor wrapper or registry is created.
        initDataDir(fileLocations.getAppDataDir());
        initSharedDataDir(fileLocations.getSharedAppDataDir());
        initAppResourceDir(fileLocations.getAppResourceDir());
    }

    /**
     * Ensure data dir is usable, create it if the dir doesn't exist
     *
     * @throws IOException if something fails
     */
    private static void initDataDir(File dataDir) throws IOException {
        // exists() short-circuits when the directory is already there; otherwise a false from
        // mkdirs(), or a path still missing afterwards, fails startup.
        if (!dataDir.exists() && (!dataDir.mkdirs() || !dataDir.exists())) {
            throw new IOException(String.format("Failed to create data directory: %s", dataDir));
        }

        // Also rejects a path that exists as a plain file, or one the process cannot both read and
        // write.
        if (!dataDir.isDirectory() || !dataDir.canRead() || !dataDir.canWrite()) {
            throw new IOException(String.format("Data directory is not a readable/writable directory: %s", dataDir));
        }
    }

    /**
     * Ensure shared data dir is usable, create it if the dir doesn't exist
     *
     * @throws IOException if something fails
     */
    private static void initSharedDataDir(File dataDir) throws IOException {
        if (!dataDir.exists() && (!dataDir.mkdirs() || !dataDir.exists())) {
            throw new IOException(String.format("Failed to create shared data directory: %s", dataDir));
        }

        if (!dataDir.isDirectory() || !dataDir.canRead() || !dataDir.canWrite()) {
            throw new IOException(String.format("Shared data directory is not a readable/writable directory: %s", dataDir));
        }
    }

    /**
     * Verify that application resource directory exists and is readable
     *
     * @throws IOException if something fails
     */
    private static void initAppResourceDir(File resourceDir) throws IOException {
        // Unlike the data directories, this one is never created and need not be writable; a
        // missing path fails because isDirectory() returns false.
        if (!resourceDir.isDirectory() || !resourceDir.canRead()) {
            throw new IOException(String.format("App resource directory is not a readable directory: %s", resourceDir));
        }
    }
}
