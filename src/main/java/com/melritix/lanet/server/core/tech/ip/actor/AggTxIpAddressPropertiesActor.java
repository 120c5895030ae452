/*
 * Fans out IP address property changes from one delegate to every service actor currently known
 * for a node. When constructed, it wraps the delegate as a ReplicateIpAddressProperties proxy. It
 * also registers a listener proxy that points back at this actor, so the delegate's callbacks
 * arrive here as invocation messages. Finally, it asks the helper actor to watch the node's
 * services. Service added and removed messages keep a per-node map up to date, and each invocation
 * message is copied to every entry in it.
 */
package com.melritix.lanet.server.core.tech.ip.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.lanet.commons.core.services.ReplicateIpAddressProperties;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.remote.listener.ReplicateIpAddressPropertiesListener;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.HashMap;

public final class AggTxIpAddressPropertiesActor extends AbstractActor {

    private final ActorRef delegateIpAddressProperties;
    private final ReplicateIpAddressProperties delegateInvoker;
    /**
     * Maps each node to its service actor. A second add for the same node replaces the earlier
     * actor.
     */
    private HashMap<NodeId, ActorRef> activeServices;

    private AggTxIpAddressPropertiesActor(ActorRef aggTxHelperActor, ActorId nodeActorId, ActorRef delegateIpAddressProperties) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        } else if (nodeActorId == null) {
            throw new IllegalArgumentException("nodeActorId is null");
        } else if (delegateIpAddressProperties == null) {
            throw new IllegalArgumentException("delegateIpAddressProperties is null");
        }

        this.delegateIpAddressProperties = delegateIpAddressProperties;
        // Calls made on delegateInvoker are sent to the delegate actor asynchronously, not run in
        // this actor.
        this.delegateInvoker = AsyncInvocationSender.create(this.delegateIpAddressProperties, ReplicateIpAddressProperties.class);

        // Because the listener proxy targets this actor, the delegate's listener calls come back
        // through handleMsg as InvocationMsg.
        ReplicateIpAddressPropertiesListener listener = AsyncInvocationSender.create(getSelf(), ReplicateIpAddressPropertiesListener.class);
        delegateInvoker.addChangeListener(listener);

        activeServices = new HashMap<NodeId, ActorRef>();

        // Starts the ServiceAddedMsg and ServiceRemovedMsg notifications handled below.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), nodeActorId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId nodeActorId, ActorRef delegateIpAddressProperties) {
        return Props.create(AggTxIpAddressPropertiesActor.class, aggTxHelperActor, nodeActorId, delegateIpAddressProperties);
    }

    @Override
    protected boolean handleMsg(Object msg) {

        if (msg instanceof Terminated) {
            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {

            AggTxHelperActor.ServiceAddedMsg serviceAddMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            activeServices.put(serviceAddMsg.getNodeId(), serviceAddMsg.getService());

            // Asks the delegate to fire its current state. That state comes back as an invocation
            // and is sent to all active services, including the new one.
            delegateInvoker.fireState();
            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {

            AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            activeServices.remove(serviceRemovedMsg.getNodeId());

            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            // With no active services, the invocation is dropped.
            for (ActorRef listener : activeServices.values()) {
                tell(listener, invocationMsg);
            }

            return true;
        } else if (msg instanceof ResultMsg) {
            // The result is sent back to the actor that sent it.
            tell(getSender(), msg);
            return true;
        }

        return false;
    }

}
