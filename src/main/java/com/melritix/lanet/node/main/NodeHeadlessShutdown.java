/*
 * Sends a shutdown command to a running node. It builds a node-console actor system from the
 * node-console properties, with the loaded application config as fallback. It addresses the node
 * from the configured transport hostname and port, and starts a NodeConsoleContainer. It registers
 * a connection listener, and only after that asks the container to connect. The process exits with
 * 0 or 1 once the node reports CONNECTED and shutdown has been attempted.
 */
package com.melritix.lanet.node.main;

import akka.actor.ActorSystem;
import akka.actor.Address;

import com.melritix.commons.io.FileManagement;
import com.melritix.lanet.common.core.service.AkkaApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.commons.core.service.FileLocationsAsyncImpl;
import com.melritix.lanet.node.console.NodeConnectionEvent;
import com.melritix.lanet.node.console.NodeConnectionListener;
import com.melritix.lanet.node.console.NodeConnectionState;
import com.melritix.lanet.node.console.actor.NodeConsoleContainer;
import com.melritix.lanet.node.console.actor.NodeConsoleServices;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManager;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManagerImpl;
import com.melritix.lanet.server.main.SdfOptions;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.net.InetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A utility class that will cause a node shutdown command to be sent.
 * 
 */
class NodeHeadlessShutdown {	
	private static final Logger LOGGER = LogManager.getLogger();
	private final NodeConsoleServices nodeConsoleServices;
	private static final AppVersionManager APP_VERSION_MANAGER = new AppVersionManagerImpl();
	private static final String LIVEACTION_VERSION = APP_VERSION_MANAGER.getVersionString();
	
	NodeHeadlessShutdown(SdfOptions options) throws Exception {
		RemotingCertNodeManager certManager = new RemotingCertNodeManagerImpl(FileManagement.getAppDataDir());
		
		Config topLevelConfig = ConfigFactory.load();

		// Load the node config
		Config nodeConsoleConfigRaw = AkkaApplicationProperties.getAkkaNodeConsolePropertiesConfig(certManager);
		// Node-console properties override the same keys in the loaded application config.
		Config topConfig = nodeConsoleConfigRaw.withFallback(topLevelConfig);

		Config nodeConsoleConfig = topConfig.getConfig("liveaction-node-console");
		Config nodeConfig = topConfig.getConfig("liveaction-node");

		// An empty configured hostname is replaced with this machine's local address.
		String nodeHostname = nodeConfig.getString("drawbridge.transport.hostname");

		// Default to the local host address
		if(nodeHostname == null || nodeHostname.isEmpty())
			nodeHostname = InetAddress.getLocalHost().getHostAddress();

		int serverPort = nodeConfig.getInt("drawbridge.transport.port");
		// Uses the same system name, Livenx, as the actor system below.
		Address nodeAddress = new Address("drawbridge", "Livenx", nodeHostname, serverPort);

		FileLocationsAsyncImpl impl = new FileLocationsAsyncImpl(FileManagement.getAppDataDir(), FileManagement.getSharedAppDataDir(), FileManagement.getAppResourceDir());

		ActorSystem actorSystem;
		try
		{
			actorSystem = ActorSystem.create("Livenx", nodeConsoleConfig);
		}
		catch(Exception e)
		{
			// Rethrown unchecked with a hint; the caller logs it and exits with status 1.
			throw new RuntimeException("failed to initialize actor system; possible firewall or dns configuration/reachability issue?", e);
		}

		NodeConsoleContainer nodeContainer = new NodeConsoleContainer(LIVEACTION_VERSION, nodeAddress, impl, actorSystem, APP_VERSION_MANAGER);
		nodeContainer.start();
		nodeConsoleServices = nodeContainer.getServices();
		
		// Reacts only to CONNECTED; any other connection state is ignored.
		NodeConnectionListener listener = new NodeConnectionListener() {			
			@Override
			public void updateNodeConnectionEvent(NodeConnectionEvent event) {
				if(NodeConnectionState.CONNECTED == event.getConnectionState()) {
					shutdownNode();
				}
			}
		};
		nodeConsoleServices.getNodeConsoleManagementService().addNodeConnectionListener(listener);
		// The listener is registered before connecting so that the CONNECTED event is not missed.
		nodeContainer.connectToNode();
	}

	/**
	 * Shutdown LiveNX
	 */
	public void shutdownNode() {
		// On success System.exit(0) never returns, so the exit(1) below runs only when shutdown
		// throws.
		try {
			LOGGER.info("Shutting down the node");
			nodeConsoleServices.getNodeConsoleManagementService().shutdown();
			System.exit(0);
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		
		System.exit(1);		
	}

}
