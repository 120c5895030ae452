/*
 * Keeps every registered node-side settings actor in step with the server's ServerToNodeSettings.
 * On construction it asks the helper actor to watch for node services under rxActorId and
 * registers a listener proxy with the settings service. ServiceAddedMsg and ServiceRemovedMsg then
 * grow and shrink the node map, and each new node gets the current settings at once. A settings
 * change comes back to this actor as an InvocationMsg and is re-issued as a setter call to itself,
 * and the setter handler forwards that invocation to every node in the map.
 */
package com.melritix.lanet.node.settings;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.settings.ServerToNodeSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsChangeListener;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsSetter;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AggTxServerToNodeSettingsServiceActor extends AbstractActor {

    /**
     * Nodes that currently receive settings, keyed by actor ref so a repeated ServiceAddedMsg does
     * not add a node twice; the node ID is used only in log output.
     */
    private final Map<ActorRef, NodeId> nodeServiceActorRefs = new HashMap<>();

    private final ServerToNodeSettingsService service;
    private final ServerToNodeSettingsChangeListener changeListener;

    public static final String ADD_LISTENER_MSG = "AddListener";

    private AggTxServerToNodeSettingsServiceActor(ActorRef aggTxHelperActor, ActorId rxActorId, ServerToNodeSettingsService service) {
        logDebugMessage("Constructing " + getClass().getSimpleName());

        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(rxActorId);
        ValidationUtils.checkNull(service);

        this.service = service;

        // Requests add and remove notifications for services registered under rxActorId; they
        // arrive later in handleMsg as ServiceAddedMsg and ServiceRemovedMsg.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), rxActorId));

        // Calls on this proxy are handled in handleMsg as InvocationMsg whose method is declared
        // by ServerToNodeSettingsChangeListener, so the service's callbacks reach this actor as
        // messages instead of touching its state directly.
        changeListener = proxySendingInvocationsToSelf(ServerToNodeSettingsChangeListener.class);
        service.addListener(changeListener);

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    @Override
    public void postStop() throws Exception {
        // Removes the same proxy instance that the constructor added, so the service stops calling
        // into an actor that no longer processes messages.
        service.removeListener(changeListener);
        super.postStop();
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId rxActorId, ServerToNodeSettingsService service) {
        // Props.create picks the constructor by reflection from these arguments, so their order
        // and types must match the private constructor.
        return Props.create(AggTxServerToNodeSettingsServiceActor.class, new Object[]{aggTxHelperActor, rxActorId, service});
    }

    private void logDebugMessage(String message) {
        logger.debug("***ServerToNodeSettings*** " + message);
    }

    private void logDebugInvocationMessage(String message, InvocationMsg invocationMsg) {
        logger.debug("***ServerToNodeSettings*** " + message
                + ": msgId=" + invocationMsg.getMsgId()
                + ", declaringClass=" + invocationMsg.getMethod().getDeclaringClass().getSimpleName()
                + ", method=" + invocationMsg.getMethod().getName()
                + ", args=" + invocationMsg.getArgs());
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef nodeServiceActorRef = addedMsg.getService();
            NodeId nodeId = addedMsg.getNodeId();

            // Sent on every ServiceAddedMsg, including a repeat for a ref that is already in the
            // map.
            tell(nodeServiceActorRef, ADD_LISTENER_MSG);

            if (!nodeServiceActorRefs.containsKey(nodeServiceActorRef)) {
                nodeServiceActorRefs.put(nodeServiceActorRef, nodeId);
                logDebugMessage("Added service AggRxServerToNodeSettingsServiceActor "
                        + nodeServiceActorRef.toString() + " reference (" + nodeId + ")");
            } else {
                logDebugMessage("AggRxServerToNodeSettingsServiceActor "
                        + nodeServiceActorRef.toString() + " already added as a service reference");
            }

            // Pushes the current settings straight to the new node, so a node added after the last
            // change starts up to date instead of waiting for the next change.
            ServerToNodeSettingsSetter nodeProxy = AsyncInvocationSender.builder(nodeServiceActorRef, ServerToNodeSettingsSetter.class).build();
            ServerToNodeSettings settings = service.getSettings();

            nodeProxy.setServerToNodeSettings(settings);

            return true;
        }
        else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            ActorRef nodeServiceActorRef = removedMsg.getService();

            // If the ref was never registered, remove returns null and the log shows null as the
            // ID.
            NodeId nodeId = nodeServiceActorRefs.remove(nodeServiceActorRef);
            logDebugMessage("Removed AggRxServerToNodeSettingsServiceActor node service with ID " + nodeId);

            return true;
        }
        else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();

            // Setter calls, including the one re-issued by the change listener handler, keep the
            // original sender so the success result goes back to whoever made the call.
            if (method.getDeclaringClass().equals(ServerToNodeSettingsSetter.class)) {
                logDebugInvocationMessage("Dispatching ServerToNodeSettingsSetter invocation message to the nodes", invocationMsg);

                ServerToNodeSettingsSetterHandler handler = new ServerToNodeSettingsSetterHandler(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);

                return true;
            }

            if (method.getDeclaringClass().equals(ServerToNodeSettingsChangeListener.class)) {
                logDebugInvocationMessage("Dispatching ServerToNodeSettingsChangeListener invocation message to the nodes", invocationMsg);

                ServerToNodeSettingsChangeListenerHandler handler = new ServerToNodeSettingsChangeListenerHandler(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);

                return true;
            }

            logDebugInvocationMessage("Unhandled invocation message", invocationMsg);

            // Returning false reports an invocation of any other interface to the base class as
            // not handled.
            return false;
        }
        else if (msg instanceof ResultMsg) {
            // Result replies are only logged; nothing in this actor waits on them.
            logDebugMessage("Received result message: " + msg);
            return true;
        }

        logDebugMessage("Unhandled message: " + msg);
        return false;
    }

    private class ServerToNodeSettingsSetterHandler
            extends AbstractActor.AbstractInvocationHandlers
            implements ServerToNodeSettingsSetter {

        public ServerToNodeSettingsSetterHandler(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void setServerToNodeSettings(ServerToNodeSettings serverToNodeSettings) {
            // Forwards the original invocation message unchanged, so each node receives the same
            // method and arguments; with no nodes registered nothing is sent, but success is still
            // reported.
            for (ActorRef nodeActorRef : nodeServiceActorRefs.keySet()) {
                tell(nodeActorRef, invocationMsg);
            }

            respondWithSuccessResult(null);
        }
    }

    private class ServerToNodeSettingsChangeListenerHandler
            extends AbstractActor.AbstractInvocationHandlers
            implements ServerToNodeSettingsChangeListener {

        public ServerToNodeSettingsChangeListenerHandler(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void settingsChanged(ServerToNodeSettings oldSettings, ServerToNodeSettings newSettings) {
            // Re-sends the new settings to this actor as a setter invocation instead of looping
            // over nodes here, so delivery to nodes always goes through
            // ServerToNodeSettingsSetterHandler.
            ServerToNodeSettingsSetter nodeProxy = proxySendingInvocationsToSelf(ServerToNodeSettingsSetter.class);
            nodeProxy.setServerToNodeSettings(newSettings);

            // The listener's caller gets success once the setter call has been issued, not after
            // the nodes receive it.
            respondWithSuccessResult(null);
        }
    }
}
