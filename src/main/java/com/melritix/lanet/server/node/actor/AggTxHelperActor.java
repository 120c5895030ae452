/*
 * Runs as an Akka actor that mirrors a two-level registry: a top registry maps node ids to
 * per-node registries, and each per-node registry maps service ids to service actors. The
 * constructor subscribes to the top registry, and each node learned from it is subscribed to in
 * turn. The resulting registration events keep two node caches and their service maps current, and
 * are fanned out as node and service events to watchers. It also answers lookups by chaining
 * asynchronous asks through onResponseOrUnreachable (device to node, node to registry, registry to
 * service). It relays service invocations too, turning an unreachable peer into a null or failure
 * result.
 */
package com.melritix.lanet.server.node.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.BasicEventMsg;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.BasicResponseMsg;
import com.melritix.lanet.server.akka.msg.EventMsg;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.RegistryActor;
import com.melritix.lanet.server.akka.util.bridge.Invocation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Watchers are identified only by the sender ActorRef of their watch message, so the same actor
 * must send the matching unwatch for it to take effect.
 */
public final class AggTxHelperActor extends AbstractActor {

  /**
   * Answers LookupNodeForDeviceMsg with the node a device serial maps to; it is used only as the
   * first hop of lookupNodeServiceForDevice.
   */
  private final ActorRef deviceNodeMapActor;
  /**
   * Top registry keyed by NodeId whose values are per-node registry actors; it is watched from
   * construction onward and is the first hop of lookupNodeService. A RegistryStateMsg from this
   * exact reference is read as a node list, and from any other sender as a service list.
   */
  private final ActorRef nodeRegistriesActor;

  /**
   * Senders of WatchNodesMsg; because this is a set, a repeated watch from the same actor is
   * neither stored twice nor replayed.
   */
  private final Set<ActorRef> nodeWatchers = new HashSet<>();
  /**
   * Service id to its watchers; an entry exists only while it has at least one watcher, since
   * unwatch drops emptied sets, so a null lookup means nobody to notify.
   */
  private final Map<ActorId, Set<ActorRef>> serviceWatcherMap = new HashMap<>();

  // Cache of node and service info.
  private Map<NodeId, NodeInfo> nodeIdInfoMap = new HashMap<>();
  /**
   * Reverse index of nodeIdInfoMap keyed by node registry, with both maps pointing at the same
   * NodeInfo. Service events carry no node id, so the sending registry is looked up here to find
   * their node; add and remove entries in both maps together.
   */
  private Map<ActorRef, NodeInfo> nodeRegistryInfoMap = new HashMap<>();

  /**
   * The watch request goes to the top registry before any message is processed, so its first
   * RegistryStateMsg seeds the node cache and later registration events keep it current.
   */
  private AggTxHelperActor(ActorRef deviceNodeMapActor, ActorRef nodeRegistriesActor) {
    if (deviceNodeMapActor == null) {
      throw new IllegalArgumentException("deviceNodeMapActor is null");
    }
    if (nodeRegistriesActor == null) {
      throw new IllegalArgumentException("nodeRegistriesActor is null");
    }
    this.deviceNodeMapActor = deviceNodeMapActor;
    this.nodeRegistriesActor = nodeRegistriesActor;
    tell(nodeRegistriesActor, new RegistryActor.WatchRegistryMsg(nextMsgId()));
  }

  /**
   * Props.create passes the two references to the private constructor by reflection, so their
   * order must match it; checking for null here fails at the caller instead of during actor
   * creation.
   */
  public static Props props(ActorRef deviceNodeMapActor, ActorRef nodeRegistriesActor) {
    if (deviceNodeMapActor == null) {
      throw new IllegalArgumentException("deviceNodeMapActor is null");
    }
    if (nodeRegistriesActor == null) {
      throw new IllegalArgumentException("nodeRegistriesActor is null");
    }
    return Props.create(AggTxHelperActor.class, deviceNodeMapActor, nodeRegistriesActor);
  }

  @Override
  protected boolean handleMsg(Object msg) {
    if (msg instanceof LookupNodeServiceForDeviceMsg) {
      lookupNodeServiceForDevice((LookupNodeServiceForDeviceMsg)msg, getSender());
    } else if (msg instanceof LookupNodeServiceMsg) {
      lookupNodeService((LookupNodeServiceMsg)msg, getSender());
    } else if (msg instanceof InvokeServiceMsg) {
      invokeService((InvokeServiceMsg)msg);
    } else if (msg instanceof WatchNodesMsg) {
      WatchNodesMsg watchMsg = (WatchNodesMsg)msg;
      ActorRef watcher = getSender();
      // Only a new watcher gets a replay of every cached node before the ack, so it starts with
      // the full set; e.g. with nodes A and B cached it receives NodeAddedMsg for A and B, in
      // HashMap order, then the ack.
      if (nodeWatchers.add(watcher)) {
        for (NodeId nodeId : nodeIdInfoMap.keySet()) {
          tell(watcher, new NodeAddedMsg(nextMsgId(), nodeId));
        }
      }
      ack(watchMsg);
    } else if (msg instanceof UnwatchNodesMsg) {
      UnwatchNodesMsg unwatchMsg = (UnwatchNodesMsg)msg;
      ActorRef watcher = getSender();
      // A leaving watcher gets a NodeRemovedMsg per cached node so it can drop its whole view; a
      // sender that was not watching gets just the ack.
      if (nodeWatchers.remove(watcher)) {
        for (NodeId nodeId : nodeIdInfoMap.keySet()) {
          // Generate node removed event.
          tell(watcher, new NodeRemovedMsg(nextMsgId(), nodeId));
        }
      }
      ack(unwatchMsg);
    } else if (msg instanceof WatchServiceMsg) {
      WatchServiceMsg watchMsg = (WatchServiceMsg)msg;
      ActorRef watcher = getSender();
      ActorId serviceId = watchMsg.getServiceId();
      // Created lazily on first watch; this is the only place entries are added to
      // serviceWatcherMap.
      Set<ActorRef> watchers = serviceWatcherMap.get(serviceId);
      if (watchers == null) {
        watchers = new HashSet<>();
        serviceWatcherMap.put(serviceId, watchers);
      }
      // Only a new watcher gets the replay: with nodes A and B cached and only A hosting the
      // service, it receives one ServiceAddedMsg for A then the ack, and repeating the same watch
      // yields only the ack.
      if (watchers.add(watcher)) {
        // Report the service on each known node.
        for (NodeInfo nodeInfo : nodeIdInfoMap.values()) {
          ActorRef service = nodeInfo.getServiceMap().get(serviceId);
          if (service != null) {
            tell(watcher, new ServiceAddedMsg(nextMsgId(), nodeInfo.getNodeId(), serviceId, service));
          }
        }
      }
      ack(watchMsg);
    } else if (msg instanceof UnwatchServiceMsg) {
      UnwatchServiceMsg unwatchMsg = (UnwatchServiceMsg)msg;
      ActorRef watcher = getSender();
      ActorId serviceId = unwatchMsg.getServiceId();
      Set<ActorRef> watchers = serviceWatcherMap.get(serviceId);
      if (watchers != null) {
        if (watchers.remove(watcher)) {
          if (watchers.isEmpty()) {
            // Drop the entry once no watchers remain.
            serviceWatcherMap.remove(serviceId);
          }
          // Report the service on each known node.
          for (NodeInfo nodeInfo : nodeIdInfoMap.values()) {
            // Only the departing watcher is told, mirroring the replay it got when it started
            // watching; the other watchers see nothing.
            ActorRef service = nodeInfo.getServiceMap().get(serviceId);
            if (service != null) {
              tell(watcher, new ServiceRemovedMsg(nextMsgId(), nodeInfo.getNodeId(), serviceId, service));
            }
          }
        }
      }
      ack(unwatchMsg);
    } else if (msg instanceof RegistryActor.RegistrationAddedMsg) {
      RegistryActor.RegistrationAddedMsg addedMsg = (RegistryActor.RegistrationAddedMsg)msg;
      Object key = addedMsg.getKey();
      if (key instanceof NodeId) {
        // Watch the added node's registry for service events.
        NodeId nodeId = (NodeId)key;
        ActorRef nodeRegistry = addedMsg.getActorRef();
        tell(nodeRegistry, new RegistryActor.WatchRegistryMsg(nextMsgId()));
        NodeInfo nodeInfo = new NodeInfo(nodeId, nodeRegistry);
        // A duplicate replaces the cached NodeInfo with a fresh one, dropping the services known
        // for it, and is only logged.
        if (nodeIdInfoMap.put(nodeId, nodeInfo) != null) {
          logger.warning("received node added event, but node info exists for node id");
        }
        if (nodeRegistryInfoMap.put(nodeRegistry, nodeInfo) != null) {
          logger.warning("received node added event, but node info exists for node registry");
        }
        if (!nodeWatchers.isEmpty()) {
          // Generate node added event.
          EventMsg event = new NodeAddedMsg(nextMsgId(), nodeId);
          for (ActorRef watcher : nodeWatchers) {
            tell(watcher, event);
          }
        }
      } else if (key instanceof ActorId) {
        // Service events carry only the service id, so the node is found from which registry sent
        // the message.
        ActorRef nodeRegistry = getSender();
        NodeInfo nodeInfo = nodeRegistryInfoMap.get(nodeRegistry);
        if (nodeInfo == null) {
          // Ignore add for unknown node.
          logger.warning("received service added event for unknown node registry");
        } else {
          NodeId nodeId = nodeInfo.getNodeId();
          ActorId serviceId = (ActorId)key;
          ActorRef service = addedMsg.getActorRef();
          // A repeat for the same service id overwrites the stored reference with the new one and
          // is only logged; watchers are still notified.
          if (nodeInfo.getServiceMap().put(serviceId, addedMsg.getActorRef()) != null) {
            logger.warning("received service added event, but service already exists for nodeId/serviceId");
          }
          Set<ActorRef> watchers = serviceWatcherMap.get(serviceId);
          if (watchers != null) {
            // Generate service added event.
            EventMsg event = new ServiceAddedMsg(nextMsgId(), nodeId, serviceId, service);
            for (ActorRef watcher : watchers) {
              tell(watcher, event);
            }
          }
        }
      } else {
        logger.warning("unexpected key: " + key);
      }
    } else if (msg instanceof RegistryActor.RegistrationRemovedMsg) {
      RegistryActor.RegistrationRemovedMsg removedMsg = (RegistryActor.RegistrationRemovedMsg)msg;
      Object key = removedMsg.getKey();
      if (key instanceof NodeId) {
        // Cleanup node and service info.
        NodeId nodeId = (NodeId)key;
        // Removing by node id also tells whether the node was known; the returned NodeInfo
        // supplies the registry and services to clean up.
        NodeInfo nodeInfo = nodeIdInfoMap.remove(nodeId);
        if (nodeInfo == null) {
          // Ignore remove for unknown node.
          logger.warning("registration removed for unknown node: " + nodeId);
        } else {
          // Stop watching node registry.
          ActorRef nodeRegistry = nodeInfo.getNodeRegistry();
          // Unsubscribing stops the dropped registry's later events; any that still arrive find no
          // entry in nodeRegistryInfoMap and are logged and ignored.
          tell(nodeRegistry, new RegistryActor.UnwatchRegistryMsg(nextMsgId()));
          if (nodeRegistryInfoMap.remove(nodeRegistry) == null) {
            logger.warning("missing entry for node registry");
          }
          // Generate service removed events.
          for (Map.Entry<ActorId, ActorRef> entry : nodeInfo.getServiceMap().entrySet()) {
            // Service removals for the node's services are all sent before the node removal, so a
            // watcher of both sees services gone before their node; the service map itself is
            // discarded with the NodeInfo.
            ActorId serviceId = entry.getKey();
            Set<ActorRef> watchers = serviceWatcherMap.get(serviceId);
            if (watchers != null) {
              EventMsg event = new ServiceRemovedMsg(nextMsgId(), nodeId, serviceId, entry.getValue());
              for (ActorRef watcher : watchers) {
                tell(watcher, event);
              }
            }
          }
          if (!nodeWatchers.isEmpty()) {
            // Generate node removed event.
            EventMsg event = new NodeRemovedMsg(nextMsgId(), nodeId);
            for (ActorRef watcher : nodeWatchers) {
              tell(watcher, event);
            }
          }
        }
      } else if (key instanceof ActorId) {
        ActorId serviceId = (ActorId)key;
        ActorRef nodeRegistry = getSender();
        // The node is found by sender, as in the added case; watchers are notified even when the
        // service map had no entry.
        NodeInfo nodeInfo = nodeRegistryInfoMap.get(nodeRegistry);
        if (nodeInfo == null) {
          // Ignore remove of unknown registration.
          logger.warning("service removed for unknown node: " + nodeRegistry);
        } else {
          NodeId nodeId = nodeInfo.getNodeId();
          // The reference comes from the event, not the cache, so the removal event can be built
          // even when the cached entry is missing.
          ActorRef service = removedMsg.getActorRef();
          if (nodeInfo.getServiceMap().remove(serviceId) == null) {
            logger.warning("missing entry for node service");
          }
          Set<ActorRef> watchers = serviceWatcherMap.get(serviceId);
          if (watchers != null) {
            // Generate service removed event.
            EventMsg event = new ServiceRemovedMsg(nextMsgId(), nodeId, serviceId, service);
            for (ActorRef watcher : watchers) {
              tell(watcher, event);
            }
          }
        }
      } else {
        logger.warning("unexpected key: " + key);
      }
    } else if (msg instanceof RegistryActor.RegistryStateMsg) {
      RegistryActor.RegistryStateMsg stateMsg = (RegistryActor.RegistryStateMsg)msg;
      ActorRef sender = getSender();
      // Reference identity separates the two kinds of snapshot: the top registry's lists nodes,
      // and any other sender's lists its services. The casts expect NodeId and ActorId keys
      // respectively, and a key of another type makes the cast throw.
      if (sender == nodeRegistriesActor) {
        for (Map.Entry<Object, ActorRef> entry : stateMsg.getActorMap().entrySet()) {
          NodeId nodeId = (NodeId)entry.getKey();
          ActorRef nodeRegistry = entry.getValue();
          // Each node in the snapshot is handled like a RegistrationAddedMsg with a NodeId key: it
          // is subscribed to, cached in both maps and announced.
          tell(nodeRegistry, new RegistryActor.WatchRegistryMsg(nextMsgId()));
          NodeInfo nodeInfo = new NodeInfo(nodeId, nodeRegistry);
          if (nodeIdInfoMap.put(nodeId, nodeInfo) != null) {
            logger.warning("received node added event, but node info exists for node id");
          }
          if (nodeRegistryInfoMap.put(nodeRegistry, nodeInfo) != null) {
            logger.warning("received node added event, but node info exists for node registry");
          }
          if (!nodeWatchers.isEmpty()) {
            // Generate node added event.
            EventMsg event = new NodeAddedMsg(nextMsgId(), nodeId);
            for (ActorRef watcher : nodeWatchers) {
              tell(watcher, event);
            }
          }
        }
      } else {
        // A snapshot from a registry absent from nodeRegistryInfoMap is dropped, so its services
        // are not cached.
        NodeInfo nodeInfo = nodeRegistryInfoMap.get(sender);
        if (nodeInfo == null) {
          // Ignore state from unknown registry.
          logger.warning("received registry state for unknown registry: " + sender);
        } else {
          NodeId nodeId = nodeInfo.getNodeId();
          Map<ActorId, ActorRef> serviceMap = nodeInfo.getServiceMap();
          for (Map.Entry<Object, ActorRef> entry : stateMsg.getActorMap().entrySet()) {
            ActorId serviceId = (ActorId)entry.getKey();
            ActorRef service = entry.getValue();
            // Snapshot entries are merged into the service map rather than replacing it; an entry
            // already present is overwritten and logged, and watchers still get a ServiceAddedMsg.
            if (serviceMap.put(serviceId, service) != null) {
              logger.warning("received duplicate service added event");
            }
            Set<ActorRef> watchers = serviceWatcherMap.get(serviceId);
            if (watchers != null) {
              // Generate service added event.
              EventMsg event = new ServiceAddedMsg(nextMsgId(), nodeId, serviceId, service);
              for (ActorRef watcher : watchers) {
                tell(watcher, event);
              }
            }
          }
        }
      }
    } else {
      return false;
    }
    return true;
  }

  /**
   * Resolves a device's service in two stages: device serial to node via deviceNodeMapActor, then
   * node to service by reusing lookupNodeService with this actor as requester. The requester gets
   * a LookupNodeServiceForDeviceResultMsg that echoes the request's id, serial, actor id and data.
   */
  private void lookupNodeServiceForDevice(final LookupNodeServiceForDeviceMsg request, final ActorRef requester) {
    final int msgId = nextMsgId();
    tell(deviceNodeMapActor, new DeviceNodeMapActor.LookupNodeForDeviceMsg(msgId, request.getDeviceSerial()));
    onResponseOrUnreachable(msgId, deviceNodeMapActor, new MsgProcessor() {
      @Override
      public void process(Object msg) throws Exception {
        // A null node id, whether from Unreachable or from the reply itself, ends the lookup with
        // a failure result.
        final NodeId nodeId = getNodeIdLookupResult(msg);
        if (nodeId == null) {
          // Tell requester of failure.
          sendResult(null, null);
        } else {
          final int msgId = nextMsgId();
          // This calls lookupNodeService directly rather than messaging itself, passing getSelf()
          // as requester. Its LookupNodeServiceResultMsg carries msgId as request id, which the
          // callback below waits for from getSelf().
          lookupNodeService(new LookupNodeServiceMsg(msgId, nodeId, request.getActorId(), null), getSelf());
          onResponseOrUnreachable(msgId, getSelf(), new MsgProcessor() {
            @Override
            public void process(Object msg) throws Exception {
              // The service is null when either registry hop failed; sendResult then nulls the
              // node id too.
              ActorRef service = ((LookupNodeServiceResultMsg)msg).getService();
              sendResult(nodeId, service);
            }
          });
        }
      }

      private NodeId getNodeIdLookupResult(Object msg) {
        return (msg instanceof Unreachable) ?
            null : ((DeviceNodeMapActor.LookupNodeForDeviceResultMsg)msg).getNodeId();
      }

      private void sendResult(NodeId nodeId, ActorRef service) {
        // E.g. a node that is found with a null service is sent as (null, null), so callers can
        // test either field for failure.
        if (nodeId == null || service == null) {
          // nodeId and service must both be null or not.
          nodeId = null;
          service = null;
        }
        tell(requester, new LookupNodeServiceForDeviceResultMsg(nextMsgId(), request.getMsgId(),
            request.getDeviceSerial(), request.getActorId(), request.getData(), nodeId, service));
      }
    });
  }

  /**
   * Two hops: the top registry maps the node id to its registry, then that registry maps the actor
   * id to the service. The caches are not consulted, so the answer reflects the registries when
   * they are asked. A null service in the LookupNodeServiceResultMsg reports failure at either
   * hop, and the request data is echoed back unchanged.
   */
  private void lookupNodeService(final LookupNodeServiceMsg request, final ActorRef requester) {
    final int msgId = nextMsgId();
    tell(nodeRegistriesActor, new RegistryActor.LookupRegistrationMsg(msgId, request.getNodeId()));
    onResponseOrUnreachable(msgId, nodeRegistriesActor, new MsgProcessor() {
      @Override
      public void process(Object msg) throws Exception {
        ActorRef nodeRegistry = getLookupResult(msg);
        if (nodeRegistry == null) {
          // Tell requester of failure.
          sendResult(null);
        } else {
          final int msgId = nextMsgId();
          tell(nodeRegistry, new RegistryActor.LookupRegistrationMsg(msgId, request.getActorId()));
          onResponseOrUnreachable(msgId, nodeRegistry, new MsgProcessor() {
            @Override
            public void process(Object msg) throws Exception {
              sendResult(getLookupResult(msg));
            }
          });
        }
      }

      private ActorRef getLookupResult(Object msg) {
        // Unreachable counts as not found; otherwise the registry's answer, possibly null, is
        // passed through.
        return (msg instanceof Unreachable) ? null : ((RegistryActor.LookupRegistrationResultMsg)msg).getActorRef();
      }

      private void sendResult(ActorRef service) {
        // The reply's request id is the original request's msgId, which is what
        // lookupNodeServiceForDevice waits for when it is the requester.
        tell(requester, new LookupNodeServiceResultMsg(nextMsgId(), request.getMsgId(),
            request.getNodeId(), request.getActorId(), request.getData(), service));
      }
    });
  }

  /**
   * Forwards the invocation to the service under a fresh msgId and relays the outcome to the
   * caller named in the request, not to the sender, with the request's msgId as response id. An
   * unreachable service becomes a failure Result holding NodeUnavailableException.
   */
  private void invokeService(final InvokeServiceMsg request) {
    int msgId = nextMsgId();
    tell(request.getService(), new InvocationMsg(msgId, request.getInvocation()));
    onResponseOrUnreachable(msgId, request.getService(), new MsgProcessor() {
      @Override
      public void process(Object msg) throws Exception {
        Result<?> result = (msg instanceof Unreachable) ?
            Result.failure(new NodeUnavailableException("service no longer available")) :
            ((ResultMsg)msg).getResult();
        tell(request.getCaller(), new ResultMsg(nextMsgId(), request.getMsgId(), result));
      }
    });
  }

  /**
   * Cached view of one node: its id, its registry actor and a mutable service map that handleMsg
   * edits in place through getServiceMap.
   */
  private static class NodeInfo {
    private final NodeId nodeId;
    private final ActorRef nodeRegistry;
    private final Map<ActorId, ActorRef> serviceMap = new HashMap<>();

    public NodeInfo(NodeId nodeId, ActorRef nodeRegistry) {
      if (nodeId == null) {
        throw new IllegalArgumentException("nodeId is null");
      }
      if (nodeRegistry == null) {
        throw new IllegalArgumentException("nodeRegistry is null");
      }
      this.nodeId = nodeId;
      this.nodeRegistry = nodeRegistry;
    }

    public NodeId getNodeId() {
      return nodeId;
    }

    public ActorRef getNodeRegistry() {
      return nodeRegistry;
    }

    public Map<ActorId, ActorRef> getServiceMap() {
      return serviceMap;
    }
  }

  /**
   * Request for the service registered under actorId on the given node; data is carried along and
   * echoed back in the result.
   */
  public static final class LookupNodeServiceMsg extends BasicRequestMsg {
    private final NodeId nodeId;
    private final ActorId actorId;
    private final Object data;

    public LookupNodeServiceMsg(int msgId, NodeId nodeId, ActorId actorId, Object data) {
      super(msgId);
      if (nodeId == null) {
        throw new IllegalArgumentException("nodeId is null");
      }
      if (actorId == null) {
        throw new IllegalArgumentException("actorId is null");
      }
      this.nodeId = nodeId;
      this.actorId = actorId;
      this.data = data;
    }

    public NodeId getNodeId() {
      return nodeId;
    }

    public ActorId getActorId() {
      return actorId;
    }

    public Object getData() {
      return data;
    }
  }

  /**
   * Reply to LookupNodeServiceMsg; service is null when either lookup hop failed or was
   * unreachable.
   */
  public static final class LookupNodeServiceResultMsg extends BasicResponseMsg {
    private final NodeId nodeId;
    private final ActorId actorId;
    private final Object data;
    private final ActorRef service;

    public LookupNodeServiceResultMsg(int msgId, int requestId, NodeId nodeId, ActorId actorId, Object data,
        ActorRef service) {
      super(msgId, requestId);
      if (nodeId == null) {
        throw new IllegalArgumentException("nodeId is null");
      }
      if (actorId == null) {
        throw new IllegalArgumentException("actorId is null");
      }
      this.nodeId = nodeId;
      this.actorId = actorId;
      this.data = data;
      this.service = service;
    }

    public NodeId getNodeId() {
      return nodeId;
    }

    public ActorId getActorId() {
      return actorId;
    }

    public Object getData() {
      return data;
    }

    public ActorRef getService() {
      return service;
    }
  }

  /**
   * Request to find the node serving a device and the service under actorId on it; the
   * three-argument form leaves data null.
   */
  public static final class LookupNodeServiceForDeviceMsg extends BasicRequestMsg {
    private final DeviceSerial deviceSerial;
    private final ActorId actorId;
    private final Object data;

    public LookupNodeServiceForDeviceMsg(int msgId, DeviceSerial deviceSerial, ActorId actorId) {
      this(msgId, deviceSerial, actorId, null);
    }

    public LookupNodeServiceForDeviceMsg(int msgId, DeviceSerial deviceSerial, ActorId actorId, Object data) {
      super(msgId);
      if (deviceSerial == null) {
       throw new IllegalArgumentException("deviceSerial is null");
      }
      if (actorId == null) {
        throw new IllegalArgumentException("actorId is null");
      }
      this.deviceSerial = deviceSerial;
      this.actorId = actorId;
      this.data = data;
    }

    public DeviceSerial getDeviceSerial() {
      return deviceSerial;
    }

    public ActorId getActorId() {
      return actorId;
    }

    public Object getData() {
      return data;
    }
  }

  /**
   * Reply to LookupNodeServiceForDeviceMsg; as sent by this actor, nodeId and service are both set
   * on success and both null on failure.
   */
  public static final class LookupNodeServiceForDeviceResultMsg extends BasicResponseMsg {
    private final DeviceSerial deviceSerial;
    private final ActorId actorId;
    private final Object data;
    private final NodeId nodeId;
    private final ActorRef service;

    public LookupNodeServiceForDeviceResultMsg(int msgId, int requestId, DeviceSerial deviceSerial, ActorId actorId,
        Object data, NodeId nodeId, ActorRef service) {
      super(msgId, requestId);
      if (deviceSerial == null) {
       throw new IllegalArgumentException("deviceSerial is null");
      }
      if (actorId == null) {
        throw new IllegalArgumentException("actorId is null");
      }
      this.deviceSerial = deviceSerial;
      this.actorId = actorId;
      this.data = data;
      this.nodeId = nodeId;
      this.service = service;
    }

    public DeviceSerial getDeviceSerial() {
      return deviceSerial;
    }

    public ActorId getActorId() {
      return actorId;
    }

    public Object getData() {
      return data;
    }

    public NodeId getNodeId() {
      return nodeId;
    }

    public ActorRef getService() {
      return service;
    }
  }

  /**
   * Asks this actor to run the invocation on service and send the ResultMsg to caller; naming the
   * caller lets the reply go to an actor other than the sender.
   */
  public static final class InvokeServiceMsg extends BasicRequestMsg {
    private final ActorRef caller;
    private final ActorRef service;
    private final Invocation invocation;

    public InvokeServiceMsg(int msgId, ActorRef caller, ActorRef service, Invocation invocation) {
      super(msgId);
      if (caller == null) {
        throw new IllegalArgumentException("caller is null");
      }
      if (service == null) {
        throw new IllegalArgumentException("service is null");
      }
      if (invocation == null) {
        throw new IllegalArgumentException("invocation is null");
      }
      this.caller = caller;
      this.service = service;
      this.invocation = invocation;
    }

    public ActorRef getCaller() {
      return caller;
    }

    public ActorRef getService() {
      return service;
    }

    public Invocation getInvocation() {
      return invocation;
    }
  }

  // Request to start watching for node events.
  public static final class WatchNodesMsg extends BasicRequestMsg {
    public WatchNodesMsg(int msgId) {
      super(msgId);
    }
  }

  // Request to stop watching for node events.
  public static final class UnwatchNodesMsg extends BasicRequestMsg {
    public UnwatchNodesMsg(int msgId) {
      super(msgId);
    }
  }

  /**
   * Sent to node watchers when a node is learned, and replayed to each new watcher for every
   * cached node.
   */
  public static final class NodeAddedMsg extends BasicEventMsg {
    private final NodeId nodeId;

    public NodeAddedMsg(int msgId, NodeId nodeId) {
      super(msgId);
      if (nodeId == null) {
        throw new IllegalArgumentException("nodeId is null");
      }
      this.nodeId = nodeId;
    }

    public NodeId getNodeId() {
      return nodeId;
    }
  }

  /**
   * Sent to node watchers when a node goes away, and to an unwatching watcher for every cached
   * node.
   */
  public static final class NodeRemovedMsg extends BasicEventMsg {
    private final NodeId nodeId;

    public NodeRemovedMsg(int msgId, NodeId nodeId) {
      super(msgId);
      if (nodeId == null) {
        throw new IllegalArgumentException("nodeId is null");
      }
      this.nodeId = nodeId;
    }

    public NodeId getNodeId() {
      return nodeId;
    }
  }

  /**
   * Subscribes the sender to additions and removals of services with this id on any node, with a
   * replay of those already cached.
   */
  public static final class WatchServiceMsg extends BasicRequestMsg {
    private final ActorId serviceId;

    public WatchServiceMsg(int msgId, ActorId serviceId) {
      super(msgId);
      if (serviceId == null) {
        throw new IllegalArgumentException("serviceId is null");
      }
      this.serviceId = serviceId;
    }

    public ActorId getServiceId() {
      return serviceId;
    }
  }

  public static final class UnwatchServiceMsg extends BasicRequestMsg {
    private final ActorId serviceId;

    public UnwatchServiceMsg(int msgId, ActorId serviceId) {
      super(msgId);
      if (serviceId == null) {
        throw new IllegalArgumentException("serviceId is null");
      }
      this.serviceId = serviceId;
    }

    public ActorId getServiceId() {
      return serviceId;
    }
  }

  /**
   * Reports a service under serviceId on nodeId, either as it appears or as replay to a new
   * watcher.
   */
  public static final class ServiceAddedMsg extends BasicEventMsg {
    private final NodeId nodeId;
    private final ActorId serviceId;
    private final ActorRef service;

    public ServiceAddedMsg(int msgId, NodeId nodeId, ActorId serviceId, ActorRef service) {
      super(msgId);
      if (nodeId == null) {
        throw new IllegalArgumentException("nodeId is null");
      }
      if (serviceId == null) {
        throw new IllegalArgumentException("serviceId is null");
      }
      if (service == null) {
         throw new IllegalArgumentException("service is null");
      }
      this.nodeId = nodeId;
      this.serviceId = serviceId;
      this.service = service;
    }

    public NodeId getNodeId() {
      return nodeId;
    }

    public ActorId getServiceId() {
      return serviceId;
    }

    public ActorRef getService() {
      return service;
    }
  }

  /**
   * Reports a service gone from nodeId, either as it disappears, when its node is removed or as
   * the unwatch counterpart of the replay.
   */
  public static final class ServiceRemovedMsg extends BasicEventMsg {
    private final NodeId nodeId;
    private final ActorId serviceId;
    private final ActorRef service;

    public ServiceRemovedMsg(int msgId, NodeId nodeId, ActorId serviceId, ActorRef service) {
      super(msgId);
      if (nodeId == null) {
        throw new IllegalArgumentException("nodeId is null");
      }
      if (serviceId == null) {
        throw new IllegalArgumentException("serviceId is null");
      }
      if (service == null) {
         throw new IllegalArgumentException("service is null");
      }
      this.nodeId = nodeId;
      this.serviceId = serviceId;
      this.service = service;
    }

    public NodeId getNodeId() {
      return nodeId;
    }

    public ActorId getServiceId() {
      return serviceId;
    }

    public ActorRef getService() {
      return service;
    }
  }
}
