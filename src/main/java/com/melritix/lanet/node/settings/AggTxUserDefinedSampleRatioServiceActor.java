/*
 * Keeps node-side sample ratio services in step with a per-device sample ratio map held by this
 * actor. Construction asks the helper actor to watch the node sample ratio service, registers a
 * listener proxy and fetches the full map, and every message is stashed until that fetch
 * completes. Each added node then receives the whole map through setSettings. Each later change is
 * merged into the local map, and only the changed entries are sent to all registered nodes through
 * updateSettings.
 */
package com.melritix.lanet.node.settings;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActorWithUnboundedStash;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioService;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioSettingsChangeListener;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.HashMap;
import java.util.Map;

public class AggTxUserDefinedSampleRatioServiceActor extends AbstractActorWithUnboundedStash {
    private final Map<ActorRef, NodeId> nodeServiceActorRefs = new HashMap<>();
    /**
     * Null until the initial getSettings callback fills it; handleMsg reads it only after
     * initialized is set, because earlier messages are stashed.
     */
    private Map<DeviceSerial, Integer> userDefinedSampleRatioMap;
    private boolean initialized = false;
    private final UserDefinedSampleRatioService service;
    private final UserDefinedSampleRatioSettingsChangeListener changeListener;

    private AggTxUserDefinedSampleRatioServiceActor(
            ActorRef aggTxHelperActor, UserDefinedSampleRatioService service
    ) {
        logDebugMessage("Constructing " + getClass().getSimpleName());

        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(service);

        this.service = service;

        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), NodeActorIds.NODE_USER_DEFINED_SAMPLE_RATIO_AID));

        changeListener =
                proxySendingInvocationsToSelf(UserDefinedSampleRatioSettingsChangeListener.class);
        // The listener is registered before the initial fetch, so a change can arrive first; it is
        // stashed, replayed after the snapshot and merged on top of it.
        asyncProxy(service).addListener(changeListener);

        invokeAsync(service, UserDefinedSampleRatioService::getSettings, userDefinedSampleRatioMap -> {
            // Copies the returned map into a new HashMap, so later putAll calls change this
            // actor's copy and not the map the service returned.
            this.userDefinedSampleRatioMap = new HashMap<>(userDefinedSampleRatioMap);
            this.initialized = true;
            // Replays the messages stashed before initialization, so a ServiceAddedMsg that
            // arrived early now sends the loaded map.
            unstashAll();
        });

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    @Override
    public void postStop() {
        service.removeListener(changeListener);
        super.postStop();
    }

    public static Props props(ActorRef aggTxHelperActor, UserDefinedSampleRatioService service) {
        return Props.create(AggTxUserDefinedSampleRatioServiceActor.class, new Object[] { aggTxHelperActor, service});
    }

    private void logDebugMessage(String message) {
    }

    private void logDebugInvocationMessage(String message, InvocationMsg invocationMsg) {
    }

    @Override
    protected boolean handleMsg(Object msg) {
        // Stashing rather than dropping keeps node additions and change events until the map
        // exists; returning true marks them as handled.
        if (!initialized) {
            stash();
            return true;
        }
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef nodeServiceActorRef = addedMsg.getService();
            NodeId nodeId = addedMsg.getNodeId();

            if (!nodeServiceActorRefs.containsKey(nodeServiceActorRef)) {
                nodeServiceActorRefs.put(nodeServiceActorRef, nodeId);
                logDebugMessage("Added service AggTxUserDefinedSampleRatioServiceActor "
                        + nodeServiceActorRef.toString() + " reference (" + nodeId + ")");
            } else {
                logDebugMessage("AggTxUserDefinedSampleRatioServiceActor "
                        + nodeServiceActorRef.toString() + " already added as a service reference");
            }

            UserDefinedSampleRatioService nodeProxy = AsyncInvocationSender.builder(nodeServiceActorRef, UserDefinedSampleRatioService.class).build();
            // A new node gets the full map, not a delta, so it starts with every ratio set so far;
            // a repeated ServiceAddedMsg sends the full map again.
            nodeProxy.setSettings(this.userDefinedSampleRatioMap);

            return true;
        }
        else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            ActorRef nodeServiceActorRef = removedMsg.getService();

            NodeId nodeId = nodeServiceActorRefs.remove(nodeServiceActorRef);
            logDebugMessage("Removed AggTxUserDefinedSampleRatioServiceActor node service with ID " + nodeId);

            return true;
        }
        else if (msg instanceof InvocationMsg) {
            // Each InvocationMsg is dispatched to the change listener handler with its original
            // sender.
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            logDebugInvocationMessage("Dispatching UserDefinedSampleRatioSettingsChangeListener invocation message to the nodes", invocationMsg);

            UserDefinedSampleRatioSettingsChangeListenerHandler handler = new UserDefinedSampleRatioSettingsChangeListenerHandler(getSender(), invocationMsg);
            invocationMsg.getInvocation().invoke(handler);

            return true;
        }
        else if (msg instanceof ResultMsg) {
            logDebugMessage("Received result message: " + msg);
            return true;
        }

        logDebugMessage("Unhandled message: " + msg);
        return false;
    }

    private class UserDefinedSampleRatioSettingsChangeListenerHandler
            extends AbstractActorWithUnboundedStash.AbstractInvocationHandlers
            implements UserDefinedSampleRatioSettingsChangeListener {

        public UserDefinedSampleRatioSettingsChangeListenerHandler(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void settingsChanged(Map<DeviceSerial, Integer> updatedSettings) {
            // Merges the delta into the full map: {A=5, B=10} with update {B=20, C=3} becomes
            // {A=5, B=20, C=3}; a putAll can add or replace entries but never removes one.
            AggTxUserDefinedSampleRatioServiceActor.this.userDefinedSampleRatioMap.putAll(updatedSettings);

            for (ActorRef nodeActorRef : nodeServiceActorRefs.keySet()) {
                UserDefinedSampleRatioService nodeProxy = AsyncInvocationSender.builder(nodeActorRef, UserDefinedSampleRatioService.class).build();
                // Nodes receive only the changed entries here, since each already got the rest
                // through setSettings when it was added.
                nodeProxy.updateSettings(updatedSettings);
            }

            // Success is reported once the updates have been issued to the node proxies, without
            // waiting for any node to reply.
            respondWithSuccessResult(null);
        }
    }
}
