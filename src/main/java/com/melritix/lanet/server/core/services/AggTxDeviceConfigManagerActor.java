/*
 * Aggregates device configuration management across the cluster's nodes by sitting between local
 * callers and one remote node service actor per node. The helper actor reports node service actors
 * as they come and go, and the actor keeps two-way maps between nodes and their actors.
 * Replication calls sent by nodes keep a per-node cache of restore infos, and the actor re-emits
 * each change to local replicable listeners under its own sequence number. Calls from any other
 * source are either answered from that cache or forwarded to the node that owns the device, found
 * through the device-node map actor. Forwarded calls are tracked per node until answered, so that
 * losing a node fails them with NodeUnavailableException.
 */
package com.melritix.lanet.server.core.services;

import akka.actor.ActorRef;
import akka.actor.IllegalActorStateException;
import akka.actor.Props;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerEvent;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerListener;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.replication.OobReplicable;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.Msg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.core.deviceconfig.manager.NodeDeviceConfigManager;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;
import com.melritix.lanet.server.node.actor.DeviceNodeMapActor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AggTxDeviceConfigManagerActor extends AbstractActor {

  /**
   * Acknowledgement sent to a node service actor when it has been added as a service reference.
   */
  public static class AddedListenerMsg implements Msg {

    private final int msgId;
    private final NodeId nodeId;

    public AddedListenerMsg(final int msgId, NodeId nodeId) {
      ValidationUtils.checkNull(nodeId);
      this.msgId = msgId;
      this.nodeId = nodeId;
    }

    @Override
    public int getMsgId() {
      return msgId;
    }

    public NodeId getNodeId() {
      return nodeId;
    }

  }

  /**
   * Actor asked for the node that owns a device serial before any device-specific call is
   * forwarded.
   */
  private final ActorRef deviceNodeMap;
  /**
   * Kept in step with actorRefToNodeIdMap: both are filled by ServiceAddedMsg and emptied by
   * ServiceRemovedMsg, so a node is registered exactly when it appears in both maps.
   */
  private final Map<NodeId, ActorRef> nodeIdToActorRefMap = new HashMap<>();
  private final Map<ActorRef, NodeId> actorRefToNodeIdMap = new HashMap<>();
  /**
   * Replication updates that a registered node sent before its first state event, held in arrival
   * order until that state event replays them.
   */
  private final Map<NodeId, List<InvocationMsg>> nodeToStashedMessagesMap = new HashMap<>();
  /**
   * Cached restore infos per node and device. A node having an entry here also marks that its
   * state has been received, which switches shouldStashNodeMessages off for that node.
   */
  private final Map<NodeId, Map<DeviceSerial, RestoreInfo>> nodesRestoreInfoMap = new HashMap<>();
  /**
   * Local counter, pre-incremented once for every update event emitted to replicableListeners, and
   * reported as the sequence number of getOobReplicableState snapshots.
   */
  private long sequenceNumber = 0;
  /**
   * Listeners registered and removed through NodeDeviceConfigManagerHandler; each add and remove
   * is answered with a success result.
   */
  private final List<DeviceConfigManagerListener> deviceConfigListeners = new ArrayList<>();
  /**
   * Receivers of every restore-info update this actor emits, registered through
   * OobReplicableHandlers.
   */
  private final List<ReplicableListener> replicableListeners = new ArrayList<>();
  /**
   * For each node, maps the client request id to the original sender and invocation of every
   * request forwarded to that node and not yet answered.
   */
  private final Map<NodeId, Map<Integer, Pair<ActorRef, InvocationMsg>>> deviceNodeRequestMsgIdToSenderInvocationPairMap = new HashMap<>();

  /**
   * Stores the map actor and sends the helper a WatchServiceMsg for the given rx actor id; the
   * ServiceAddedMsg and ServiceRemovedMsg handled in handleMsg carry node service actors from that
   * helper. All three arguments must be non-null.
   */
  private AggTxDeviceConfigManagerActor(ActorRef deviceNodeMap, ActorRef aggTxHelperActor, ActorId rxActorId) {
    logDebugMessage("Constructing " + this.getClass().getSimpleName());
    ValidationUtils.checkNull(deviceNodeMap);
    ValidationUtils.checkNull(aggTxHelperActor);
    ValidationUtils.checkNull(rxActorId);
    this.deviceNodeMap = deviceNodeMap;
    tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), rxActorId));
    logDebugMessage("Constructed " + this.getClass().getSimpleName());
  }

  /**
   * Passes the three references through to the private constructor, so the actor is only created
   * by the actor system from these Props.
   */
  public static Props props(ActorRef deviceNodeMap, ActorRef aggTxHelperActor, ActorId rxActorId) {
    return Props.create(AggTxDeviceConfigManagerActor.class, deviceNodeMap, aggTxHelperActor, rxActorId);
  }

  private void logDebugMessage(String message) {
  }

  private void logDebugInvocationMessage(String message, InvocationMsg invocationMsg) {
  }

  /**
   * True only for a node whose service actor is registered but whose state event has not arrived
   * yet. Example: right after ServiceAddedMsg clears the node's cache entry, updates are stashed;
   * once a state event stores the cache, updates are applied directly. Updates from a node that is
   * not registered are also applied directly.
   */
  private boolean shouldStashNodeMessages(NodeId nodeId) {
    return nodeIdToActorRefMap.keySet().contains(nodeId) && !nodesRestoreInfoMap.containsKey(nodeId);
  }

  /**
   * Builds a map that keeps the order of the given list; a null or empty list gives an empty map,
   * and a serial listed twice keeps the later restore info.
   */
  private Map<DeviceSerial, RestoreInfo> createDeviceRestoreInfoMap(List<RestoreInfo> restoreInfos) {
    Map<DeviceSerial, RestoreInfo> deviceRestoreInfoMap = new LinkedHashMap<>();
    if (restoreInfos != null && !restoreInfos.isEmpty()) {
      for (RestoreInfo restoreInfo : restoreInfos) {
        DeviceSerial deviceSerial = restoreInfo.getDeviceSerial();
        deviceRestoreInfoMap.put(deviceSerial, restoreInfo);
      }
    }
    return deviceRestoreInfoMap;
  }

  @Override
  protected boolean handleMsg(Object msg) {
    if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
      AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
      ActorRef nodeServiceActorRef = addedMsg.getService();
      NodeId nodeId = addedMsg.getNodeId();
      // Dropping the node's cache makes every later update from that node wait in the stash until
      // the node resends its full state.
      if (nodesRestoreInfoMap.containsKey(nodeId)) {
        nodesRestoreInfoMap.remove(nodeId);
      }
      int msgId = nextMsgId();
      AddedListenerMsg addedMsgAck = new AddedListenerMsg(msgId, nodeId);
      // The acknowledgement goes out even when the same service actor was already registered.
      tell(nodeServiceActorRef, addedMsgAck);
      if (!actorRefToNodeIdMap.containsKey(nodeServiceActorRef)) {
        actorRefToNodeIdMap.put(nodeServiceActorRef, nodeId);
        nodeIdToActorRefMap.put(nodeId, nodeServiceActorRef);
        logDebugMessage("Added service AggRxDeviceConfigManagerActor " + nodeServiceActorRef.toString() +
          " reference (" + nodeId + ")");
      } else {
        logDebugMessage("AggRxDeviceConfigManagerActor " + nodeServiceActorRef.toString() +
          " already added as a service reference");
      }
      return true;
    } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
      AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
      ActorRef nodeServiceActorRef = removedMsg.getService();
      // An actor that was never registered yields null, which leaves all node state alone and
      // answers no requests.
      NodeId nodeId = actorRefToNodeIdMap.remove(nodeServiceActorRef);
      if (nodeId != null) {
        nodeIdToActorRefMap.remove(nodeId);
        nodesRestoreInfoMap.remove(nodeId);
        nodeToStashedMessagesMap.remove(nodeId);
        // Each call forwarded to this node and not yet answered is failed back to its caller under
        // the caller's own request id. The reply handler in forwardMessageInvocation then finds no
        // entry and sends nothing more.
        Map<Integer, Pair<ActorRef, InvocationMsg>> msgIdInvocationPairMap = deviceNodeRequestMsgIdToSenderInvocationPairMap.remove(nodeId);
        if (msgIdInvocationPairMap != null) {
          for (Map.Entry<Integer, Pair<ActorRef, InvocationMsg>> entry : msgIdInvocationPairMap.entrySet()) {
            int requestId = entry.getKey();
            Pair<ActorRef, InvocationMsg> invocationPair = entry.getValue();
            ActorRef originalSender = invocationPair.getFirst();
            int msgId = nextMsgId();
            Result result = Result.failure(new NodeUnavailableException());
            ResultMsg resultMsg = new ResultMsg(msgId, requestId, result);
            tell(originalSender, resultMsg, getSelf());
          }
        }
      }
      logDebugMessage("Removed AggRxDeviceConfigManagerActor node service with ID " + nodeId);
      return true;
    } else if (msg instanceof InvocationMsg) {
      InvocationMsg invocationMsg = (InvocationMsg) msg;
      Method method = invocationMsg.getMethod();
      Class<?> declaringClass = method.getDeclaringClass();
      Object sourceId = invocationMsg.getSourceId();
      // Only calls whose source id is a NodeId count as node replication traffic. Any other
      // NodeId-sourced call falls through to the unhandled branch.
      if (sourceId instanceof NodeId) {
        NodeId nodeId = (NodeId) sourceId;
        if (declaringClass.equals(ReplicableListener.class) && method.getName().equals("replicableEvent")) {
          Object[] args = invocationMsg.getArgs();
          ReplicableEvent<List<RestoreInfo>, DeviceConfigManagerEvent> event = (ReplicableEvent) args[0];
          // A state event carries the node's full restore-info list and its sequence number in the
          // node's numbering. An update event carries a single change.
          if (event.isState()) {
            logDebugInvocationMessage("Processing ReplicableEvent state invocation message", invocationMsg);
            long stateSequenceNumber = event.getSequenceNumber();
            List<RestoreInfo> state = event.getState();
            // Built before the replay below, so stashed changes newer than the state overwrite or
            // remove entries in it.
            Map<DeviceSerial, RestoreInfo> deviceToRestoreInfoMap = createDeviceRestoreInfoMap(state);
            for (RestoreInfo update : state) {
              // Send separate events that indicate new restore infos (others could be cached already)
              DeviceConfigManagerEvent updateEvent = new DeviceConfigManagerEvent(DeviceConfigManagerEvent.Type.DEVICE_RESTORE_INFO_CHANGED,
                  update.getDeviceSerial(), update);
              // TODO : How should this update event sequence number be assigned ? Tricky.
              event = ReplicableEvent.createUpdateEvent(++sequenceNumber, updateEvent);
              for (ReplicableListener listener : replicableListeners) {
                listener.replicableEvent(event);
              }
            }
            // Removing the stash here means each stashed message is replayed at most once.
            List<InvocationMsg> stashedMessages = nodeToStashedMessagesMap.remove(nodeId);
            if (stashedMessages != null && !stashedMessages.isEmpty()) {
              for (InvocationMsg invocationMessage : stashedMessages) {
                Object[] stashedArgs = invocationMessage.getArgs();
                ReplicableEvent<List<RestoreInfo>, DeviceConfigManagerEvent> stashedReplicableEvent =
                  (ReplicableEvent) stashedArgs[0];
                long stashedSequenceNumber = stashedReplicableEvent.getSequenceNumber();
                // Stashed updates the state already includes are skipped. Example: state sequence
                // 10 and stashed sequences 9, 11 and 12 leave 9 unused and apply 11 and then 12.
                if (stashedSequenceNumber > stateSequenceNumber) {
                  DeviceConfigManagerEvent stashedEvent = stashedReplicableEvent.getUpdate();
                  DeviceSerial deviceSerial = stashedEvent.getDeviceSerial();
                  RestoreInfo restoreInfo = stashedEvent.getRestoreInfo();
                  // A null restore info in an update means the device's restore info was removed.
                  if (restoreInfo != null) {
                    deviceToRestoreInfoMap.put(deviceSerial, restoreInfo);
                  } else {
                    deviceToRestoreInfoMap.remove(deviceSerial);
                  }
                  DeviceConfigManagerEvent update = stashedReplicableEvent.getUpdate();
                  // TODO : Is the sequence number right ?
                  stashedReplicableEvent = ReplicableEvent.createUpdateEvent(++sequenceNumber, update);
                  for (ReplicableListener listener : replicableListeners) {
                    listener.replicableEvent(stashedReplicableEvent);
                  }
                }
              }
            }
            // Stored only after the replay, so shouldStashNodeMessages stays true for this node
            // until its state is fully applied.
            nodesRestoreInfoMap.put(nodeId, deviceToRestoreInfoMap);
          } else if (shouldStashNodeMessages(nodeId)) {
            logDebugInvocationMessage("Stashing ReplicableEvent update invocation message", invocationMsg);
            List<InvocationMsg> stashedMessages = nodeToStashedMessagesMap.get(nodeId);
            if (stashedMessages == null) {
              stashedMessages = new ArrayList<>();
              nodeToStashedMessagesMap.put(nodeId, stashedMessages);
            }
            // The stashed message is still answered with success by the reply after this branch.
            // Its change only takes effect when a state event arrives.
            stashedMessages.add(invocationMsg);
          } else {
            logDebugInvocationMessage("Processing ReplicableEvent update invocation message", invocationMsg);
            Object[] updateArgs = invocationMsg.getArgs();
            ReplicableEvent<List<RestoreInfo>, DeviceConfigManagerEvent> replicableEvent =
              (ReplicableEvent) updateArgs[0];
            DeviceConfigManagerEvent deviceConfigManagerEvent = replicableEvent.getUpdate();
            DeviceSerial deviceSerial = deviceConfigManagerEvent.getDeviceSerial();
            RestoreInfo restoreInfo = deviceConfigManagerEvent.getRestoreInfo();
            // A node that sends updates without being registered or sending state gets a cache
            // created on demand.
            Map<DeviceSerial, RestoreInfo> deviceToRestoreInfoMap = nodesRestoreInfoMap.get(nodeId);
            if (deviceToRestoreInfoMap == null) {
              deviceToRestoreInfoMap = new HashMap<>();
              nodesRestoreInfoMap.put(nodeId, deviceToRestoreInfoMap);
            }
            if (restoreInfo != null) {
              deviceToRestoreInfoMap.put(deviceSerial, restoreInfo);
            } else {
              deviceToRestoreInfoMap.remove(deviceSerial);
            }
            DeviceConfigManagerEvent update = replicableEvent.getUpdate();
            replicableEvent = ReplicableEvent.createUpdateEvent(++sequenceNumber, update);
            logDebugInvocationMessage("Sending ReplicableEvent update " + replicableEvent + "to the listeners: " +
              replicableListeners, invocationMsg);
            for (ReplicableListener listener : replicableListeners) {
              listener.replicableEvent(replicableEvent);
            }
          }
          // Every replication call is answered with an empty success result under the node's
          // request id, whether it was applied, replayed from state or stashed.
          int msgId = nextMsgId();
          int requestId = invocationMsg.getMsgId();
          Result<Void> result = Result.success(null);
          ResultMsg resultMsg = new ResultMsg(msgId, requestId, result);
          respond(resultMsg);
          return true;
        }
      } else {
        // A new handler is built per call from the sender and the message, and the reflective
        // invocation then runs the matching handler method, which replies itself.
        if (declaringClass.equals(OobReplicable.class)) {
          logDebugInvocationMessage("Processing OobReplicable invocation", invocationMsg);
          OobReplicableHandlers handler = new OobReplicableHandlers(getSender(), invocationMsg);
          invocationMsg.getInvocation().invoke(handler);
          return true;
        } else if (declaringClass.equals(NodeDeviceConfigManager.class)) {
          logDebugInvocationMessage("Dispatching DeviceConfigManager invocation message to the node service actors"
                  , invocationMsg);
          NodeDeviceConfigManagerHandler handler = new NodeDeviceConfigManagerHandler(getSender(), invocationMsg);
          invocationMsg.getInvocation().invoke(handler);
          return true;
        }
      }
      logDebugInvocationMessage("Unhandled invocation message", invocationMsg);
      return false;
    } else if (msg instanceof DeviceNodeMapActor.LookupNodeForDeviceResultMsg) {
      return true;
    } else {
      logDebugMessage("Unhandled message: " + msg);
    }
    return false;
  }

  /**
   * Handlers which handle all the request types that can be proxied to the device nodes via the
   * DeviceNodeMapActor.
   */
  private class NodeDeviceConfigManagerHandler extends AbstractInvocationHandlers implements NodeDeviceConfigManager {

    public NodeDeviceConfigManagerHandler(ActorRef sender, InvocationMsg invocationMsg) {
      super(sender, invocationMsg);
    }

    /**
     * Sends the caller's call to the node that owns the device. First the map actor is asked for
     * the node, then the call is recorded as pending under that node with the caller's request id,
     * and finally it is copied to the node's service actor under a fresh id. The node's reply is
     * relayed to the caller with the caller's request id.
     */
    private void forwardMessageInvocation(final DeviceSerial deviceSerial) {
      logDebugInvocationMessage("Forwarding DeviceConfigManager invocation message to the node service actors",
        invocationMsg);
      int msgId = nextMsgId();
      Msg nodeLookupMsg = new DeviceNodeMapActor.LookupNodeForDeviceMsg(msgId, deviceSerial);
      tell(deviceNodeMap, nodeLookupMsg);
      // Runs once the lookup is answered or the map actor is reported unreachable. An unreachable
      // map actor fails the call with IllegalActorStateException before anything is recorded as
      // pending.
      onResponseOrUnreachable(msgId, deviceNodeMap, new MsgProcessor() {
        @Override
        public void process(final Object msg) throws Exception {
          if (msg instanceof Unreachable) {
            ResultMsg resultMsg = createResultMsg(Result.failure(new IllegalActorStateException(
              "Device node map actor is unreachable")));
            tell(sender, resultMsg, getSelf());
            return;
          }
          final DeviceNodeMapActor.LookupNodeForDeviceResultMsg lookupResultMsg =
            (DeviceNodeMapActor.LookupNodeForDeviceResultMsg) msg;
          final NodeId nodeId = lookupResultMsg.getNodeId();
          Pair<ActorRef, InvocationMsg> senderInvocationMsgPair =
            ImmutablePair.makePair(sender, invocationMsg);
          Map<Integer, Pair<ActorRef, InvocationMsg>> msgIdInvocationPairMap =
            deviceNodeRequestMsgIdToSenderInvocationPairMap.get(nodeId);
          if (msgIdInvocationPairMap == null) {
            msgIdInvocationPairMap = new LinkedHashMap<>();
            deviceNodeRequestMsgIdToSenderInvocationPairMap.put(nodeId, msgIdInvocationPairMap);
          }
          int requestId = invocationMsg.getMsgId();
          // Recorded before the node actor is looked up, so a ServiceRemovedMsg arriving before
          // the node's reply still finds the request and fails it.
          msgIdInvocationPairMap.put(requestId, senderInvocationMsgPair);
          ActorRef nodeActor = nodeIdToActorRefMap.get(nodeId);
          if (nodeActor != null) {
            // The node answers this actor under a fresh id. The answer drops the request's entry
            // and goes on to the caller under the caller's request id.
            final int forwardMsgId = nextMsgId();
            tell(nodeActor, InvocationMsg.copy(forwardMsgId, invocationMsg));
            onResponse(forwardMsgId, new MsgProcessor() {
              @Override
              public void process(final Object reply) {
                Map<Integer, Pair<ActorRef, InvocationMsg>> requests = deviceNodeRequestMsgIdToSenderInvocationPairMap.get(nodeId);
                // A request already failed because its node went away is not answered again.
                if (requests != null && requests.remove(requestId) != null) {
                  ResultMsg<?> nodeResultMsg = (ResultMsg<?>) reply;
                  tell(sender, new ResultMsg(nextMsgId(), requestId, nodeResultMsg.getResult(), nodeResultMsg.getSourceId()), getSelf());
                }
              }
            });
          } else {
            logDebugMessage("Actor not found for nodeId=" + nodeId);
            // With no registered actor for the node, the pending entry is removed again and the
            // caller gets NodeUnavailableException straight away.
            msgIdInvocationPairMap.remove(requestId);
            int msgId = nextMsgId();
            Result result = Result.failure(new NodeUnavailableException("The node " +
              "containing this device is unavailable."));
            ResultMsg resultMsg = new ResultMsg(msgId, requestId, result);
            tell(sender, resultMsg, getSelf());
          }
        }
      });
    }

    @Override
    public void addDeviceConfigManagerListener(DeviceConfigManagerListener listener) {
      deviceConfigListeners.add(listener);
      respondWithSuccessResult(null);
    }

    @Override
    public void removeDeviceConfigManagerListener(DeviceConfigManagerListener listener) {
      deviceConfigListeners.remove(listener);
      respondWithSuccessResult(null);
    }

    @Override
    public void updateConfig(String label, DeviceSerial serial, ConfigModel oldConfig,
                ConfigModel newConfig, CliConnectionSettings cliConnectionSettings,
                boolean partialConfig, boolean saveToStartup, boolean saveRestoreInfo,
                String username) throws InvalidConfigException, IncompatibleConfigException,
        StaleConfigException, ConnectionUnavailableException,
        ConnectionUnconfiguredException, CliConfigureException {
      forwardMessageInvocation(serial);
    }

    @Override
    public List<ImmutablePair<UpdateCommand, String>> updateConfigAndReturnResults(String label,
            DeviceSerial serial, ConfigModel oldConfig, ConfigModel newConfig,
            CliConnectionSettings cliConnectionSettings, boolean partialConfig,
            boolean saveToStartup, boolean saveRestoreInfo, String username)
        throws AuthorizationException, InvalidConfigException, IncompatibleConfigException,
          StaleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException,
          CliConfigureException {
        // The empty list is only the local return value; the caller's real answer is the node's
        // result relayed by forwardMessageInvocation.
        forwardMessageInvocation(serial);
        return Collections.emptyList();
    }

    @Override
    public void saveRunningConfigToStartupConfig(DeviceSerial serial,
      CliConnectionSettings cliConnectionSettings, boolean partialConfig, String username)
        throws ConnectionUnavailableException, ConnectionUnconfiguredException,
          CliConfigureException {
      forwardMessageInvocation(serial);
    }

    /**
     * Answered locally from the per-node caches without asking any node, under the caller's
     * request id.
     */
    @Override
    public List<RestoreInfo> getRestoreInfos() {
      // TODO : optimize
      int msgId = nextMsgId();
      int requestId = invocationMsg.getMsgId();
      List<RestoreInfo> restoreInfos = extractAllRestoreInfos();
      Result<List<RestoreInfo>> result = Result.success(restoreInfos);
      ResultMsg resultMsg = new ResultMsg(msgId, requestId, result);
      tell(sender, resultMsg);
      return restoreInfos;
    }

    /**
     * Concatenates the restore infos of all cached nodes; with no cached node the result is an
     * empty list.
     */
    private List<RestoreInfo> extractAllRestoreInfos() {
      if (nodesRestoreInfoMap != null && !nodesRestoreInfoMap.isEmpty()) {
        List<RestoreInfo> restoreInfos = new ArrayList<>();
        for (Map<DeviceSerial, RestoreInfo> deviceToRestoreInfoMap : nodesRestoreInfoMap.values()) {
          restoreInfos.addAll(deviceToRestoreInfoMap.values());
        }
        return restoreInfos;
      }
      return Collections.emptyList();
    }

    @Override
    public RestoreInfo getRestoreInfo(DeviceSerial serial)  {
      // TODO : optimize
      int msgId = nextMsgId();
      int requestId = invocationMsg.getMsgId();
      RestoreInfo restoreInfo = extractRestoreInfo(serial);
      Result<RestoreInfo> result = Result.success(restoreInfo);
      ResultMsg resultMsg = new ResultMsg(msgId, requestId, result);
      tell(sender, resultMsg);
      return restoreInfo;
    }

    /**
     * Returns the first match in the iteration order of nodesRestoreInfoMap, which is a HashMap. A
     * serial cached for more than one node can therefore come from any of them. Returns null when
     * no node has the serial.
     */
    private RestoreInfo extractRestoreInfo(DeviceSerial deviceSerial) {
      if (nodesRestoreInfoMap != null && !nodesRestoreInfoMap.isEmpty()) {
        for (Map<DeviceSerial, RestoreInfo> deviceToRestoreInfoMap : nodesRestoreInfoMap.values()) {
          if (deviceToRestoreInfoMap.containsKey(deviceSerial)) {
            return deviceToRestoreInfoMap.get(deviceSerial);
          }
        }
      }
      return null;
    }

    @Override
    public boolean isHasRestoreInfo(DeviceSerial serial) {
      // TODO : optimize
      int msgId = nextMsgId();
      int requestId = invocationMsg.getMsgId();
      RestoreInfo restoreInfo = extractRestoreInfo(serial);
      // Same lookup as getRestoreInfo, reported as a boolean: a missing or removed restore info
      // both give FALSE.
      Boolean hasRestoreInfo = restoreInfo != null ? Boolean.TRUE : Boolean.FALSE;
      Result<Boolean> result = Result.success(hasRestoreInfo);
      ResultMsg resultMsg = new ResultMsg(msgId, requestId, result);
      tell(sender, resultMsg);
      return hasRestoreInfo;
    }

    @Override
    public void restoreConfig(DeviceSerial serial, CliConnectionSettings cliConnectionSettings,
      boolean saveToStartup, String username) throws NoSuchObjectException,
        InvalidConfigException, IncompatibleConfigException, ConnectionUnavailableException,
        ConnectionUnconfiguredException, CliConfigureException {
      forwardMessageInvocation(serial);
    }

  }


  /**
   * Handlers which handle the requests for OOB replicable data.
   */
  private class OobReplicableHandlers extends AbstractInvocationHandlers implements OobReplicable {

    public OobReplicableHandlers(ActorRef sender, InvocationMsg invocationMsg) {
      super(sender, invocationMsg);
    }

    @Override
    public void addOobReplicableListener(ReplicableListener listener) {
      logDebugInvocationMessage("Handling OobReplicable invocation message for " +
        invocationMsg.getMethod().getName(), invocationMsg);

      replicableListeners.add(listener);
      respondWithSuccessResult(null);
    }

    public void removeOobReplicableListener(ReplicableListener listener) {
      logDebugInvocationMessage("Handling OobReplicable invocation message for " +
        invocationMsg.getMethod().getName(), invocationMsg);

      replicableListeners.remove(listener);

      respondWithSuccessResult(null);
    }

    /**
     * Same concatenation as in NodeDeviceConfigManagerHandler, so both handlers see the same
     * aggregated cache.
     */
    private List<RestoreInfo> extractAllRestoreInfos() {
      if (nodesRestoreInfoMap != null && !nodesRestoreInfoMap.isEmpty()) {
        List<RestoreInfo> restoreInfos = new ArrayList<>();
        for (Map<DeviceSerial, RestoreInfo> deviceToRestoreInfoMap : nodesRestoreInfoMap.values()) {
          restoreInfos.addAll(deviceToRestoreInfoMap.values());
        }
        return restoreInfos;
      }
      return Collections.emptyList();
    }

    @Override
    public ReplicableState getOobReplicableState() {
      logDebugInvocationMessage("Handling OobReplicable invocation message for " +
        invocationMsg.getMethod().getName(), invocationMsg);

      List<RestoreInfo> restoreInfos = extractAllRestoreInfos();

      int msgId = nextMsgId();
      int requestId = invocationMsg.getMsgId();
      ReplicableState<List<RestoreInfo>> replicableState =
        new ReplicableState(sequenceNumber, restoreInfos);
      Result<ReplicableState<List<RestoreInfo>>> result = Result.success(replicableState);
      ResultMsg resultMsg = new ResultMsg(msgId, requestId, result);
      tell(sender, resultMsg);
      return replicableState;
    }

    /**
     * Registers the listener through addOobReplicableListener, then builds and sends the snapshot
     * through getOobReplicableState.
     */
    public ReplicableState getOobReplicableState(ReplicableListener listener) {
      logDebugInvocationMessage("Handling OobReplicable invocation message for " +
        invocationMsg.getMethod().getName(), invocationMsg);

      addOobReplicableListener(listener);
      return getOobReplicableState();
    }
  }

}
