/*
 * Receiving-side actor for the LAN STP service. It fans STP data events out to a set of
 * transmit-side listener actors. On construction it registers a proxy of itself with the invoker
 * actor as a data listener, so StpDataListener calls come back here as invocation messages. Each
 * listener that joins, or becomes reachable again, makes the actor ask the invoker to fire its
 * data cache. The cached data then reaches the listeners through the same fan-out. LanStpService
 * calls from listeners pass through to the invoker.
 */
package com.melritix.lanet.server.core.lan.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Reachable;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LanStpService;
import com.melritix.lanet.commons.remote.service.StpDataListener;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class AggRxLanStpServiceActor extends AbstractActor {

    /**
     * Resolved once when the class loads: addDataListener(StpDataListener) on LanStpService. The
     * constructor uses it to build the registration message by hand.
     */
    private static final Method ADD_LISTENER_METHOD = InvocationUtils.getDeclaredMethod(LanStpService.class, "addDataListener", StpDataListener.class);

    private final ActorRef invokerActorRef;
    private final Set<ActorRef> listeners = new HashSet<ActorRef>();
    /**
     * Stamped on every event forwarded to listeners. It stays null until the first
     * AddTxListenerMsg arrives, so any event fanned out before then carries a null node id. Each
     * later AddTxListenerMsg overwrites it.
     */
    private NodeId nodeId = null;

    private AggRxLanStpServiceActor(final ActorRef invokerActorRef) {
        logDebugMessage("Constructing " + getClass().getSimpleName());

        ValidationUtils.checkNull(invokerActorRef);

        this.invokerActorRef = invokerActorRef;

        // A StpDataListener proxy aimed at this actor, so calls on it return here as InvocationMsg
        // instances. The StpDataListener branch of handleMsg picks them up.
        final StpDataListener stpDataListener = AsyncInvocationSender.create(getSelf(), StpDataListener.class);
        // Sent once, at construction, with a fresh message id. The invoker registers the proxy as
        // its data listener, and from then on its STP events flow into this actor.
        tell(invokerActorRef, new InvocationMsg(nextMsgId(), ADD_LISTENER_METHOD, new Object[]{ stpDataListener } ));

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    public static Props props(final ActorRef invokerActorRef) {
        ValidationUtils.checkNull(invokerActorRef);
        return Props.create(AggRxLanStpServiceActor.class, invokerActorRef);
    }

    private void logDebugMessage(final String text) {
        // Debug logging is disabled
    }

    private void logDebugInvocationMessage(final String text, final InvocationMsg invocationMsg) {
        // Debug logging is disabled
    }

    @Override
    protected boolean handleMsg(final Object msg) throws Exception {
        if (msg instanceof AggTxLanStpServiceActor.AddTxListenerMsg) {
            final AggTxLanStpServiceActor.AddTxListenerMsg addTxListenerMsg = (AggTxLanStpServiceActor.AddTxListenerMsg)msg;
            // The receiving node id comes from the listener's own message, so the last listener to
            // register decides the id used for all later events.
            nodeId = addTxListenerMsg.getRxNodeId();

            final ActorRef listener = getSender();
            watchReachable(listener);
            listeners.add(listener);
            logDebugMessage("Added AggTxLanStpServiceActor " + listener.toString() + " as a listener");

            // Ask the invoker service to fire the cached data
            final LanStpService nodeLanStpService = AsyncInvocationSender.create(invokerActorRef, LanStpService.class);
            // The call is made through a LanStpService proxy aimed at the invoker. The cached data
            // comes back as StpDataListener calls and is sent to the whole listener set, not only
            // to the new listener.
            nodeLanStpService.fireDataCache();
            logDebugMessage("Invoked fireDataCache() to the listeners");

            return true;
        }
        else if (msg instanceof Reachable) {
            final Reachable reachable = (Reachable)msg;
            final ActorRef listener = reachable.actorRef();
            listeners.add(listener);
            logDebugMessage("AggTxLanStpServiceActor " + listener.toString() + " became reachable and was re-added as a listener");

            // Ask the invoker service to fire the cached data
            final LanStpService nodeLanStpService = AsyncInvocationSender.create(invokerActorRef, LanStpService.class);
            // A listener that becomes reachable again also triggers a cache refresh, so it can
            // catch up on data it may have missed.
            nodeLanStpService.fireDataCache();
            logDebugMessage("Invoked fireDataCache() to the listeners");

            return true;
        }
        else if (msg instanceof Unreachable) {
            final Unreachable unreachable = (Unreachable)msg;
            final ActorRef listener = unreachable.actorRef();
            listeners.remove(listener);
            logDebugMessage("AggTxLanStpServiceActor " + listener.toString() + " became unreachable and was removed as a listener");
            return true;
        }
        else if (msg instanceof InvocationMsg) {
            final InvocationMsg invocationMsg = (InvocationMsg)msg;
            // Each StpDataListener event is copied out to every current listener. With no
            // listeners, the event is consumed and dropped, and the method still returns true.
            if (invocationMsg.getMethod().getDeclaringClass().equals(StpDataListener.class)) {
                // Forward all events to all listeners
                final Method method = invocationMsg.getMethod();
                final Object[] args = invocationMsg.getArgs();
                for (final ActorRef listener : listeners) {
                    final int msgId = nextMsgId();
                    // Each copy gets its own message id and the node id stored above, while it
                    // reuses the original method and arguments.
                    final InvocationMsg updatedInvocationMsg = new InvocationMsg(msgId, method, args, nodeId);
                    tell(listener, updatedInvocationMsg);
                }
                return true;
            }
            else if (invocationMsg.getMethod().getDeclaringClass().equals(LanStpService.class)) {
                // LanStpService calls, for example from listeners, are passed to the invoker
                // without change.
                logDebugInvocationMessage("Forwarding LanStpService invocation message to invoker actor", invocationMsg);
                forward(invokerActorRef, invocationMsg); // Forward the message to the invoker actor
                return true;
            }
            else {
                logDebugInvocationMessage("Unhandled invocation message", invocationMsg);
                return false;
            }
        }
        return false;
    }

}
