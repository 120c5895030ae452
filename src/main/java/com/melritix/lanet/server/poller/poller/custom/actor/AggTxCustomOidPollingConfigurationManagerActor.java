/*
 * Keeps node configuration managers in step with the server's custom OID polling configuration.
 * The actor registers with the helper through WatchServiceMsg, then tracks node service actors
 * from ServiceAddedMsg and ServiceRemovedMsg. A newly added node is sent the server's current
 * configuration, which is fetched asynchronously. Incoming invocations run against a
 * ConfigurationListener, whose updateConfiguration pushes the new configuration to every tracked
 * node and then answers the caller.
 */
package com.melritix.lanet.server.poller.poller.custom.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfiguration;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.NodeCustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.ServerCustomOidPollingConfigurationManager;

import java.util.ArrayList;
import java.util.List;

public class AggTxCustomOidPollingConfigurationManagerActor extends AbstractActor {
    /**
     * Node actors currently known from helper notifications. The contains check on add keeps the
     * list free of duplicates, and ConfigurationListener reads it when broadcasting.
     */
    private final List<ActorRef> nodeServiceActorRefs = new ArrayList<>();
    private final ServerCustomOidPollingConfigurationManager serverManager;

    private AggTxCustomOidPollingConfigurationManagerActor(ActorRef aggTxHelperActor, ActorId actorId,
                                                           ServerCustomOidPollingConfigurationManager serverManager) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        if (serverManager == null) {
            throw new IllegalArgumentException("serverManager is null");
        }

        this.serverManager = serverManager;

        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId actorId,
                              ServerCustomOidPollingConfigurationManager serverAlertingRegistrationManager) {
        // Arguments go straight to Props.create, so null arguments are rejected only when the
        // constructor runs.
        return Props.create(AggTxCustomOidPollingConfigurationManagerActor.class, aggTxHelperActor, actorId, serverAlertingRegistrationManager);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef nodeActorRef = addedMsg.getService();
            if (!nodeServiceActorRefs.contains(nodeActorRef)) {
                nodeServiceActorRefs.add(nodeActorRef);
            }

            // A proxy built for this node; calls on it are sent to nodeActorRef through
            // AsyncInvocationSender.
            NodeCustomOidPollingConfigurationManager nodeConfigurationManager = AsyncInvocationSender.builder(
                    nodeActorRef, NodeCustomOidPollingConfigurationManager.class).build();

            // The configuration is pushed even when the node was already tracked, so a repeated
            // ServiceAddedMsg sends it again. A null configuration from the server is skipped.
            invokeAsync(serverManager, CustomOidPollingConfigurationManager::getConfiguration,
                    configuration -> {
                        if (configuration != null) {
                            nodeConfigurationManager.setConfiguration(configuration);
                        }
                    });

            return true;
        }
        else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg addedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            ActorRef nodeActorRef = addedMsg.getService();
            // Removing a ref that is not in the list leaves the list unchanged.
            nodeServiceActorRefs.remove(nodeActorRef);
            return true;
        }
        else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            ActorRef sender = getSender();
            Invocation invocation = invocationMsg.getInvocation();
            // The sender and message are captured so the handler can reply to the original caller
            // after the invoked method runs.
            ConfigurationListener handler = new ConfigurationListener(sender, invocationMsg);
            invocation.invoke(handler);

            return true;
        }

        return false;
    }

    /**
     * Invocation target for configuration pushes, and each instance is bound to one caller and one
     * message. It reads the enclosing actor's node list at the moment updateConfiguration runs.
     */
    private class ConfigurationListener extends AbstractInvocationHandlers
            implements ServerCustomOidPollingConfigurationManager.CustomOidPollingConfigurationListener {
        ConfigurationListener(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void updateConfiguration(CustomOidPollingConfiguration configuration) {
            // A single copy built from the incoming OID list is shared by the sends to all nodes.
            CustomOidPollingConfiguration nodeConfigurationCopy = new CustomOidPollingConfiguration(configuration.getOidConfigurationList());

            for (ActorRef nodeActorRef : nodeServiceActorRefs) {
                AsyncInvocationSender.Builder<NodeCustomOidPollingConfigurationManager> asyncInvocationSenderBuilder =
                        AsyncInvocationSender.builder(nodeActorRef, NodeCustomOidPollingConfigurationManager.class);

                NodeCustomOidPollingConfigurationManager nodeConfigurationManager = asyncInvocationSenderBuilder.build();

                nodeConfigurationManager.setConfiguration(nodeConfigurationCopy);
            }

            // Replies with success and a null value once every send has been issued. Nothing here
            // waits for a node to acknowledge.
            respondWithSuccessResult(null);
        }
    }
}
