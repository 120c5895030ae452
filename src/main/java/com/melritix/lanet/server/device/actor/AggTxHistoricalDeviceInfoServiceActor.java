/*
 * Aggregates the historical device info services running on several nodes into one actor, found
 * through a helper actor that reports services added and removed for the given actor id. Each
 * added node service gets this actor as a listener and is asked to fire its current state; the
 * listener events that come back are passed to a child dispatcher actor, which relays them to the
 * registered node-replicate listeners. Calls on the service interface run on a per-message
 * handler. That handler broadcasts fireState to the set of known node actors and adds or removes
 * listeners on the dispatcher; every other service method throws.
 */
package com.melritix.lanet.server.device.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoListener;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangedEvent;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoListener;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.state.HistoricalDeviceInfoStateDto;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class AggTxHistoricalDeviceInfoServiceActor extends AbstractActor {

    /**
     * Sent as a plain string, not an InvocationMsg, to each node service actor when the helper
     * reports it as added.
     */
    public static final String ADD_LISTENER_MSG = "AddListener";

    /**
     * Resolved once for the class and used to build the fireState request sent to each newly added
     * node service.
     */
    private static final Method FIRE_STATE_METHOD = InvocationUtils.getDeclaredMethod(NodeReplicateHistoricalDeviceInfoService.class, "fireState");

    /**
     * Node service actors currently known; filled on ServiceAddedMsg, shrunk on ServiceRemovedMsg
     * and read by fireState to broadcast. Being a set, a repeated add of the same ref does not
     * cause duplicate broadcasts.
     */
    private final Set<ActorRef> nodeServiceActorRefs = new HashSet<ActorRef>();

    /**
     * Child actor that holds listener registrations and fans listener events out to them; one per
     * aggregator, created in the constructor.
     */
    private final ActorRef eventDispatcherActorRef;

    /**
     * Created only through props, so Akka calls it; the null checks fail before the child actor is
     * created or any message is sent.
     */
    private AggTxHistoricalDeviceInfoServiceActor(ActorRef aggTxHelperActor, ActorId actorId) {

        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(actorId);

        // Created through getContext, so the dispatcher is a child whose lifecycle is bound to
        // this actor.
        this.eventDispatcherActorRef = getContext().actorOf(EventDispatcherActor.props(NodeReplicateHistoricalDeviceInfoListener.class));

        // Asks the helper to watch services for actorId; its ServiceAddedMsg and ServiceRemovedMsg
        // notifications are handled in handleMsg.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    /**
     * Arguments are passed to the private constructor by position, so their order must match it.
     */
    public static Props props(ActorRef aggTxHelperActor, ActorId actorId) {
        return Props.create(AggTxHistoricalDeviceInfoServiceActor.class, aggTxHelperActor, actorId);
    }

    /**
     * Returns true for consumed messages and false otherwise; a failed ResultMsg is logged but
     * still returns false, as does any successful ResultMsg.
     */
    @Override
    protected boolean handleMsg(Object msg) {

        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef nodeServiceActorRef = addedMsg.getService();
            tell(nodeServiceActorRef, ADD_LISTENER_MSG); // registers this actor as event listener of the node service

            // Recorded so later fireState broadcasts from callers also reach this node.
            nodeServiceActorRefs.add(nodeServiceActorRef);

            // Ask the node service to fire its current state
            InvocationMsg invocationMsg = new InvocationMsg(nextMsgId(), FIRE_STATE_METHOD, new Object[0]);
            // Akka keeps the order of messages between one sender and one receiver, so the
            // listener registration above reaches the node before this request and the fired state
            // comes back to this actor.
            tell(nodeServiceActorRef, invocationMsg);

            return true;

        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            ActorRef nodeServiceActorRef = removedMsg.getService();
            // Only stops future broadcasts to that actor; nothing is sent to it, so no listener
            // deregistration takes place.
            nodeServiceActorRefs.remove(nodeServiceActorRef);
            return true;

        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            // Routing is chosen by the interface that declares the invoked method, not by the
            // sender.
            Method method = invocationMsg.getMethod();

            // Redirect event
            if (method.getDeclaringClass().equals(NodeReplicateHistoricalDeviceInfoListener.class)
                    || method.getDeclaringClass().equals(HistoricalDeviceInfoListener.class)) {
                // Events from either listener interface are forwarded unchanged to the dispatcher.
                // Because this test comes first, the throwing listener methods on the handler
                // class are never reached by this path.
                tell(this.eventDispatcherActorRef, invocationMsg);
                return true;

                // Invocation
            } else if (invocationMsg.getMethod().getDeclaringClass().equals(NodeReplicateHistoricalDeviceInfoService.class)) {
                // A fresh handler per message captures the sender and the message, so replies go
                // to the caller of this invocation.
                NodeReplicateHistoricalDeviceInfoService handler = new HistoricalDeviceInfoServiceInvocationHandlers(getSender(), invocationMsg);
                // Calls the handler method that matches the invoked service method; a throwing
                // method surfaces as an exception inside handleMsg.
                invocationMsg.getInvocation().invoke(handler);
                return true;
            }

        } else if (msg instanceof ResultMsg && ((ResultMsg) msg).getResult().isFailure()) {
            // The empty message text means only the throwable identifies the failure in the log.
            logger.debug("", ((ResultMsg) msg).getResult().getThrowable());
        }

        // Reached for unknown message types and for an InvocationMsg whose method belongs to any
        // other interface.
        return false;
    }

    /**
     * Only fireState and the node-replicate listener add and remove do work; the other members of
     * both interfaces throw UnsupportedOperationException.
     */
    private class HistoricalDeviceInfoServiceInvocationHandlers extends AbstractInvocationHandlers implements NodeReplicateHistoricalDeviceInfoService, NodeReplicateHistoricalDeviceInfoListener {

        public HistoricalDeviceInfoServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        // ============================
        // = NodeReplicateHistoricalDeviceInfoListener Implementation =
        // ============================
        @Override
        public void stateFired(NodeId nodeId, HistoricalDeviceInfoStateDto state) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public void stateChanged(NodeId nodeId, HistoricalDeviceInfoStateChangedEvent event) {
            throw new UnsupportedOperationException("Not supported.");
        }

        // ============================
        // = NodeReplicateHistoricalDeviceInfoService Implementation =
        // ============================
        public void fireState() {
            // Forwards the caller's original InvocationMsg to each known node. With an empty set
            // nothing is sent, but the caller still gets success.
            for (ActorRef service : nodeServiceActorRefs) {
                tell(service, invocationMsg);
            }
            // Success is sent right after the broadcast, without waiting for any node to answer.
            respondWithSuccessResult(null);
        }

        @Override
        public void addNodeReplicateListener(NodeReplicateHistoricalDeviceInfoListener listener) {
            // A fresh id ties the dispatcher's reply to this request.
            int msgId = nextMsgId();
            tell(eventDispatcherActorRef, new EventDispatcherActor.AddListenerMsg(msgId, listener));
            // The caller gets a null success result once the dispatcher answers or turns out to be
            // unreachable.
            onResponseOrUnreachableRespondWithSuccessResult(msgId, eventDispatcherActorRef, null);
        }

        public void removeNodeReplicateListener(NodeReplicateHistoricalDeviceInfoListener listener) {
            int msgId = nextMsgId();
            // Same pattern as adding: a fresh id, with success reported on reply or
            // unreachability.
            tell(eventDispatcherActorRef, new EventDispatcherActor.RemoveListenerMsg(msgId, listener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, eventDispatcherActorRef, null);
        }

        @Override
        public void addListener(HistoricalDeviceInfoListener listener) {
            // Plain listeners are refused here; only node-replicate listeners can be registered on
            // the aggregate.
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public void removeListener(HistoricalDeviceInfoListener listener) {
            throw new UnsupportedOperationException("Not supported.");
        }

        public boolean isEmpty() {
            // This and the query methods that follow hold no aggregated data of their own, so each
            // one throws instead of answering.
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public boolean hasHistoricalDeviceInfo(DeviceSerial deviceSerial) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public HistoricalDeviceInfo2 getHistoricalDeviceInfo(DeviceSerial deviceSerial) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public String getHistoricalDeviceSystemName(DeviceSerial deviceSerial) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public DeviceSerial getLatestDeviceSerial(String systemName) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> getAllHistoricalDevicesInfoMap() {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public ImmutableSet<DeviceSerial> getAllHistoricalDeviceSerials() {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public boolean hasHistoricalInterfaces(DeviceSerial deviceSerial) {
            throw new UnsupportedOperationException("Not supported.");
        }

        public boolean hasHistoricalInterfaceInfo(DeviceSerial deviceSerial, long interfaceIndex) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public HistoricalInterfaceInfo getHistoricalInterfaceInfo(DeviceSerial deviceSerial, long interfaceIndex) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public ImmutableSet<String> getHistoricalInterfaceNames(DeviceSerial deviceSerial) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public ImmutableSet<String> getHistoricalSelectedInterfaceNames(DeviceSerial deviceSerial) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public ImmutableMap<DeviceSerial, ImmutableSet<String>> getAllDeviceInterfaceNamesMap() {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public ImmutableMap<DeviceSerial, ImmutableSet<String>> getAllDeviceSelectedInterfaceNamesMap() {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public ImmutableMap<Long, HistoricalInterfaceInfo> getDeviceInterfaceIndexMap(DeviceSerial deviceSerial) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getAllDeviceInterfaceIndexMap() {
            throw new UnsupportedOperationException("Not supported.");
        }

        public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getAllSelectedDeviceInterfaceIndexMap() {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public InterfaceInfoMap getInterfaceInfoMap(DeviceSerial deviceSerial) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public String getInterfaceName(DeviceSerial deviceSerial, long interfaceIndex) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public Long getInterfaceIndex(DeviceSerial deviceSerial, String interfaceName) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public ImmutableMap<DeviceSerial, InterfaceInfoMap>getAllDevicesInterfaceInfoMaps() {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public InterfaceInfoMap getSelectedInterfaceInfoMap(DeviceSerial deviceSerial) {
            throw new UnsupportedOperationException("Not supported.");
        }

        public ImmutableMap<DeviceSerial, InterfaceInfoMap> getAllSelectedDevicesInterfaceInfoMaps() {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public ImmutableList<HistoricalDeviceInfo2> getSortedDevicesList() {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public ImmutableList<DeviceId> getSortedDeviceIdList() {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public ImmutableMap<String, Integer> getDeviceNameCountsMap() {
            throw new UnsupportedOperationException("Not supported.");
        }

        /**
         * Shutting the aggregate down through an invocation is refused like the queries.
         */
        public void shutdown() {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public DeviceId getModifiedDeviceId(DeviceSerial deviceSerial) {
            throw new UnsupportedOperationException("Not supported.");
        }

        /**
         * No combined state is kept, so asking for it throws as well.
         */
        public HistoricalDeviceInfoStateDto getState() {
            throw new UnsupportedOperationException("Not supported.");
        }
    }
}
