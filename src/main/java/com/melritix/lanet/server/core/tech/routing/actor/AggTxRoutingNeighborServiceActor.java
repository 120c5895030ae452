/*
 * Bridges routing-neighbor calls between remote callers and a changing set of routing service
 * actors. At construction it creates a child event dispatcher for RoutingDataListener events and
 * asks the helper actor to watch services under the given actorId. ServiceAddedMsg and
 * ServiceRemovedMsg keep the services set current. Incoming InvocationMsg values either fan out to
 * listeners as events or run against RoutingNeighborServiceInvocationHandlers, which reply to the
 * original sender.
 */
package com.melritix.lanet.server.core.tech.routing.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.commons.remote.service.RoutingDataListener;
import com.melritix.lanet.commons.remote.service.RoutingNeighborService;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public final class AggTxRoutingNeighborServiceActor extends AbstractActor {

    /**
     * Service actors reported by the helper; fireState forwards to each one. Being a HashSet, a
     * repeated ServiceAddedMsg keeps one entry, though the AddListener string is sent again.
     */
    private final Set<ActorRef> services = new HashSet<>();

    /**
     * Child dispatcher that holds the registered RoutingDataListener instances and relays listener
     * invocations to them.
     */
    private final ActorRef listeners;

    private AggTxRoutingNeighborServiceActor(ActorRef aggTxHelperActor, ActorId actorId) {
        if (aggTxHelperActor == null) throw new IllegalArgumentException("aggTxHelperActor is null");
        if (actorId == null) throw new IllegalArgumentException("actorId is null");
        listeners = getContext().actorOf(EventDispatcherActor.props(RoutingDataListener.class));
        // The services set changes only through the ServiceAddedMsg and ServiceRemovedMsg cases
        // below, so until they arrive fireState reaches no service.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId actorId) {
        return Props.create(AggTxRoutingNeighborServiceActor.class, aggTxHelperActor, actorId);
    }

    public static final String ADD_LISTENER_MSG = "AddListener";

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef service = addedMsg.getService();
            tell(service, ADD_LISTENER_MSG);
            services.add(service);
            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            ActorRef service = removedMsg.getService();
            services.remove(service);
            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();
            // Calls declared on RoutingDataListener are events and go to the dispatcher. Every
            // other call is a service call, handled by a handler bound to the current sender so
            // the reply reaches the caller.
            if (method.getDeclaringClass().equals(RoutingDataListener.class)) {
                tell(listeners, invocationMsg);
            } else {
                RoutingNeighborService handler = new RoutingNeighborServiceInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            }
            return true;
        }
        return false;
    }

    private class RoutingNeighborServiceInvocationHandlers extends AbstractInvocationHandlers implements RoutingNeighborService {

        public RoutingNeighborServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void addListener(RoutingDataListener eventListener) {
            int msgId = nextMsgId();
            tell(listeners, new EventDispatcherActor.AddListenerMsg(msgId, eventListener));
            // The caller gets a success reply once the dispatcher answers msgId or is found
            // unreachable, so a missing dispatcher still yields success.
            onResponseOrUnreachableRespondWithSuccessResult(msgId, listeners, null);
        }

        @Override
        public void removeListener(RoutingDataListener eventListener) {
            int msgId = nextMsgId();
            tell(listeners, new EventDispatcherActor.RemoveListenerMsg(msgId, eventListener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, listeners, null);
        }

        @Override
        public void fireState() {
            // Forwards the same invocation to every known service and replies success at once,
            // without waiting for them; with no services it only replies.
            for (ActorRef service : services) {
                tell(service, invocationMsg);
            }
            respondWithSuccessResult(null);
        }
    }
}
