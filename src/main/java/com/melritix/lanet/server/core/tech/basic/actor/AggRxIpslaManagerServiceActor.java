/*
 * Fronts one IPSLA manager actor, the delegate, on the receiving side and fans its data events out
 * to subscribing actors. One IpslaDataListener proxy aimed at this actor is built at construction,
 * and the helper actor is asked to watch the server and report back with added and removed
 * messages. Each AddListener or RemoveListener string records or drops its sender. It then sends
 * the matching addListener or removeListener call, carrying that same proxy, to the delegate.
 * IpslaDataListener invocations reaching this actor are copied to every subscriber, and other
 * invocations are handed on to the delegate.
 */
package com.melritix.lanet.server.core.tech.basic.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.commons.remote.service.IpslaDataListener;
import com.melritix.lanet.commons.remote.service.IpslaManager;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class AggRxIpslaManagerServiceActor extends AbstractActor {

    /**
     * Looked up once so that InvocationMsg instances for the delegate can be built directly
     * instead of through a generated proxy.
     */
    private static final Method ADD_LISTENER_METHOD = InvocationUtils
            .getDeclaredMethod(IpslaManager.class, "addListener", IpslaDataListener.class);

    private static final Method REMOVE_LISTENER_METHOD = InvocationUtils
            .getDeclaredMethod(IpslaManager.class, "removeListener", IpslaDataListener.class);

    private final ActorRef delegate;
    private final Set<ActorRef> listeners = new HashSet<>();
    /**
     * One proxy serves all subscribers; every add and remove sent to the delegate names this same
     * object.
     */
    private IpslaDataListener implListener;

    private AggRxIpslaManagerServiceActor(ActorRef aggRxHelper, ActorRef delegate) {
        if (aggRxHelper == null) {
            throw new IllegalArgumentException("aggRxHelper is null");
        } else if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }

        this.delegate = delegate;
        this.implListener = AsyncInvocationSender.create(getSelf(), IpslaDataListener.class);
        tell(aggRxHelper, new AggRxHelperActor.WatchServerMsg(nextMsgId()));
    }

    public static Props props(ActorRef aggRxHelper, ActorRef delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        } else if (aggRxHelper == null) {
            throw new IllegalArgumentException("aggRxHelper is null");
        }
        return Props.create(
                AggRxIpslaManagerServiceActor.class,
                aggRxHelper,
                delegate
        );
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof AggRxHelperActor.ServerAddedMsg) {

            // Delegate was kosher!
            return true;

        } else if (msg instanceof AggRxHelperActor.ServerRemovedMsg) {

            // Delegate is not available anymore!
            listeners.clear();
            tell(delegate, new InvocationMsg(nextMsgId(), REMOVE_LISTENER_METHOD, new Object[]{implListener}));
            return true;

        } else if (msg.equals("AddListener")) {

            // Add an IPSLA data listener!
            ActorRef listener = getSender();
            listeners.add(listener);
            // Sent on every AddListener, not only the first, so the delegate receives one
            // addListener call per message, including repeats from an actor already in the set.
            tell(delegate, new InvocationMsg(nextMsgId(), ADD_LISTENER_METHOD, new Object[]{implListener}));
            return true;

        } else if (msg.equals("RemoveListener")) {

            // Remove an IPSLA data listener!
            ActorRef listener = getSender();
            listeners.remove(listener);
            // Sent on every RemoveListener, whether or not the sender was subscribed and whether
            // or not other subscribers remain.
            tell(delegate, new InvocationMsg(nextMsgId(), REMOVE_LISTENER_METHOD, new Object[]{implListener}));
            return true;

        } else if (msg instanceof InvocationMsg) {

            // Forward to delegate, or receive an event from a listener and forward to actors watching!
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // Only IpslaDataListener methods count as events; all other methods are treated as
            // requests for the delegate.
            if (invocationMsg.getMethod().getDeclaringClass().equals(IpslaDataListener.class)) {
                for (ActorRef listener : listeners) {
                    tell(listener, invocationMsg);
                }
            } else {
                forward(delegate, invocationMsg);
            }
            return true;

        } else {
            return false;
        }
    }

}
