/*
 * Keeps track of the nodes known to the server and decides whether each node's connection request
 * is accepted. NodeAddedMsg and NodeRemovedMsg fill nodeMap with Node state objects. A
 * ConnectNodeMsg then runs a chain of checks: the first one that fails decides a failure reply, or
 * silence for a duplicate. If every check passes, a local node is accepted at once, while a remote
 * node's request waits until a reachability watch reports its address reachable with the same
 * session key. Accepted nodes are registered with nodeRegistries, which the actor watches from
 * construction, so later registration removals and unreachable addresses put nodes back into the
 * disconnected state.
 */
package com.melritix.lanet.node.container;

import akka.actor.ActorRef;
import akka.actor.Address;
import akka.actor.Props;
import akka.drawbridge.AkkaAccess;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.drawbridge.reachwatch.AddressReachable;
import com.melritix.drawbridge.reachwatch.AddressUnreachable;
import com.melritix.drawbridge.reachwatch.ReachabilityWatch;
import com.melritix.lanet.common.main.AppVersionUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.BasicEventMsg;
import com.melritix.lanet.server.akka.util.RegistryActor;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.advisory.actor.AggTxAdvisoryForwarderActor;

import java.util.HashMap;
import java.util.Map;

public final class ServerConnectionActor extends AbstractActor
{

  /**
   * Checks only the two registry refs before building Props, while appVersion and
   * advisoryForwarder are passed through unchecked; the constructor repeats the same checks.
   */
  public static Props props(String appVersion, ActorRef serverRegistry, ActorRef nodeRegistries, ActorRef advisoryForwarder) {
    if (serverRegistry == null)
      throw new IllegalArgumentException("serverRegistry is null");
    if (nodeRegistries == null)
      throw new IllegalArgumentException("nodeRegistries is null");
    return Props.create(ServerConnectionActor.class,
        appVersion, serverRegistry, nodeRegistries, advisoryForwarder
    );
  }

  private final String appVersion;

  private final ActorRef serverRegistry;

  private final ActorRef nodeRegistries;

  private final ActorRef advisoryForwarder;

  /**
   * Holds one Node per NodeId and is filled only by NodeAddedMsg, so connection requests from ids
   * missing here are refused as unknown.
   */
  private final Map<NodeId, Node> nodeMap = new HashMap<>();

  /**
   * Holds the last session key reported reachable for each address. It is filled by
   * AddressReachable and cleared by AddressUnreachable and unwatchAddress, and a remote connect
   * request reads it to see whether it can be accepted straight away.
   */
  private final Map<Address, Integer> reachableAddressSessionKeyMap = new HashMap<>();

  private ServerConnectionActor(String appVersion, ActorRef serverRegistry, ActorRef nodeRegistries, ActorRef advisoryForwarder) {
    if (serverRegistry == null)
      throw new IllegalArgumentException("serverRegistry is null");
    if (nodeRegistries == null)
      throw new IllegalArgumentException("nodeRegistries is null");
    this.appVersion = appVersion;
    this.serverRegistry = serverRegistry;
    this.nodeRegistries = nodeRegistries;
    this.advisoryForwarder = advisoryForwarder;
    // Asks the node registries to report changes to their registrations, which later arrive in
    // handleMsg as RegistrationAddedMsg and RegistrationRemovedMsg.
    tell(nodeRegistries, new RegistryActor.WatchRegistryMsg(nextMsgId()));
    logger.info("server connection actor started on path: " + getSelf().path());
  }

  @Override
  public boolean handleMsg(Object msg) throws Exception {
    // Converts an incoming message to its internal form first, so the instanceof checks below
    // match ConnectionProtocol types; replies go back through externalize.
    msg = ConnectionProtocol.tryInternalize(msg);

    if (msg instanceof NodeAddedMsg) {
      NodeAddedMsg addMsg = (NodeAddedMsg) msg;
      NodeId nodeId = addMsg.getNodeId();
      // A repeated add for a known id is ignored, which keeps the existing Node and its connection
      // state instead of resetting it.
      if (!nodeMap.containsKey(nodeId)) {
        logger.info(String.format("node added: \"%s\" (%s)", addMsg.getNodeName(), nodeId));
        nodeMap.put(nodeId, new Node(nodeId, addMsg.getNodeName(), addMsg.isLocal()));
      }
      return true;
    } else if (msg instanceof NodeRemovedMsg) {
      NodeRemovedMsg removeMsg = (NodeRemovedMsg) msg;
      NodeId nodeId = removeMsg.getNodeId();
      logger.info("node removed: " + nodeId);
      // Removing the node also stops watching its address and drops any cached session key for it.
      Node node = nodeMap.remove(nodeId);
      if (node != null && node.getAddress() != null) {
        unwatchAddress(node.getAddress());
      }
      return true;
    } else if (msg instanceof AddressReachable) {
      AddressReachable addressReachable = (AddressReachable) msg;
      Address address = addressReachable.address();
      Integer sessionKey = addressReachable.sessionKey();
      // The key is recorded even when no node is waiting, so a connect request that arrives later
      // can match it.
      reachableAddressSessionKeyMap.put(address, sessionKey);
      for (Node node : nodeMap.values()) {
        // A waiting request is accepted only when the event's session key equals the key in its
        // stored ConnectNodeMsg; for example, a node waiting with key 7 stays connecting if the
        // address reports key 8. Because isConnecting is checked first, getPendingConnectRequest
        // is never null here.
        if (node.isConnecting() && address.equals(node.getAddress()) && sessionKey.equals(node.getPendingConnectRequest().getSecond().getSessionKey())) {
          acceptConnection(node);
        }
      }
      return true;
    } else if (msg instanceof AddressUnreachable) {
      AddressUnreachable addressUnreachable = (AddressUnreachable) msg;
      Address address = addressUnreachable.address();
      reachableAddressSessionKeyMap.remove(address);
      for (Node node : nodeMap.values()) {
        // Every connecting or connected node at this address drops to disconnected, which clears
        // its address, key, registry and pending request.
        if (!node.isDisconnected() && address.equals(node.getAddress())) {
          node.setDisconnected();
          logger.info("node disconnected: " + node.getNodeId());
        }
      }
      unwatchAddress(address);
      return true;
    } else if (msg instanceof RegistryActor.RegistrationAddedMsg) {
      // Nothing to do here, because the node state is already set to connected before this actor
      // sends AddRegistrationMsg.
      return true;
    } else if (msg instanceof RegistryActor.RegistrationRemovedMsg) {
      RegistryActor.RegistrationRemovedMsg removedMsg = (RegistryActor.RegistrationRemovedMsg) msg;
      // The registration key is cast to NodeId, matching the keys this actor registers in
      // AddRegistrationMsg.
      NodeId nodeId = (NodeId) removedMsg.getKey();
      Node node = nodeMap.get(nodeId);
      if (node != null && !node.isDisconnected()) {
        if (node.getAddress() != null) {
          unwatchAddress(node.getAddress());
        }
        node.setDisconnected();
        logger.info("node disconnected: " + nodeId);
      }
      return true;
    } else if (msg instanceof ConnectionProtocol.ConnectNodeMsg) {
      ConnectionProtocol.ConnectNodeMsg connectNodeMsg = (ConnectionProtocol.ConnectNodeMsg) msg;
      NodeId nodeId = connectNodeMsg.getNodeId();
      Node node = nodeMap.get(nodeId);
      ActorRef nodeRegistry = connectNodeMsg.getNodeRegistry();
      Integer sessionKey = connectNodeMsg.getSessionKey();
      // A null remote address means the registry ref is local, and that alone sets the local flag
      // that is compared with the node's declared kind below.
      Address remoteAddress = AkkaAccess.getRemoteAddressOrNull(nodeRegistry);
      boolean local = remoteAddress == null;
      logger.info(String.format("received connection request for node %s with address %s", nodeId, remoteAddress));
      // The branches below run in order and the first one that matches decides the outcome. The
      // last ConnectNodeFailedMsg argument is true for a version mismatch or an already connected
      // node, and false for the other refusals.
      if (node == null) {
        logger.warning("ignoring connection attempt from unknown node: " + nodeId);
        respondExternalized(new ConnectionProtocol.ConnectNodeFailedMsg(nextMsgId(),
            connectNodeMsg.getMsgId(), sessionKey, "unknown node: " + nodeId, false));
      } else if (!isVersionCompatible(appVersion, connectNodeMsg.getAppVersion(), node)) {
        logger.warning(String.format("ignoring connection attempt from \"%s\" (%s) with incompatible version; (server = %s, node = %s)",
            node.getName(), nodeId, appVersion, connectNodeMsg.getAppVersion()));
        respondExternalized(new ConnectionProtocol.ConnectNodeFailedMsg(nextMsgId(),
            connectNodeMsg.getMsgId(), sessionKey, String.format("incompatible version (server = %s, node = %s)", appVersion, connectNodeMsg.getAppVersion()), true));
      } else if (local != node.isLocal()) {
        // The way the node actually connects must match whether it is known as local or remote.
        if (node.isLocal()) {
          logger.warning(String.format("ignoring remote connection attempt for local node, from \"%s\" (%s)",
              node.getName(), nodeId));
          respondExternalized(new ConnectionProtocol.ConnectNodeFailedMsg(nextMsgId(),
              connectNodeMsg.getMsgId(), sessionKey, "local node can't connect remotely", false));
        } else {
          logger.warning(String.format("ignoring local connection attempt for remote node, from \"%s\" (%s)",
              node.getName(), nodeId));
          respondExternalized(new ConnectionProtocol.ConnectNodeFailedMsg(nextMsgId(),
              connectNodeMsg.getMsgId(), sessionKey, "remote node can't connect locally", false));
        }
      } else if (node.getSessionKey() != null && node.getSessionKey().intValue() != sessionKey.intValue()) {
        // A session key other than the known one means a duplicate connection request; it is ignored without a reply.
        logger.warning(String.format("ignoring redundant connection attempt from node \"%s\" (%s) with mismatched session key %s",
            node.getName(), nodeId, sessionKey));
      } else if (node.getAddress() != null && !remoteAddress.equals(node.getAddress())) {
        // A node already tied to an address refuses requests that come from another address, and
        // like a key mismatch it sends no reply.
        logger.warning(String.format("ignoring redundant connection attempt for node \"%s\" (%s) from mismatched address %s",
            node.getName(), nodeId, remoteAddress));
      } else if (node.isConnected()) {
        // The same registry means the already accepted request is being repeated, so success is
        // sent again; a different registry is refused.
        if (node.getNodeRegistry().equals(nodeRegistry)) {
          logger.info(String.format("accepted redundant node connection request for node \"%s\" (%s)",
              node.getName(), nodeId));
          respondExternalized(new ConnectionProtocol.NodeConnectedMsg(nextMsgId(),
              connectNodeMsg.getMsgId(), sessionKey, serverRegistry));
        } else {
          logger.warning(String.format("ignoring connection attempt from already connected node \"%s\" (%s)",
                  node.getName(), nodeId));
          respondExternalized(new ConnectionProtocol.ConnectNodeFailedMsg(nextMsgId(),
                  connectNodeMsg.getMsgId(), sessionKey, "already connected: " + nodeId, true));
        }
      } else if (!local) {
        // A remote node is accepted once its address is reported reachable with the same session key.
        if (!node.isDisconnected() && !node.isConnecting()) {
          // Connected nodes were handled by the branch above, so a node that is neither
          // disconnected nor connecting here breaks the Node state rules.
          logger.error("unexpected state");
        } else {
          // For example, if AddressReachable has already reported key 5 for this address, a
          // request with key 5 is accepted at once; key 6, or no entry at all, leaves the request
          // waiting.
          Integer reachableSessionKey = reachableAddressSessionKeyMap.get(node.getAddress());
          if (sessionKey.equals(reachableSessionKey)) {
            // node is now reachable, so try accepting...
            node.setConnecting(remoteAddress, new ImmutablePair<ActorRef, ConnectionProtocol.ConnectNodeMsg>(getSender(), connectNodeMsg));
            acceptConnection(node);
          } else {
            logger.info(String.format("pending connection for remote node \"%s\" (%s)", node.getName(), nodeId));
            // The sender is stored with the request because acceptConnection may later run while
            // handling an AddressReachable, whose sender is not the node that asked.
            node.setConnecting(remoteAddress, new ImmutablePair<ActorRef, ConnectionProtocol.ConnectNodeMsg>(getSender(), connectNodeMsg));
            watchAddress(remoteAddress);
          }
        }
      } else {
        // A local node is accepted right away.
        node.setConnected(remoteAddress, sessionKey, nodeRegistry);
        // The local path registers and replies right away, with no reachability watch and a null
        // address.
        tell(nodeRegistries, new RegistryActor.AddRegistrationMsg(nextMsgId(), nodeId, nodeRegistry));
        logger.info(String.format("accepted node connection request for node \"%s\" (%s)",
            node.getName(), nodeId));
        respondExternalized(new ConnectionProtocol.NodeConnectedMsg(nextMsgId(),
            connectNodeMsg.getMsgId(), sessionKey, serverRegistry));
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Called both directly from the connect handler and from AddressReachable. It replies to the
   * stored connector instead of getSender, keeps the address already on the node, and logs an
   * error without acting if the node is not connecting.
   */
  private void acceptConnection(Node node) {
    if (node == null)
      throw new IllegalArgumentException("node is null");
    if (!node.isConnecting()) {
      logger.error("can't accept connection; node object is not in the connecting state!");
      return;
    }
    NodeId nodeId = node.getNodeId();
    ImmutablePair<ActorRef, ConnectionProtocol.ConnectNodeMsg> pendingConnectRequest = node.getPendingConnectRequest();
    ActorRef connector = pendingConnectRequest.getFirst();
    ConnectionProtocol.ConnectNodeMsg connectNodeMsg = pendingConnectRequest.getSecond();
    int sessionKey = connectNodeMsg.getSessionKey();
    ActorRef nodeRegistry = connectNodeMsg.getNodeRegistry();
    node.setConnected(node.getAddress(), sessionKey, nodeRegistry);
    tell(nodeRegistries, new RegistryActor.AddRegistrationMsg(nextMsgId(), nodeId, nodeRegistry));
    logger.info("accepted node connection request for node: " + nodeId);
    tellExternalized(connector,
        new ConnectionProtocol.NodeConnectedMsg(nextMsgId(), connectNodeMsg.getMsgId(), sessionKey,
            serverRegistry));
  }

  /**
   * Starts a reachability watch for the address, whose results come back as the AddressReachable
   * and AddressUnreachable messages handled above.
   */
  private void watchAddress(Address address) {
    if (address == null)
      throw new IllegalArgumentException("address is null");
    ReachabilityWatch.watchAddress(context(), address);
  }

  /**
   * Also drops the cached session key, so a stale key for this address cannot accept a later
   * request.
   */
  private void unwatchAddress(Address address) {
    if (address == null)
      throw new IllegalArgumentException("address is null");
    ReachabilityWatch.unwatchAddress(context(), address);
    reachableAddressSessionKeyMap.remove(address);
  }

  /**
   * Strict compatibility is tried first, then lax compatibility. A lax match still returns true,
   * but each such check also sends a durable warning advisory to all users that names the node and
   * both versions. If neither matches, the caller refuses with a version failure.
   */
  private boolean isVersionCompatible(String serverVersion, String nodeVersion, Node node) {
    if (AppVersionUtils.isAppVersionCompatibleStrict(serverVersion, nodeVersion)) {
      return true;
    } else if (AppVersionUtils.isAppVersionCompatibleLax(serverVersion, nodeVersion)) {
      // Only loosely compatible: allow the connection, but warn all users with a durable advisory.
      String advisoryTitle = "Mismatched Server/Node Version";
      String advisoryText = String.format(
          "Node \"%s\" (%s) was allowed to connect with a mismatched version because this appears to be a development build.  The server version is %s and the node version is %s.",
          node.getName(), node.getNodeId(), serverVersion, nodeVersion);
      AdvisoryParams ap = AdvisoryParamsBuilder.create(advisoryTitle, advisoryText)
          .asDurable().asWarning().finish();
      tell(advisoryForwarder, new AggTxAdvisoryForwarderActor.ForwardAdvisoryMsg(nextMsgId(), ap,
          AdvisoryForwarder.Type.ALL_USERS, node.getNodeId()));
      return true;
    } else {
      return false;
    }
  }

  /**
   * Replies to the sender of the message now being handled, in externalized form.
   */
  private void respondExternalized(Object msg) {
    tellExternalized(getSender(), msg);
  }

  private void tellExternalized(ActorRef recipient, Object msg) {
    recipient.tell(ConnectionProtocol.externalize(msg), getSelf());
  }

  /**
   * Tracks the connection state of one known node. The node counts as connecting while
   * pendingConnectRequest is set, connected while nodeRegistry is set, and disconnected when both
   * are null. Each setter clears the field belonging to the other state, so at most one of the two
   * is ever set.
   */
  private static final class Node
  {

    private final NodeId nodeId;

    private final boolean local;

    private final String nodeName;

    private Address address;

    private Integer sessionKey;

    private ImmutablePair<ActorRef, ConnectionProtocol.ConnectNodeMsg> pendingConnectRequest;

    private ActorRef nodeRegistry;

    public Node(NodeId nodeId, String nodeName, boolean local) {
      if (nodeId == null)
        throw new IllegalArgumentException("nodeId is null");
      if (nodeName == null)
        throw new IllegalArgumentException("nodeName is null");
      this.nodeId = nodeId;
      this.nodeName = nodeName;
      this.local = local;
    }

    public NodeId getNodeId() { return nodeId; }

    public String getName() { return nodeName; }

    public boolean isLocal() { return local; }

    public Address getAddress() { return address; }

    public Integer getSessionKey() { return sessionKey; }

    public ActorRef getNodeRegistry() { return nodeRegistry; }

    public ImmutablePair<ActorRef, ConnectionProtocol.ConnectNodeMsg> getPendingConnectRequest() { return pendingConnectRequest; }

    public boolean isConnecting() { return pendingConnectRequest != null; }

    public boolean isConnected() { return nodeRegistry != null; }

    public boolean isDisconnected() { return pendingConnectRequest == null && nodeRegistry == null; }

    /**
     * A remote node must have an address, while a local node may have none. Entering this state
     * clears the session key and registry, so isConnected becomes false.
     */
    public void setConnecting(Address address, ImmutablePair<ActorRef, ConnectionProtocol.ConnectNodeMsg> pendingConnectRequest) {
      if (!local && address == null)
        throw new IllegalArgumentException("address is null");
      if (pendingConnectRequest == null)
        throw new IllegalArgumentException("pendingConnectRequest is null");
      this.address = address;
      this.sessionKey = null;
      this.nodeRegistry = null;
      this.pendingConnectRequest = pendingConnectRequest;
    }

    /**
     * Clears the pending request and records the accepted key and registry; the key is later used
     * to detect mismatched duplicate requests.
     */
    public void setConnected(Address address, Integer sessionKey, ActorRef nodeRegistry) {
      if (!local && address == null)
        throw new IllegalArgumentException("address is null");
      if (sessionKey == null)
        throw new IllegalArgumentException("sessionKey is null");
      if (nodeRegistry == null)
        throw new IllegalArgumentException("nodeRegistry is null");
      this.address = address;
      this.sessionKey = sessionKey;
      this.pendingConnectRequest = null;
      this.nodeRegistry = nodeRegistry;
    }

    /**
     * Resets every variable field except the immutable identity, name and local flag, so the node
     * can start connecting again later.
     */
    public void setDisconnected() {
      this.address = null;
      this.sessionKey = null;
      this.pendingConnectRequest = null;
      this.nodeRegistry = null;
    }

  }

  /**
   * Announces a node with its id, name and whether it is local; the actor uses it only the first
   * time a given id is seen.
   */
  public static class NodeAddedMsg extends BasicEventMsg
  {

    private final NodeId nodeId;

    private final String nodeName;

    private final boolean local;

    public NodeAddedMsg(int id, NodeId nodeId, String nodeName, boolean local) {
      super(id);
      if (nodeId == null)
        throw new IllegalArgumentException("nodeId is null");
      if (nodeName == null)
        throw new IllegalArgumentException("nodeName is null");
      this.nodeId = nodeId;
      this.nodeName = nodeName;
      this.local = local;
    }

    public NodeId getNodeId() { return nodeId; }

    public String getNodeName() { return nodeName; }

    public boolean isLocal() { return local; }

  }

  /**
   * Tells the actor to forget a node and stop watching its address.
   */
  public static class NodeRemovedMsg extends BasicEventMsg
  {

    private final NodeId nodeId;

    public NodeRemovedMsg(int id, NodeId nodeId) {
      super(id);
      if (nodeId == null)
        throw new IllegalArgumentException("nodeId is null");
      this.nodeId = nodeId;
    }

    public NodeId getNodeId() { return nodeId; }

  }

}
