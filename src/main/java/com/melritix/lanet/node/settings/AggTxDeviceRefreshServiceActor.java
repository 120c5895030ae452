/*
 * Aggregator-side broadcaster of device refresh settings. It asks the helper actor to watch for
 * the receiver named by rxActorId, records each added node service actor and sends that node the
 * service's current settings. It also registers a listener proxy with the service; invocation
 * messages are run against an inner handler that pushes the new settings to every recorded node
 * and replies with success. The listener is removed again in postStop.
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
import com.melritix.lanet.server.core.devicerefresh.DeviceRefreshService;
import com.melritix.lanet.server.core.devicerefresh.DeviceRefreshSetter;
import com.melritix.lanet.server.core.devicerefresh.DeviceRefreshSettings;
import com.melritix.lanet.server.core.devicerefresh.DeviceRefreshSettingsChangeListener;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.HashMap;
import java.util.Map;

public class AggTxDeviceRefreshServiceActor extends AbstractActor {
    private final Map<ActorRef, NodeId> nodeServiceActorRefs = new HashMap<>();
    private final DeviceRefreshService service;
    /**
     * Kept so postStop can unregister the same instance that the constructor registered.
     */
    private final DeviceRefreshSettingsChangeListener changeListener;

    private AggTxDeviceRefreshServiceActor(ActorRef aggTxHelperActor, ActorId rxActorId, DeviceRefreshService service) {
        logDebugMessage("Constructing " + getClass().getSimpleName());

        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(rxActorId);
        ValidationUtils.checkNull(service);

        this.service = service;

        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), rxActorId));

        // The InvocationMsg branch of handleMsg is where calls on this proxy are handled, so
        // settingsChanged runs from there.
        changeListener = proxySendingInvocationsToSelf(DeviceRefreshSettingsChangeListener.class);
        service.addListener(changeListener);

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    @Override
    public void postStop() throws Exception {
        // Unregisters before the parent's postStop, so the service no longer holds a listener tied
        // to a stopped actor.
        service.removeListener(changeListener);
        super.postStop();
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId rxActorId, DeviceRefreshService service) {
        return Props.create(AggTxDeviceRefreshServiceActor.class, aggTxHelperActor, rxActorId, service);
    }

    @SuppressWarnings("squid:S1172")
    private void logDebugMessage(String deviceRefresh) {
    }

    @SuppressWarnings("squid:S1172")
    private void logDebugInvocationMessage(String message, InvocationMsg msg) {
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef nodeServiceActorRef = addedMsg.getService();
            NodeId nodeId = addedMsg.getNodeId();

            // putIfAbsent returns null only when the actor was not yet mapped, so a repeated
            // ServiceAddedMsg keeps the first node ID. Unlike the discovery broadcaster, no
            // add-listener message is sent.
            if (nodeServiceActorRefs.putIfAbsent(nodeServiceActorRef, nodeId) == null) {
                logDebugMessage("Added service AggTxDeviceRefreshServiceActor " + nodeServiceActorRef.toString() + " reference (" + nodeId + ")");
            } else {
                logDebugMessage("AggTxDeviceRefreshServiceActor " + nodeServiceActorRef.toString() + " already added as a service reference");
            }

            // Settings are sent on every added message, repeated or not, so the node receives the
            // service's state at that moment.
            DeviceRefreshSetter nodeProxy = AsyncInvocationSender.builder(nodeServiceActorRef, DeviceRefreshSetter.class).build();
            DeviceRefreshSettings settings = service.getDeviceRefreshSettings();
            nodeProxy.setDeviceRefreshSettings(settings);

            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            ActorRef nodeServiceActorRef = removedMsg.getService();
            // Removing an unknown actor returns null and changes nothing.
            NodeId nodeId = nodeServiceActorRefs.remove(nodeServiceActorRef);

            logDebugMessage("Removed AggTxDeviceRefreshServiceActor node service with ID " + nodeId);

            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            logDebugInvocationMessage("Dispatching DeviceRefreshSettingsChangeListener invocation message to the nodes", invocationMsg);

            // Every InvocationMsg goes to this handler without a declaring-class check; the
            // handler is built with the current sender and message for its reply.
            DeviceRefreshSettingsChangeListenerHandler handler = new DeviceRefreshSettingsChangeListenerHandler(getSender(), invocationMsg);
            invocationMsg.getInvocation().invoke(handler);

            return true;
        } else if (msg instanceof ResultMsg) {
            logDebugMessage("Received result message: " + msg);

            return true;
        } else {
            logDebugMessage("Unhandled message: " + msg);

            return false;
        }
    }

    /**
     * Implements the listener interface so invoke can call the matching method; each instance
     * serves one message.
     */
    private class DeviceRefreshSettingsChangeListenerHandler extends AbstractInvocationHandlers implements DeviceRefreshSettingsChangeListener {
        public DeviceRefreshSettingsChangeListenerHandler(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void settingsChanged(DeviceRefreshSettings oldSettings, DeviceRefreshSettings newSettings) {
            for (ActorRef nodeActorRef : nodeServiceActorRefs.keySet()) {
                DeviceRefreshSetter nodeProxy = AsyncInvocationSender.builder(nodeActorRef, DeviceRefreshSetter.class).build();
                nodeProxy.setDeviceRefreshSettings(newSettings);
            }

            // Success is reported once the sends are issued; it does not wait for any node reply.
            respondWithSuccessResult(null);
        }
    }
}
