/*
 * Keeps every node's alerting configuration in line with the server's. The constructor subscribes
 * to the helper actor, which then reports node services as they are added or removed. Whenever a
 * node service is added, the server configuration is read asynchronously and its identifiers are
 * pushed to that node. A configuration update that arrives as an InvocationMsg is forwarded to all
 * known nodes, and the caller is acknowledged at once.
 */
package com.melritix.lanet.server.core.alerts2.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.NodeAlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.persistence.AlertingConfigurationImpl;
import com.melritix.lanet.server.core.alerts2.persistence.NodeAlertingConfiguration;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.ArrayList;
import java.util.List;

public class AggTxAlertingRegistrationManagerActor extends AbstractActor {

    /**
     * Known node registration services, used as the targets when a configuration update is
     * forwarded.
     */
    private final List<ActorRef> nodeServiceActorRefs = new ArrayList<>();
    /**
     * Held as a plain object, not a child actor; it is only read from, asynchronously, to seed
     * newly added nodes.
     */
    private final ServerAlertingRegistrationManager serverAlertingRegistrationManager;

    private AggTxAlertingRegistrationManagerActor(ActorRef aggTxHelperActor, ActorId actorId,
                                     ServerAlertingRegistrationManager serverAlertingRegistrationManager) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        if (serverAlertingRegistrationManager == null) {
            throw new IllegalArgumentException("serverAlertingRegistrationManager is null");
        }

        this.serverAlertingRegistrationManager = serverAlertingRegistrationManager;
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId actorId,
                              ServerAlertingRegistrationManager serverAlertingRegistrationManager) {

        return Props.create(AggTxAlertingRegistrationManagerActor.class, aggTxHelperActor, actorId,
                serverAlertingRegistrationManager);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = ((AggTxHelperActor.ServiceAddedMsg) msg);
            ActorRef nodeActorRef = addedMsg.getService();

            // A duplicate ref is not stored twice, but the configuration push below still runs for
            // it again.
            if (!nodeServiceActorRefs.contains(nodeActorRef)) {
                nodeServiceActorRefs.add(nodeActorRef);
            }
            // Proxy that turns calls on the node manager interface into messages to this node's
            // actor.
            NodeAlertingRegistrationManager alertingRegistrationManager = AsyncInvocationSender
                    .builder(nodeActorRef, NodeAlertingRegistrationManager.class)
                    .build();

            // The configuration is read from the server manager asynchronously, and only its
            // identifiers are handed on, wrapped as a NodeAlertingConfiguration, to the node just
            // added.
            invokeAsync(serverAlertingRegistrationManager, AlertingRegistrationManager::getConfiguration,
                    alertingConfiguration -> alertingRegistrationManager
                            .setConfiguration(new NodeAlertingConfiguration(alertingConfiguration.getIdentifiers())));
            return true;
        }
        if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = ((AggTxHelperActor.ServiceRemovedMsg) msg);
            ActorRef nodeActorRef = removedMsg.getService();
            // Removal only stops future forwarding; the node is not told anything.
            nodeServiceActorRefs.remove(nodeActorRef);
            return true;
        }
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = ((InvocationMsg) msg);
            ActorRef sender = getSender();
            Invocation invocation = invocationMsg.getInvocation();

            // A new handler per message captures this sender and message so that the
            // acknowledgement reaches this caller.
            AlertingConfigurationListener handler = new AlertingConfigurationListener(sender, invocationMsg);
            invocation.invoke(handler);
            return true;
        }
        return false;
    }

    /**
     * Receives configuration change notifications and forwards them to the nodes.
     */
    private class AlertingConfigurationListener extends AbstractInvocationHandlers implements com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager.AlertingConfigurationListener {

        AlertingConfigurationListener(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void updateConfiguration(AlertingConfigurationImpl configuration) {
            // One node configuration is built from the identifiers and the same object is sent to
            // every node.
            NodeAlertingConfiguration nodeAlertingConfiguration = new NodeAlertingConfiguration(configuration.getIdentifiers());
            // Only node services are targeted; the server's manager is not called here.
            for (ActorRef nodeActorRef : nodeServiceActorRefs) {
                AsyncInvocationSender.Builder<NodeAlertingRegistrationManager> asyncInvocationSenderBuilder = AsyncInvocationSender
                        .builder(nodeActorRef, NodeAlertingRegistrationManager.class);

                    NodeAlertingRegistrationManager alertingRegistrationManager = asyncInvocationSenderBuilder.build();

                    // Sent through the proxy with no wait for the node's answer.
                    alertingRegistrationManager.setConfiguration(nodeAlertingConfiguration);
            }

            // Success is sent to the caller right after the sends, without waiting for any node.
            respondWithSuccessResult(null);
        }
    }
}
