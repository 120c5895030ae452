/*
 * Applies a user status change to one alert by sending the same request to the server's status
 * manager and to every node status service, then reduces their answers to one reply. Node services
 * are tracked from the helper actor's ServiceAddedMsg and ServiceRemovedMsg, to which the
 * constructor subscribes. Each InvocationMsg gets its own handler, whose callbacks share the lists
 * of found alerts and errors and a response counter. Once all targets have answered or become
 * unreachable, any error becomes the failure reply; otherwise the first alert found, or null, is
 * the success reply.
 */
package com.melritix.lanet.server.core.alerts2.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertUserStatus;
import com.melritix.lanet.server.core.alerts2.AlertUserStatusManager;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class AggTxAlertUserStatusManagerActor extends AbstractActor {

    private final List<ActorRef> nodeServiceActorRefs = new ArrayList<>();
    /**
     * Child actor wrapping the server's status manager, so the server is asked through the same
     * message path as the nodes.
     */
    private final ActorRef serverUserStatusActor;

    private AggTxAlertUserStatusManagerActor(ActorRef aggTxHelperActor, ActorId actorId,
                                     AlertUserStatusManager serverUserStatusManager) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        if (serverUserStatusManager == null) {
            throw new IllegalArgumentException("serverUserStatusManager is null");
        }

        serverUserStatusActor = context().actorOf(InvocationActor.props(serverUserStatusManager, true));
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId actorId, AlertUserStatusManager  serverUserStatusManager) {
        return Props.create(AggTxAlertUserStatusManagerActor.class, aggTxHelperActor, actorId, serverUserStatusManager);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = ((AggTxHelperActor.ServiceAddedMsg) msg);
            ActorRef nodeActorRef = addedMsg.getService();

            // Duplicates are skipped so that one node is not asked twice to change the same alert.
            if (!nodeServiceActorRefs.contains(nodeActorRef)) {
                nodeServiceActorRefs.add(nodeActorRef);
            }
            return true;
        }
        if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = ((AggTxHelperActor.ServiceRemovedMsg) msg);
            ActorRef nodeActorRef = removedMsg.getService();
            nodeServiceActorRefs.remove(nodeActorRef);
            return true;
        }
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = ((InvocationMsg) msg);
            ActorRef sender = getSender();
            Invocation invocation = invocationMsg.getInvocation();

            // A new handler per request captures this sender and message for the asynchronous
            // reply.
            AlertUserStatusManagerHandler retrievalHandlers = new AlertUserStatusManagerHandler(sender, invocationMsg);
            invocation.invoke(retrievalHandlers);
            return true;
        }
        return false;
    }

    private List<ActorRef> getAllActors() {
        // Server first, then the nodes known now; nodes added while the request is pending are not
        // included.
        List<ActorRef> serverAndNodeActors = new ArrayList<>(Collections.singletonList(serverUserStatusActor));
        serverAndNodeActors.addAll(nodeServiceActorRefs);
        return serverAndNodeActors;
    }

    private class AlertUserStatusManagerHandler extends AbstractInvocationHandlers implements AlertUserStatusManager {

        AlertUserStatusManagerHandler(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        /**
         * Every target gets the request, since the server and all nodes are asked and their
         * non-null answers merged; the return value is not the reply, which is sent from the last
         * callback.
         */
        @Override
        public AlertDto<?> setAlertUserStatus(UUID id, AlertUserStatus userStatus) {

            List<ActorRef> allActors = getAllActors();

            final int numNodeActorRefs = allActors.size();
            AtomicInteger numNodeResponses = new AtomicInteger();
            List<AlertDto<?>> alerts = new ArrayList<>();
            List<Throwable> errors = new ArrayList<>();

            for (ActorRef nodeActorRef : allActors) {
                // A distinct id per target lets each callback match its own target's reply.
                final int msgId = nextMsgId();
                InvocationMsg modifiedInvocationMsg = InvocationMsg.copy(msgId, invocationMsg);

                tell(nodeActorRef, modifiedInvocationMsg);

                onResponseOrUnreachable(msgId, nodeActorRef, msg -> {
                    if (msg instanceof Unreachable) {
                        // An unreachable target adds neither an alert nor an error, but still
                        // counts as answered below.
                        logger.error("Node is no longer reachable");

                    } else {
                        ResultMsg<?> result = ((ResultMsg<?>) msg);
                        if (result.getResult().isSuccess()) {
                            AlertDto<?> nodeResult = (AlertDto<?>)result.getResult().getValue();
                            // A successful null answer is not collected, so only targets that
                            // return an alert affect the reply.
                            if (nodeResult != null)  {
                                alerts.add(nodeResult);
                            }
                        } else {
                            final Throwable throwable = result.getResult().getThrowable();
                            errors.add(throwable);
                        }
                    }

                    int numResponses = numNodeResponses.incrementAndGet();
                    // Fires on the callback that brings the count up to the number of targets
                    // asked, server included.
                    if (numResponses == numNodeActorRefs) {
                        // Only the log changes when more than one target fails or matches; the
                        // reply still uses just the first error or the first alert.
                        if (errors.size() > 1) {
                            logger.warning("Multiple exceptions happened during the request: " + errors.stream()
                                    .map(Throwable::getMessage)
                                    .collect(Collectors.joining(", ")));
                        }
                        if (alerts.size() > 1) {
                            logger.info("Multiple alerts matched the request: " + alerts.stream()
                                    .map(AlertDto::toString)
                                    .collect(Collectors.joining(", ")));
                        }

                        final Optional<Throwable> throwableOptional = errors.stream()
                                .findFirst();

                        // An error outranks found alerts: if the server returns the alert and one
                        // node fails, the caller gets the node's failure.
                        if (throwableOptional.isPresent()) {
                            // There is at least one error
                            respondWithFailureResult(throwableOptional.get());
                        } else {
                            // No error, return the first found alert
                            final AlertDto<?> firstResult = alerts.stream()
                                    .findFirst()
                                    .orElse(null);
                            // When no target failed and none returned an alert, the caller gets a
                            // success carrying null.
                            respondWithSuccessResult(firstResult);
                        }
                    }
                });
            }
            return null;
        }
    }
}
