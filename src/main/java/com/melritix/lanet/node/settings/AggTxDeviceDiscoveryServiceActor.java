/*
 * Aggregator-side broadcaster of device discovery settings. At construction it asks the helper
 * actor to watch for the receiver identified by rxActorId. Each ServiceAddedMsg records that
 * node's service actor, sends it the add-listener string and pushes the current settings from the
 * local service. Setter invocations are acknowledged at once with a success result and copied to
 * every recorded node, whose ResultMsg replies are only logged; ServiceRemovedMsg drops a node
 * from the map.
 */
package com.melritix.lanet.node.settings;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.settings.DeviceDiscoverySettingsService;
import com.melritix.lanet.server.core.settings.DeviceDiscoverySettingsSetter;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AggTxDeviceDiscoveryServiceActor extends AbstractActor {
    /**
     * AggRxDeviceDiscoveryServiceActor compares incoming messages against this value to register
     * the sender as a listener.
     */
    public static final String ADD_LISTENER_MSG = "AddListener";

    /**
     * Maps each node service actor to its node ID; the keys are the broadcast targets and the
     * values are used only in log text.
     */
    private final Map<ActorRef, NodeId> nodeServiceActorRefs = new HashMap<>();
    private final DeviceDiscoverySettingsService service;

    private AggTxDeviceDiscoveryServiceActor(ActorRef aggTxHelperActor, ActorId rxActorId, DeviceDiscoverySettingsService service) {
        logDebugMessage("Constructing " + getClass().getSimpleName());

        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(rxActorId);
        ValidationUtils.checkNull(service);

        this.service = service;

        // The ServiceAddedMsg and ServiceRemovedMsg branches below are the only places
        // nodeServiceActorRefs changes, and they depend on this watch request.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), rxActorId));

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId rxActorId, DeviceDiscoverySettingsService service) {
        return Props.create(AggTxDeviceDiscoveryServiceActor.class, aggTxHelperActor, rxActorId, service);
    }

    private void logDebugMessage(String message) {
        logger.debug("***NetFerretDeviceDiscoverySettings*** " + message);
    }

    private void logDebugInvocationMessage(String message, InvocationMsg msg) {
        logger.debug("***NetFerretDeviceDiscoverySettings*** " + message + ": msgId=" + msg.getMsgId() + ", declaringClass=" + msg.getMethod().getDeclaringClass().getSimpleName() + ", method=" + msg.getMethod().getName() + ", args=" + msg.getArgs());
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef nodeServiceActorRef = addedMsg.getService();
            NodeId nodeId = addedMsg.getNodeId();

            // Sent before the duplicate check, so it goes out on every ServiceAddedMsg, including
            // repeats for a node already in the map.
            tell(nodeServiceActorRef, ADD_LISTENER_MSG);

            if (!nodeServiceActorRefs.containsKey(nodeServiceActorRef)) {
                nodeServiceActorRefs.put(nodeServiceActorRef, nodeId);

                logDebugMessage("Added service AggRxDeviceDiscoveryServiceActor " + nodeServiceActorRef.toString() + " reference (" + nodeId + ")");
            } else {
                logDebugMessage("AggRxDeviceDiscoveryServiceActor " + nodeServiceActorRef.toString() + " already added as a service reference");
            }

            // The full current settings are pushed on each added message, repeated or not, through
            // an asynchronous proxy, so the node does not wait for the next change.
            DeviceDiscoverySettingsSetter nodeProxy = AsyncInvocationSender.create(nodeServiceActorRef, DeviceDiscoverySettingsSetter.class);
            nodeProxy.setNetFerretSettings(service.getDefaultConfigSettings(), service.getUserConfigSettings(), service.getInterfaceLookupSettings(), service.getFileList(), service.hasServerError());

            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            ActorRef nodeServiceActorRef = removedMsg.getService();
            // remove returns null for an unknown actor, so the log then reads "with ID null";
            // nothing else changes.
            NodeId nodeId = nodeServiceActorRefs.remove(nodeServiceActorRef);

            logDebugMessage("Removed AggRxDeviceDiscoveryServiceActor node service with ID " + nodeId);

            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();

            if (method.getDeclaringClass().equals(DeviceDiscoverySettingsSetter.class)) {
                logDebugInvocationMessage("Dispatching DeviceDiscoverySettingsSetter invocation message to the event dispatcher", invocationMsg);

                int msgId = nextMsgId();
                int requestId = invocationMsg.getMsgId();
                // The caller is acknowledged before the broadcast, whatever happens on the nodes;
                // for a request with msgId 7, the reply carries requestId 7 and a fresh msgId from
                // nextMsgId.
                Result result = Result.success(null);
                ResultMsg resultMsg = new ResultMsg<>(msgId, requestId, result);
                respond(resultMsg);

                /*
                 * distribute the event to all the nodes
                 */
                for (ActorRef nodeServiceActor : nodeServiceActorRefs.keySet()) {
                    // The original invocation message, with its original msgId, goes to each node;
                    // with an empty map the call is acknowledged but reaches no node.
                    tell(nodeServiceActor, invocationMsg);
                }

                return true;
            } else {
                logDebugInvocationMessage("Unhandled invocation message", invocationMsg);

                return false;
            }
        } else if (msg instanceof ResultMsg) {
            // Replies to node-bound messages end here and are only logged.
            logDebugMessage("Received result message: " + msg);

            return true;
        } else {
            logDebugMessage("Unhandled message: " + msg);

            return false;
        }
    }
}
