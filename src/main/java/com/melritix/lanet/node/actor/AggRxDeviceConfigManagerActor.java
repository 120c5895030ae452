/*
 * Connects device config listeners to the node's device config service and fans out that service's
 * replication events to them. An AddedListenerMsg stores its node id, registers the sender as a
 * watched listener, and reads the node's current out-of-band replicable state through a proxy
 * bound to the invoker actor. It then pushes that state to the new listener as a single state
 * event through an asynchronous proxy. Later ReplicableListener invocations are rewrapped with the
 * stored node id, sent to every current listener and acknowledged to the caller with a success
 * result. NodeDeviceConfigManager invocations go straight to the invoker. The nodeId field is
 * shared across messages, so ReplicableListener calls are broadcast only after the first
 * AddedListenerMsg.
 */
package com.melritix.lanet.node.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Reachable;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerEvent;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.replication.OobReplicable;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.deviceconfig.manager.NodeDeviceConfigManager;
import com.melritix.lanet.server.core.services.AggTxDeviceConfigManagerActor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AggRxDeviceConfigManagerActor extends AbstractActor {

    /**
     * The current listeners. The add-listener and Reachable branches fill this set, Unreachable
     * removes from it, and the broadcast loop reads it.
     */
    private final Set<ActorRef> listeners = new HashSet<>();
    private final ActorRef invokerActorRef;
    /**
     * Null until the first AddedListenerMsg arrives. Each later AddedListenerMsg overwrites it, so
     * the most recent one wins.
     */
    private NodeId nodeId;

    /**
     * Private, so instances are built only through props and the actor system.
     */
    private AggRxDeviceConfigManagerActor(ActorRef invokerActorRef) {
        logDebugMessage("Constructing " + getClass().getSimpleName());

        ValidationUtils.checkNull(invokerActorRef);
        this.invokerActorRef = invokerActorRef;

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    public static Props props(ActorRef invokerActorRef) {
        ValidationUtils.checkNull(invokerActorRef);
        return Props.create(AggRxDeviceConfigManagerActor.class, invokerActorRef);
    }

    private void logDebugMessage(String message) {
    }

    private void logDebugInvocationMessage(String message, InvocationMsg invocationMsg) {
    }

    // ========================================================================
    // AbstractActor
    // ========================================================================

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof AggTxDeviceConfigManagerActor.AddedListenerMsg) {
            AggTxDeviceConfigManagerActor.AddedListenerMsg addedListenerMsg = (AggTxDeviceConfigManagerActor.AddedListenerMsg)msg;
            // Sets the id that is later attached to every rewrapped broadcast and to the proxy
            // that sends the initial state.
            this.nodeId = addedListenerMsg.getNodeId();

            final ActorRef listener = getSender();
            watchReachable(listener);
            listeners.add(listener);

            logDebugMessage("Added AggTxDeviceConfigManagerActor " + listener.toString() + " as a listener");

            // A proxy whose calls are turned into invocations sent to the invoker actor. It is
            // closed in the finally block whether the state read succeeds or throws.
            InvocationSender<OobReplicable> invocationSender = new InvocationSender<>(getContext().system(), invokerActorRef, OobReplicable.class);
            OobReplicable<List<RestoreInfo>, DeviceConfigManagerEvent> nodeService = invocationSender.getSenderProxy();

            try {
                // The call returns a value, so the handler receives the node's state and sequence
                // number before it builds the event.
                ReplicableState<List<RestoreInfo>> nodeState = nodeService.getOobReplicableState();
                // Packs the full state and its sequence number into a single state event for the
                // new listener.
                ReplicableEvent<List<RestoreInfo>, DeviceConfigManagerEvent> event = ReplicableEvent.createStateEvent(nodeState.getSequenceNumber(), nodeState.getState());
                // An asynchronous proxy aimed at the new listener and tagged with nodeId. Calling
                // replicableEvent on it sends the event to that listener only.
                ReplicableListener<List<RestoreInfo>, DeviceConfigManagerEvent> replicableListener = AsyncInvocationSender.create(listener, ReplicableListener.class, nodeId);
                replicableListener.replicableEvent(event);
                logDebugMessage("Sent node state to AggTxDeviceConfigManagerActor " + listener.toString());
            } catch (Exception e) {
                // Any failure in reading or sending is logged. The listener stays registered and
                // the message still counts as handled.
                logger.error("", e);
            } finally {
                invocationSender.close(false);
            }

            return true;
        } else if (msg instanceof Reachable) {
            ActorRef listener = ((Reachable)msg).actorRef();
            // Adds back a listener that was removed while it was unreachable. It does not receive
            // the initial state again.
            listeners.add(listener);
            logDebugMessage("AggTxDeviceConfigManagerActor " + listener.toString() + " became reachable and was re-added as a listener");
            return true;
        } else if (msg instanceof Unreachable) {
            ActorRef listener = ((Unreachable)msg).actorRef();
            listeners.remove(listener);
            logDebugMessage("AggTxDeviceConfigManagerActor " + listener.toString() + " became unreachable and was removed as a listener");
            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg)msg;
            Class<?> declaringClass = invocationMsg.getMethod().getDeclaringClass();

            // The match uses the declaring class exactly, as in the ReplicableListener check
            // below.
            if (declaringClass.equals(NodeDeviceConfigManager.class)) {
                logDebugInvocationMessage("Received " + declaringClass.getSimpleName() +
                        " invocation message and forwarding to the node service", invocationMsg);

                forward(invokerActorRef, invocationMsg);
                return true;
            } else if (invocationMsg.getMethod().getDeclaringClass().equals(ReplicableListener.class) && nodeId != null) {
                // ===== Rewrap replicable listener messages with the NodeId and broadcast them to all listeners

                int invocationMsgId = invocationMsg.getMsgId();
                Invocation invocation = invocationMsg.getInvocation();
                // Keeps the original message id and invocation but carries the stored nodeId.
                // Because the branch requires nodeId to be non-null, ReplicableListener calls that
                // arrive before any AddedListenerMsg fall to the unhandled case.
                InvocationMsg modifiedInvocationMsg = new InvocationMsg(invocationMsgId, invocation, nodeId);

                // The same message object goes to each listener. With no listeners nothing is
                // sent, but the acknowledgement below is still returned.
                for (ActorRef listener : listeners) {
                    tell(listener, modifiedInvocationMsg);
                }

                // ===== Acknowledge the invocation to its sender

                int msgId = nextMsgId();
                // The incoming message id becomes the request id, which ties the reply to the
                // invocation it answers. The reply itself takes a fresh id from nextMsgId.
                int requestId = invocationMsg.getMsgId();
                // A Void success is sent straight away. It does not wait for listeners to process
                // the broadcast.
                Result<Void> result = Result.success(null);

                ResultMsg resultMsg = new ResultMsg(msgId, requestId, result);
                respond(resultMsg);

                return true;
            } else {
                logDebugInvocationMessage("Unhandled invocation message", invocationMsg);
                return false;
            }
        } else {
            // Any message type not matched above is logged and reported as unhandled.
            logDebugMessage("Unhandled message: " + msg);
            return false;
        }
    }

}
