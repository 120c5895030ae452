/*
 * Keeps the business-hours configuration on each node service in step with the server's manager.
 * At construction it sends the helper actor a watch request for the given actor id. Service-added
 * and service-removed messages then keep a list of node actor references. Each node that is added
 * is handed the server's full resource list. Invocation messages run against a listener whose
 * updateConfiguration sends the given resources to every tracked node and then answers the sender
 * with success.
 */
package com.melritix.lanet.server.core.businesshours.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.core.businesshours.BusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.BusinessHoursResource;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AggTxBusinessHoursManagerActor extends AbstractActor {

    /**
     * Node service actors that are currently known, with no duplicates because of the contains
     * check on add. The listener reads this list on every configuration update.
     */
    private final List<ActorRef> nodeServiceActorRefs = new ArrayList<>();

    /**
     * Supplies the full resource list that is sent to each newly added node.
     */
    private final ServerBusinessHoursManager serverBusinessHoursManager;

    /**
     * Private, so instances come only from props. All three arguments are checked before any
     * message is sent, and then actorId is registered with the helper through a WatchServiceMsg
     * tagged with a fresh message id.
     */
    private AggTxBusinessHoursManagerActor(final ActorRef aggTxHelperActor,
            final ActorId actorId,
            final ServerBusinessHoursManager serverBusinessHoursManager) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        if (serverBusinessHoursManager == null) {
            throw new IllegalArgumentException("serverBusinessHoursManager is null");
        }

        this.serverBusinessHoursManager = serverBusinessHoursManager;
        this.tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    /**
     * The arguments are passed by position, so their order must match the private constructor's
     * parameters, because Akka picks the constructor from them.
     */
    public static Props props(final ActorRef aggTxHelperActor,
                              final ActorId actorId,
                              final ServerBusinessHoursManager serverBusinessHoursManager) {
        return Props.create(
                AggTxBusinessHoursManagerActor.class,
                new Object[]{aggTxHelperActor, actorId, serverBusinessHoursManager}
        );
    }

    @Override
    protected boolean handleMsg(final Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            final ActorRef nodeActorRef = addedMsg.getService();
            // A node announced twice is listed only once, so it is updated once per configuration
            // change. The initial sync below still runs on every announcement.
            if (!nodeServiceActorRefs.contains(nodeActorRef)) {
                nodeServiceActorRefs.add(nodeActorRef);
            }

            // Wraps the node actor as a NodeBusinessHoursManager so the resource list can be
            // passed to it through updateAllResource.
            NodeBusinessHoursManager nodeBusinessHoursManager = AsyncInvocationSender.builder(nodeActorRef, NodeBusinessHoursManager.class).build();
            // Gets the server's resources through getAllResources and hands the result to the
            // node's updateAllResource, so the new node replaces its whole configuration with the
            // server's.
            invokeAsync(serverBusinessHoursManager,
                    BusinessHoursManager::getAllResources,
                    nodeBusinessHoursManager::updateAllResource);

            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            final ActorRef nodeActorRef = removedMsg.getService();
            // Removing a reference that is not in the list leaves the list unchanged, and nothing
            // is sent to the node.
            nodeServiceActorRefs.remove(nodeActorRef);

            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            final ActorRef sender = getSender();
            final Invocation invocation = invocationMsg.getInvocation();
            // The sender is captured now because in Akka it refers only to the message currently
            // being handled.
            final BusinessHoursListener handler = new BusinessHoursListener(sender, invocationMsg);

            invocation.invoke(handler);

            return true;
        }

        // Any other message type is reported as unhandled.
        return false;
    }

    /**
     * Handles invocations aimed at BusinessHoursConfigurationListener. As an inner class it reads
     * the actor's node list directly.
     */
    private class BusinessHoursListener extends AbstractInvocationHandlers implements ServerBusinessHoursManager.BusinessHoursConfigurationListener {
        BusinessHoursListener(final ActorRef sender, final InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void updateConfiguration(Collection<BusinessHoursResource> resources) {
            // Every tracked node receives the same collection and replaces its whole
            // configuration. With no nodes the loop does nothing and success is still returned.
            for (ActorRef nodeActorRef : nodeServiceActorRefs) {
                AsyncInvocationSender.Builder<NodeBusinessHoursManager> asyncInvocationSenderBuilder = AsyncInvocationSender.builder(nodeActorRef, NodeBusinessHoursManager.class);
                NodeBusinessHoursManager nodeBusinessHoursManager = asyncInvocationSenderBuilder.build();
                nodeBusinessHoursManager.updateAllResource(resources);
            }

            // Success is reported with a null result once each node call has been issued; the
            // outcomes of those calls are not collected here.
            respondWithSuccessResult(null);
        }
    }
}
