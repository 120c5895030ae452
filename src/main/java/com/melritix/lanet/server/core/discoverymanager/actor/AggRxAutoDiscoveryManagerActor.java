/*
 * Relays auto-discovery-completed notifications from a node's auto discovery manager to the actor
 * that the helper reports for the server auto discovery manager service. The constructor asks the
 * helper to watch that service and registers a listener proxy whose calls come back to this actor
 * as invocation messages. ServiceAddedMsg sets the target and flushes queued notifications, and
 * ServiceRemovedMsg clears it. While no target is set, listener invocations are queued rather than
 * sent.
 */
package com.melritix.lanet.server.core.discoverymanager.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.AutoDiscoveryCompletedListener;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.core.devicediscovery.NodeAutoDiscoveryManager;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Aggregation Publisher for a ServerAutoDiscoveryManager.
 */
public class AggRxAutoDiscoveryManagerActor extends AbstractActor {

    /**
     * Holds listener invocations received while no target is known, in arrival order; they are
     * sent and cleared on the next ServiceAddedMsg.
     */
    private final List<InvocationMsg> queuedMsgs;

    /**
     * Null until a ServiceAddedMsg arrives and again after ServiceRemovedMsg; null decides whether
     * invocations are queued or sent at once.
     */
    private ActorRef aggTxActor;

    private AggRxAutoDiscoveryManagerActor(ActorRef aggRxHelper, NodeAutoDiscoveryManager autoDiscoveryManager) {
        ValidationUtils.checkNull(aggRxHelper);
        ValidationUtils.checkNull(autoDiscoveryManager);

        queuedMsgs = new ArrayList<>();
        aggTxActor = null;

        tell(aggRxHelper, new AggRxHelperActor.WatchServiceMsg(nextMsgId(), ServerActorIds.SERVER_AUTO_DISCOVERY_MANAGER_AID));

        // Each listener call on the proxy becomes an InvocationMsg to this actor, so notifications
        // are handled in handleMsg like any other message.
        AutoDiscoveryCompletedListener listener = proxySendingInvocationsToSelf(AutoDiscoveryCompletedListener.class);
        asyncProxy(autoDiscoveryManager).addAutoDiscoveryCompletedListener(listener);
    }

    /**
     * Create props for an actor of this type.
     *
     * @param aggRxHelper          the aggregation helper actor to watch the service with
     * @param autoDiscoveryManager the node auto discovery manager to listen to
     * @return a props for creating this actor
     */
    public static Props props(ActorRef aggRxHelper, NodeAutoDiscoveryManager autoDiscoveryManager) {
        ValidationUtils.checkNull(autoDiscoveryManager);
        return Props.create(AggRxAutoDiscoveryManagerActor.class, aggRxHelper, autoDiscoveryManager);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof AggRxHelperActor.ServiceAddedMsg) {
            AggRxHelperActor.ServiceAddedMsg serviceAddedMsg = (AggRxHelperActor.ServiceAddedMsg) msg;
            aggTxActor = serviceAddedMsg.getService();
            for (InvocationMsg invocationMsg : queuedMsgs) {
                tell(aggTxActor, invocationMsg);
            }

            // Clearing after the flush keeps a later ServiceAddedMsg from resending the same
            // notifications.
            queuedMsgs.clear();
            return true;
        } else if (msg instanceof AggRxHelperActor.ServiceRemovedMsg) {
            aggTxActor = null;
            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();
            // Invocations of methods declared elsewhere are still reported as handled, but they
            // are neither queued nor sent.
            if (method.getDeclaringClass().equals(AutoDiscoveryCompletedListener.class)) {
                if (aggTxActor == null) {
                    queuedMsgs.add(invocationMsg);
                } else {
                    tell(aggTxActor, invocationMsg);
                }
            }
            return true;
        }
        return false;
    }
}
