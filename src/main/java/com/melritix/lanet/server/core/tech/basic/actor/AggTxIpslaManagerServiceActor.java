/*
 * Puts one actor in front of a changing set of remote IPSLA manager services and subscribes to
 * them only while local listeners exist. The constructor creates a child EventDispatcherActor that
 * holds local IpslaDataListener registrations. It also asks the helper actor to watch services
 * with the given actorId, whose ServiceAddedMsg and ServiceRemovedMsg replies fill the services
 * set. When the dispatcher's reported listener count crosses zero, every known service is told
 * AddListener or RemoveListener. IpslaDataListener invocations go to the dispatcher, and all other
 * invocations run on the inner IpslaManagerService handler.
 */
package com.melritix.lanet.server.core.tech.basic.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.commons.core.ipsla.IpslaManagerService;
import com.melritix.lanet.commons.remote.service.IpslaDataListener;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class AggTxIpslaManagerServiceActor extends AbstractActor {

    /**
     * Plain string messages sent to watched service actors, switching their subscription on and
     * off.
     */
    public static final String ADD_LISTENER_MSG = "AddListener";
    public static final String REMOVE_LISTENER_MSG = "RemoveListener";

    /**
     * A HashSet, so a repeated ServiceAddedMsg for the same actor does not produce duplicate
     * broadcasts.
     */
    private final Set<ActorRef> services = new HashSet<>();
    private final ActorRef listeners;
    /**
     * Last count from the dispatcher's ListenersSizeMsg; only a change between zero and non-zero
     * sends messages.
     */
    private int ipslaListeners = 0;

    private AggTxIpslaManagerServiceActor(ActorRef aggTxHelperActor, ActorId actorId) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }

        listeners = getContext().actorOf(EventDispatcherActor.props(IpslaDataListener.class, getSelf()));

        // Services are learned only through the helper's ServiceAddedMsg replies, so the set
        // starts empty.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId actorId) {
        return Props.create(AggTxIpslaManagerServiceActor.class, aggTxHelperActor, actorId);
    }

    @Override
    protected boolean handleMsg(Object msg) {

        if (msg instanceof EventDispatcherActor.ListenersSizeMsg) {
            EventDispatcherActor.ListenersSizeMsg sizeMsg = (EventDispatcherActor.ListenersSizeMsg) msg;
            int listenersSize = sizeMsg.getListenersSize();

            // Example: 0 to 2 sends AddListener to each service; 2 to 3 sends nothing; 3 to 0
            // sends RemoveListener to each.
            if (ipslaListeners == 0 && listenersSize > 0) {
                for (ActorRef actorRef : services) {
                    tell(actorRef, ADD_LISTENER_MSG);
                }
            }

            if (ipslaListeners > 0 && listenersSize == 0) {
                for (ActorRef actorRef : services) {
                    tell(actorRef, REMOVE_LISTENER_MSG);
                }
            }
            // Stored after both checks so that they compare the previous count with the new one.
            ipslaListeners = listenersSize;

            return true;


        } else if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef service = addedMsg.getService();
            services.add(service);

            // A service that joins while listeners exist missed the earlier broadcast, so it is
            // subscribed here.
            if (ipslaListeners > 0) {
                tell(service, ADD_LISTENER_MSG);
            }
            return true;

        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            ActorRef service = removedMsg.getService();
            services.remove(service);

            // The service is dropped from the set first but still told RemoveListener if it had
            // been subscribed.
            if (ipslaListeners > 0) {
                tell(service, REMOVE_LISTENER_MSG);
            }

            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();

            // Data callbacks go to the dispatcher so they reach every local listener; anything
            // else is an IpslaManagerService call handled below with a reply to getSender().
            if (method.getDeclaringClass().equals(IpslaDataListener.class)) {
                tell(listeners, invocationMsg);
                return true;
            } else {
                IpslaManagerService handler = new IpslaManagerServiceInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
                return true;
            }
        }
        return false;
    }

    /**
     * One instance is built per invocation, binding the caller and the message so results go back
     * to that caller.
     */
    private class IpslaManagerServiceInvocationHandlers extends AbstractActor.AbstractInvocationHandlers implements IpslaManagerService {
        public IpslaManagerServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void fireState() {
            // The original invocation is re-sent to each service, and success is returned at once
            // without waiting for them; with no services it still succeeds.
            for (ActorRef aggTxIpslaManagerServiceActor : services) {
                tell(aggTxIpslaManagerServiceActor, invocationMsg);
            }

            respondWithSuccessResult(null);
        }

        @Override
        public void addListener(IpslaDataListener eventListener) {
            int msgId = nextMsgId();
            tell(listeners, new EventDispatcherActor.AddListenerMsg(msgId, eventListener));
            // The caller's reply is left to the inherited helper, keyed on msgId and the
            // dispatcher, rather than sent here.
            onResponseOrUnreachableRespondWithSuccessResult(msgId, listeners, null);
        }

        @Override
        public void removeListener(IpslaDataListener eventListener) {
            int msgId = nextMsgId();
            tell(listeners, new EventDispatcherActor.RemoveListenerMsg(msgId, eventListener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, listeners, null);
        }
    }
}
