/*
 * Collects STP device data from per-node service actors and passes it on to listeners registered
 * with a child event dispatcher actor. On construction it asks the helper actor to watch for
 * services under actorId. Each ServiceAddedMsg records the node's service actor in two lookup maps
 * and sends that actor an AddTxListenerMsg. Each ServiceRemovedMsg drops those entries and fires a
 * remove event for every device the node had reported. Invocation messages are routed by the
 * interface that declares the invoked method: LanStpService calls manage listeners or fan
 * fireDataCache out to every known service, and StpDataListener calls record the device under its
 * source node before forwarding the event.
 */
package com.melritix.lanet.server.core.lan.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.DeviceDataEvent;
import com.melritix.lanet.commons.remote.dto.lan.StpDeviceDataDto;
import com.melritix.lanet.commons.remote.service.LanStpService;
import com.melritix.lanet.commons.remote.service.StpDataListener;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.BasicMsg;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AggTxLanStpServiceActor extends AbstractActor {

    /**
     * Node id to service actor, kept in step with actorRefToNodeIdMap on add and remove.
     */
    private final Map<NodeId, ActorRef> nodeIdToActorRefMap;
    /**
     * Reverse lookup, needed because ServiceRemovedMsg carries only the actor ref; a
     * LinkedHashMap, so fireDataCache visits services in the order they were added.
     */
    private final Map<ActorRef, NodeId> actorRefToNodeIdMap;
    /**
     * Devices each node has reported through dataFired, kept so remove events can be fired for
     * them when that node's service goes away.
     */
    private final Map<NodeId, Set<DeviceSerial>> nodeIdToDeviceMap;

    /**
     * Child actor that keeps the registered StpDataListener instances and receives every event
     * meant for them.
     */
    private final ActorRef eventDispatcherActorRef;

    private AggTxLanStpServiceActor(
            ActorRef aggTxHelperActor, ActorId actorId) {
        this.nodeIdToActorRefMap = new HashMap<NodeId, ActorRef>();
        this.actorRefToNodeIdMap = new LinkedHashMap<ActorRef, NodeId>();
        this.nodeIdToDeviceMap = new HashMap<NodeId, Set<DeviceSerial>>();

        logDebugMessage("Constructing " + getClass().getSimpleName());

        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(actorId);

        // Created with getContext().actorOf, so it is a child of this actor and stops when this
        // actor stops.
        this.eventDispatcherActorRef =
                getContext().actorOf(EventDispatcherActor.props(StpDataListener.class));

        // The helper's reports come back as ServiceAddedMsg and ServiceRemovedMsg, which handleMsg
        // turns into map entries.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    /**
     * Both arguments are handed to the constructor, which null-checks them before using them.
     */
    public static Props props(ActorRef aggTxHelperActor, ActorId actorId) {
        return Props.create(AggTxLanStpServiceActor.class, aggTxHelperActor, actorId);
    }

    /**
     * Empty body, so every debug message passed here is discarded; logDebugInvocationMessage below
     * is the same.
     */
    private void logDebugMessage(String message) {
    }

    private void logDebugInvocationMessage(String message, InvocationMsg invocationMsg) {
    }

    /**
     * Returns true for service-added, service-removed and invocation messages, including
     * invocations it does not recognise, and false for anything else.
     */
    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;

            ActorRef nodeServiceActorRef = addedMsg.getService();

            int msgId = nextMsgId();
            NodeId rxNodeId = addedMsg.getNodeId();

            // A second ServiceAddedMsg for the same node id sends this message again and replaces
            // the node's entry in nodeIdToActorRefMap.
            tell(nodeServiceActorRef, new AddTxListenerMsg(msgId, rxNodeId));

            actorRefToNodeIdMap.put(nodeServiceActorRef, rxNodeId);
            nodeIdToActorRefMap.put(rxNodeId, nodeServiceActorRef);

            logDebugMessage("Added service AggRxLanStpServiceActor " + nodeServiceActorRef.toString() + " reference");
            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;

            ActorRef nodeServiceActorRef = removedMsg.getService();
            // A null result means the actor was never added or was already removed; in that case
            // neither the other map nor the device map is touched.
            NodeId nodeId = actorRefToNodeIdMap.remove(nodeServiceActorRef);

            if (nodeId != null) {
                nodeIdToActorRefMap.remove(nodeId);

                // Removing the set means that if the node is added again, it starts with no
                // recorded devices.
                Set<DeviceSerial> nodeDevices = nodeIdToDeviceMap.remove(nodeId);
                if (nodeDevices != null && !nodeDevices.isEmpty()) {
                    StpDataListener dataListener = AsyncInvocationSender.create(
                            eventDispatcherActorRef, StpDataListener.class);

                    // Order follows the node's first report of each device; reports A, B, A give
                    // the set {A, B} and two remove events, A then B.
                    for (DeviceSerial nodeDevice : nodeDevices) {
                        DeviceDataEvent event =
                                DeviceDataEvent.newRemoveDataInstance(nodeDevice);

                        dataListener.dataFired(event);
                    }
                }
            } else {
                logDebugMessage("Inconsistent state. NodeId not found for removed service actor.");
            }

            logDebugMessage("Removed service AggRxLanStpServiceActor " + nodeServiceActorRef.toString() + " reference");
            return true;
        }
        else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            Method method = invocationMsg.getMethod();
            // A new handler is built for each message around the current sender, so any reply goes
            // back to this caller.
            if (method.getDeclaringClass().equals(LanStpService.class)) {
                LanStpService handler =
                        new LanStpServiceInvocationHandlers(getSender(), invocationMsg);

                invocationMsg.getInvocation().invoke(handler);
            } else if (method.getDeclaringClass().equals(StpDataListener.class)) {
                StpDataListener handler =
                        new StpDataListenerInvocationHandlers(getSender(), invocationMsg);

                invocationMsg.getInvocation().invoke(handler);
            } else {
                // The message still counts as handled, so unrecognised invocations are consumed
                // rather than passed on.
                logDebugInvocationMessage("Unhandled invocation message", invocationMsg);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Serves LanStpService calls: listener registration is delegated to the dispatcher actor, and
     * fireDataCache is relayed to the node services.
     */
    private class LanStpServiceInvocationHandlers
            extends AbstractInvocationHandlers
            implements LanStpService {
        public LanStpServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void addDataListener(StpDataListener listener) {
            logDebugMessage("Sending request to invoke addDataListener()");

            int msgId = nextMsgId();

            tell(eventDispatcherActorRef, new EventDispatcherActor.AddListenerMsg(msgId, listener));

            onResponseOrUnreachableRespondWithSuccessResult(msgId, eventDispatcherActorRef, null);
        }

        @Override
        public void removeDataListener(StpDataListener listener) {
            logDebugMessage("Sending request to invoke removeDataListener()");

            int msgId = nextMsgId();

            tell(eventDispatcherActorRef, new EventDispatcherActor.RemoveListenerMsg(msgId, listener));

            onResponseOrUnreachableRespondWithSuccessResult(msgId, eventDispatcherActorRef, null);
        }

        @Override
        public void fireDataCache() {
            logDebugMessage("Sending request to invoke fireDataCache()");

            Method method = invocationMsg.getMethod();
            Object[] args = invocationMsg.getArgs();

            // Each service gets its own InvocationMsg with a fresh id and the same method and
            // args; with three services added, three messages go out. The local invocationMsg
            // shadows the field inside the loop.
            for (ActorRef service : actorRefToNodeIdMap.keySet()) {
                int msgId = nextMsgId();

                InvocationMsg invocationMsg =
                        new InvocationMsg(msgId, method, args);

                tell(service, invocationMsg);
            }

            // The caller is answered straight away, without waiting for any service, so success
            // only means the requests were sent.
            respondWithSuccessResult(null);
        }
    }

    /**
     * Serves StpDataListener calls arriving from node services, recording which node reported
     * which device.
     */
    private class StpDataListenerInvocationHandlers
            extends AbstractInvocationHandlers
            implements StpDataListener {
        public StpDataListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void dataFired(DeviceDataEvent<StpDeviceDataDto> event) {
            logDebugMessage("Sending request to invoke dataFired() with " + event);

            // The source id is cast to NodeId; it ties the device to its node for later remove
            // events.
            NodeId nodeId = (NodeId)invocationMsg.getSourceId();

            if (nodeId != null) {
                DeviceSerial deviceSerial = event.getDeviceSerial();

                Set<DeviceSerial> nodeDevices = nodeIdToDeviceMap.get(nodeId);
                if (nodeDevices == null) {
                    nodeDevices = new LinkedHashSet<DeviceSerial>();
                    nodeIdToDeviceMap.put(nodeId, nodeDevices);
                }

                // Being a set, repeated events for one device leave a single entry.
                nodeDevices.add(deviceSerial);
            } else {
                logDebugInvocationMessage("sourceId=null--this should not happen", invocationMsg);
            }

            // Reached even when the source id is null, so the event is forwarded whether or not it
            // was recorded.
            StpDataListener invocationProxy = AsyncInvocationSender.create(
                    eventDispatcherActorRef, StpDataListener.class);

            invocationProxy.dataFired(event);
        }
    }

    /**
     * Sent to a node's service actor when the helper reports it added, carrying that node's id;
     * the constructor null-checks the id.
     */
    public static class AddTxListenerMsg extends BasicMsg {
        private final NodeId rxNodeId;

        public AddTxListenerMsg(int msgId, NodeId rxNodeId) {
            super(msgId);
            ValidationUtils.checkNull(rxNodeId);

            this.rxNodeId = rxNodeId;
        }

        public NodeId getRxNodeId() {
            return rxNodeId;
        }
    }
}
