/*
 * Routes SNMP poll requests to the per-node query manager service of the node that owns the
 * requested device. On construction the actor asks the helper actor to watch that service, and the
 * ServiceAdded and ServiceRemoved messages keep a NodeId-to-ActorRef map up to date. Each
 * InvocationMsg is passed to a new SnmpQueryHandler. Its poll method finds the device's node
 * asynchronously, forwards a copy of the invocation under a new message id, and relays the node's
 * result, or a NodeUnavailableException, back to the original sender.
 */
package com.melritix.lanet.server.poller.poller.custom.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;
import com.melritix.lanet.server.poller.poller.custom.OidPollResultImpl;
import com.melritix.lanet.server.poller.poller.custom.SnmpQueryManager;

import java.util.HashMap;
import java.util.Map;

public class AggTxSnmpQueryManagerActor extends AbstractActor {
    /**
     * Holds one service ref per node. A repeated added message for a node replaces its ref, and a
     * removed message drops it. poll treats a node with no entry as unavailable.
     */
    private final Map<NodeId, ActorRef> nodeServiceActorRefs = new HashMap<>();
    private final SdfConfigManager sdfConfigManager;

    private AggTxSnmpQueryManagerActor(ActorRef aggTxHelperActor, final SdfConfigManager sdfConfigManager) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (sdfConfigManager == null) {
            throw new IllegalArgumentException("sdfConfigManager is null");
        }
        this.sdfConfigManager = sdfConfigManager;
        // Subscribing here, before any message is handled, lets ServiceAddedMsg arrive and fill
        // the map before polls need it.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), NodeActorIds.NODE_SNMP_QUERY_MANAGER_SERVICE_AID));
    }

    public static Props props(final ActorRef aggTxHelperActor, final SdfConfigManager sdfConfigManager) {
        return Props.create(AggTxSnmpQueryManagerActor.class, aggTxHelperActor, sdfConfigManager);
    }

    @Override
    protected boolean handleMsg(final Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg)msg;
            ActorRef nodeActorRef = addedMsg.getService();
            NodeId nodeId = addedMsg.getNodeId();
            nodeServiceActorRefs.put(nodeId, nodeActorRef);
            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg)msg;
            NodeId nodeId = removedMsg.getNodeId();
            nodeServiceActorRefs.remove(nodeId);
            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            ActorRef sender = getSender();
            final Invocation invocation = invocationMsg.getInvocation();

            // The sender is captured now because the replies are sent later from asynchronous
            // callbacks. By then getSender() no longer refers to this caller.
            SnmpQueryHandler handler = new SnmpQueryHandler(sender, invocationMsg);
            invocation.invoke(handler);
            return true;
        } else {
            // Returning false signals that this actor did not handle the message.
            return false;
        }
    }

    private class SnmpQueryHandler extends AbstractInvocationHandlers implements SnmpQueryManager {
        SnmpQueryHandler(final ActorRef sender, final InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public OidPollResultImpl poll(final DeviceSerial deviceSerial, final Oid oid) {
            // The node lookup runs asynchronously through the config manager, and the rest of poll
            // runs in the callback once the NodeId is known.
            invokeAsync(sdfConfigManager, (final SdfConfigManager sdfConfigManager) -> sdfConfigManager.getNodeIdForDevice(deviceSerial), (final NodeId nodeIdForDevice) -> {
                // A device with no node gets a successful null result, not a failure. Only a known
                // node that has no registered service counts as unavailable.
                if (nodeIdForDevice == null) {
                    respondWithSuccessResult(null);
                    return;
                }

                ActorRef nodeActorRef = nodeServiceActorRefs.get(nodeIdForDevice);
                if (nodeActorRef == null) {
                    respondWithFailureResult(new NodeUnavailableException());
                } else {
                    int msgId = nextMsgId();
                    // The copy gets a fresh message id so that onResponseOrUnreachable can match
                    // the node's reply to this request.
                    InvocationMsg modifiedInvocationMsg = InvocationMsg.copy(msgId, invocationMsg);

                    tell(nodeActorRef, modifiedInvocationMsg);

                    // The callback receives either an Unreachable notice, when the node drops
                    // before answering, or the node's ResultMsg.
                    onResponseOrUnreachable(msgId, nodeActorRef, (final Object msg) -> {
                        if (msg instanceof Unreachable) {
                            logger.error("Node is no longer reachable");
                            respondWithFailureResult(new NodeUnavailableException());
                        } else {
                            // The cast is unchecked: any reply that is not Unreachable is assumed
                            // to carry an OidPollResultImpl result.
                            ResultMsg<OidPollResultImpl> resultMsg = (ResultMsg<OidPollResultImpl>)msg;
                            if (resultMsg.getResult().isSuccess()) {
                                respondWithSuccessResult(resultMsg.getResult().getValue());
                            } else {
                                // A failed result forwards the node's own throwable to the caller
                                // unchanged.
                                respondWithFailureResult(resultMsg.getResult().getThrowable());
                            }
                        }
                    });
                }
            });
            // The real answer goes to the sender through the respond calls above, so this return
            // value is not the response.
            return null;
        }
    }
}
