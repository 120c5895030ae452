/*
 * Wires node membership into the server connection actor and then enables the local node manager.
 * doStart starts the server connection actor with the app version string and the registry and
 * advisory-forwarder actors. It registers a NodeUpdater listener that turns node-added and
 * node-removed events into messages to that actor, and sends one NodeAddedMsg for each node
 * already known. doStop removes the listener and disables the local node manager, in the same
 * order as they were set up.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;
import static com.melritix.lanet.server.node.actor.ServerActorIds.*;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.node.container.ServerConnectionActor;
import com.melritix.lanet.node.container.ServerConnectionActor.NodeAddedMsg;
import com.melritix.lanet.node.container.ServerConnectionActor.NodeRemovedMsg;
import com.melritix.lanet.server.node.actor.ServerActorSystem;
import com.melritix.lanet.server.node.container.LocalNodeManager;

/**
 * Start ServerConnection and LocalNodeManager
 */
public final class StartNodesActivator extends AutoBundleActivator {

  /**
   * Actor name passed to startService together with SERVER_CONNECTION_AID.
   */
  public static final String SERVER_CONNECTION_ACTOR_NAME = "server-connection";

  private LocalNodeManager localNodeManager;
  private NodeManager nodeManager;
  private NodeManagerListener nodeManagerListener;

  public StartNodesActivator() {
    // The second list is empty, so this activator registers no services of its own and only
    // consumes the four listed ones.
    super(sids(SERVER_ACTOR_SYSTEM_SID, APP_VERSION_MANAGER_SID, LOCAL_NODE_MANAGER_SID, NODE_MANAGER_SID), sids());
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);
    AppVersionManager appVersionManager = get(APP_VERSION_MANAGER_SID);

    nodeManager = get(NODE_MANAGER_SID);

    // Start ServerConnectionActor
    final ActorRef serverRegistry = serverActorSystem.getServerRegistryActor();
    ActorRef nodeRegistries = serverActorSystem.getService(SERVER_NODE_REGISTRIES_AID);
    ActorRef advisoryForwarder = serverActorSystem.getService(SERVER_ADVISORY_FORWARDER_AID);

    final ActorRef serverConnectionActor = serverActorSystem.startService(SERVER_CONNECTION_AID, ServerConnectionActor.props(appVersionManager.getVersionString(),
            serverRegistry, nodeRegistries, advisoryForwarder), SERVER_CONNECTION_ACTOR_NAME);

    // Add NodeUpdater
    nodeManagerListener = new NodeUpdater(serverActorSystem.getActorSystem(), serverConnectionActor);
    // The listener is attached before the snapshot loop below. Nodes added from this point arrive
    // as events, while the loop covers those already present.
    nodeManager.addNodeManagerListener(nodeManagerListener);

    // Add current NodeInfos
    for (NodeInfo nodeInfo : nodeManager.getNodeInfos()) {
      // The sender is null, so the actor gets no reply target. NodeUpdater uses the same 0 first
      // argument.
      serverConnectionActor.tell(new NodeAddedMsg(0, nodeInfo.getNodeId(), nodeInfo.getName(), nodeInfo.isLocal()), null);
    }

    // Start LocalNodeManager
    localNodeManager = get(LOCAL_NODE_MANAGER_SID);
    // Enabled last, after the connection actor has been told about every node the node manager
    // listed.
    localNodeManager.setEnabled(true);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Stop NodeUpdater
    nodeManager.removeNodeManagerListener(nodeManagerListener);
    nodeManagerListener = null;
    nodeManager = null;

    // Stop LocalNodeManager
    localNodeManager.setEnabled(false);
    localNodeManager = null;
  }

  /**
   * Forwards node manager events to the server connection actor as fire-and-forget messages. The
   * constructor rejects a null system or actor with IllegalArgumentException.
   */
  private static class NodeUpdater implements NodeManagerListener {

    private final ActorSystem system;
    private final ActorRef serverConnectionActor;

    public NodeUpdater(ActorSystem system, ActorRef serverConnectionActor) {
      if (system == null) {
        throw new IllegalArgumentException("system is null");
      }
      if (serverConnectionActor == null) {
        throw new IllegalArgumentException("serverConnectionActor is null");
      }
      this.system = system;
      this.serverConnectionActor = serverConnectionActor;
    }

    @Override
    public void nodeManagerEvent(NodeManagerEvent event) {
      // Only NODE_ADDED and NODE_REMOVED produce a message. Any other event type matches no case
      // and is ignored.
      switch (event.getType()) {
        case NODE_ADDED:
          serverConnectionActor.tell(new NodeAddedMsg(0, event.getNodeId(), event.getNodeInfo().getName(), event.getNodeInfo().isLocal()), null);
          break;
        case NODE_REMOVED:
          // A removal carries only the node id, whereas an addition also needs the name and local
          // flag from the event's NodeInfo.
          serverConnectionActor.tell(new NodeRemovedMsg(0, event.getNodeId()), null);
          break;
      }
    }

  }

}
