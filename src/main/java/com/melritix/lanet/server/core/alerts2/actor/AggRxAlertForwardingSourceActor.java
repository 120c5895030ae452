/*
 * Collects InvocationMsg messages for ten seconds and sends each batch as one List to a listener
 * actor found through AggRxHelperActor. The constructor asks the helper to watch the given actor
 * id, and ServiceAddedMsg and ServiceRemovedMsg then set or clear the target. The first message
 * into an empty queue schedules a SEND_BATCH_TO_SERVER self-message, and later messages join the
 * queue until it fires. If no target is known at that moment, the batch is dropped.
 */
package com.melritix.lanet.server.core.alerts2.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public class AggRxAlertForwardingSourceActor extends AbstractActor {

    /**
     * Self-message to signal that a batch can now be sent
     */
    private static final String SEND_BATCH_TO_SERVER = "SendBatchToServer";

    /**
     * The length of the delay before a batch goes out. Subsequent messages received between now and then are added to
     * the batch
     */
    private static final FiniteDuration DELAY_LENGTH = Duration.apply(10, TimeUnit.SECONDS);

    private final Queue<InvocationMsg> invocationMsgQueue = new LinkedList<>();
    private ActorRef alertFiredListenerActor;

    private AggRxAlertForwardingSourceActor(ActorRef aggRxHelper, ActorId actorId) {
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        } else if (aggRxHelper == null) {
            throw new IllegalArgumentException("aggRxHelper is null");
        }

        // Registration with the helper happens only here, once. The target stays null until a
        // ServiceAddedMsg arrives.
        tell(aggRxHelper, new AggRxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    public static Props props(ActorRef aggRxHelper, ActorId actorId) {
        return Props.create(AggRxAlertForwardingSourceActor.class, aggRxHelper, actorId);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggRxHelperActor.ServiceAddedMsg) {
            AggRxHelperActor.ServiceAddedMsg serviceAddedMsg = (AggRxHelperActor.ServiceAddedMsg) msg;

            alertFiredListenerActor = serviceAddedMsg.getService();
            return true;
        } else if (msg instanceof AggRxHelperActor.ServiceRemovedMsg) {
            alertFiredListenerActor = null;
            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            // A timer is scheduled only when the queue is empty, so each batch has one timer.
            // Messages at 0 s, 3 s and 8 s all go out together at about 10 s, and a message at 11
            // s starts a new timer.
            if (invocationMsgQueue.isEmpty()) {
                getContext().system().scheduler().scheduleOnce(DELAY_LENGTH, getSelf(), SEND_BATCH_TO_SERVER,
                        context().dispatcher(), getSelf());
            }
            invocationMsgQueue.add(invocationMsg);
            return true;
        } else if (msg.equals(SEND_BATCH_TO_SERVER)) {
            if (alertFiredListenerActor != null) {
                // Draining the queue empties it, so the next InvocationMsg schedules a fresh send.
                // The listener gets a separate list rather than the actor's own queue.
                List<InvocationMsg> invocationMsgs = new ArrayList<>();
                while (!invocationMsgQueue.isEmpty()) {
                    invocationMsgs.add(invocationMsgQueue.poll());
                }

                tell(alertFiredListenerActor, invocationMsgs);
            } else {
                // With no listener, queued messages are discarded rather than held for a service
                // that may appear later.
                invocationMsgQueue.clear();
            }

            return true;
        } else return false;
    }
}
