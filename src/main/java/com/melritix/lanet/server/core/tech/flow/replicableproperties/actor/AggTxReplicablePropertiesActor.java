/*
 * Fans out replicable-property invocations from one delegate to a service actor on each node. On
 * construction the actor wraps the delegate ref in an AsyncInvocationSender proxy, registers
 * itself as the delegate's change listener through a second proxy built on its own ref, and asks
 * the helper actor to watch the node's service. The helper's added and removed messages keep a
 * node-to-service map current. Each add asks the delegate to fire its state, and every
 * InvocationMsg that reaches this actor is told to every service then in the map.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableStateEventChangeListener;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.HashMap;

public final class AggTxReplicablePropertiesActor extends AbstractActor {

    private final ActorRef delegateReplicableProperties;
    private final ReplicableProperties delegateInvoker;

    // these are the active services
    private HashMap<NodeId, ActorRef> activeServices;

    private AggTxReplicablePropertiesActor(ActorRef aggTxHelperActor,
                                           ActorId nodeActorId,
                                           ActorRef delegateReplicableProperties) {
        // All three arguments are checked here rather than in props, so a null is only reported
        // when the actor is being created.
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        } else if (nodeActorId == null) {
            throw new IllegalArgumentException("nodeActorId is null");
        } else if (delegateReplicableProperties == null) {
            throw new IllegalArgumentException("delegateReplicableProperties is null");
        }

        this.delegateReplicableProperties = delegateReplicableProperties;
        this.delegateInvoker = AsyncInvocationSender.create(this.delegateReplicableProperties, ReplicableProperties.class);

        // The listener proxy is built on this actor's own ref, so change notifications from the
        // delegate are addressed back here, where handleMsg relays them to the active services.
        ReplicableStateEventChangeListener listener = AsyncInvocationSender.create(getSelf(), ReplicableStateEventChangeListener.class);
        delegateInvoker.addChangeListener(listener);

        activeServices = new HashMap<>();

        // here is the registration
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), nodeActorId));
    }

    public static Props props(ActorRef aggTxHelperActor,
                              ActorId nodeActorId,
                              ActorRef delegateReplicableProperties) {
        return Props.create(AggTxReplicablePropertiesActor.class, aggTxHelperActor, nodeActorId, delegateReplicableProperties);
    }

    @Override
    protected boolean handleMsg(Object msg) {

        // on termination dont do anything
        if (msg instanceof Terminated) {
            return true;
        }

        // send the initial state
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg serviceAddMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            // One service ref per node: a repeat add for the same node replaces the earlier ref.
            // fireState is requested on every add, not only the first.
            activeServices.put(serviceAddMsg.getNodeId(), serviceAddMsg.getService());
            delegateInvoker.fireState();
            return true;
        }

        // remove the node
        if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            // Removing a node that was never added leaves the map unchanged.
            activeServices.remove(serviceRemovedMsg.getNodeId());
            return true;
        }

        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // forward it to all the nodes
            for (ActorRef listener : activeServices.values()) {
                // With no active services the invocation goes nowhere, and each service is told
                // the same message object.
                tell(listener, invocationMsg);
            }
            return true;
        }

        if (msg instanceof ResultMsg) {
            // propagate the return to the sender
            tell(getSender(), msg);
            return true;
        }
        // Returning false reports the message as not handled by this actor.
        return false;
    }
}
