/*
 * Aggregating actor that pushes license state to every node's AggRxLicenseServiceActor. At
 * construction it asks the helper actor to watch the Rx service by actor ID. When the helper
 * reports the service on a node, this actor registers itself as a listener, records the node and
 * sends the current license check result. Later LicensePropertiesServiceSetter invocations are
 * acknowledged to their sender at once and then fanned out to every recorded node service.
 * ServiceRemovedMsg drops the node from the map.
 */
package com.melritix.lanet.server.core.license;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.GenericLicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AggTxLicenseServiceActor extends AbstractActor {

    /**
     * Shared handshake token; the Rx actor matches it with equals.
     */
    public final static String ADD_LISTENER_MSG = "AddListener";

    /**
     * Known node service actors mapped to their node IDs; the keys are the targets of fan-out.
     */
    private final Map<ActorRef, NodeId> nodeServiceActorRefs = new HashMap<>();

    /**
     * Source of the license result sent to each newly added node.
     */
    private final ServerLicensePropertiesService licensePropertiesService;

    public static Props props(ActorRef aggTxHelperActor, ActorId rxActorId,
                              ServerLicensePropertiesService licensePropertiesService) {
        return Props.create(AggTxLicenseServiceActor.class, aggTxHelperActor, rxActorId, licensePropertiesService);
    }

    private AggTxLicenseServiceActor(final ActorRef aggTxHelperActor, final ActorId rxActorId,
                                     final ServerLicensePropertiesService licensePropertiesService) {
        logDebugMessage("Constructing " + getClass().getSimpleName());
        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(rxActorId);
        ValidationUtils.checkNull(licensePropertiesService);

        this.licensePropertiesService = licensePropertiesService;

        // Ask the node's helper actor to watch the Rx service
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), rxActorId));

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    private void logDebugMessage(final String message) {
    }

    private void logDebugInvocationMessage(final String message, final InvocationMsg invocationMsg) {
    }

    @Override
    protected boolean handleMsg(final Object msg) {

        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg)msg;
            ActorRef nodeServiceActorRef = addedMsg.getService();
            NodeId nodeId = addedMsg.getNodeId();

            // Register this actor as a listener
            tell(nodeServiceActorRef, ADD_LISTENER_MSG);

            // Only the first report stores the node ID; a repeat keeps the existing entry.
            if (!nodeServiceActorRefs.containsKey(nodeServiceActorRef)) {
                nodeServiceActorRefs.put(nodeServiceActorRef, nodeId);
                logDebugMessage("Added service AggRxLicenseServiceActor " + nodeServiceActorRef.toString() + " reference (" + nodeId + ")");
            } else {
                logDebugMessage("AggRxLicenseServiceActor " + nodeServiceActorRef.toString() + " already added as a service reference");
            }

            // Update the node's license properties service with the current value
            LicensePropertiesServiceSetter nodeProxy = AsyncInvocationSender.create(nodeServiceActorRef, LicensePropertiesServiceSetter.class);

            String source = licensePropertiesService.getLicenseCheckResultSource();

            // The result is wrapped and reduced to its generic form before it is sent.
            LicenseCheckResult<JProtectionStateProperty> licenseCheckResult = new LicenseCheckResult<>(licensePropertiesService.getLicenseCheckResult());
            GenericLicenseCheckResult genericLicenseCheckResult = licenseCheckResult.getGenericResult();
            // The current state goes out on every ServiceAddedMsg, including repeats, so a node
            // that reconnects gets the current value.
            nodeProxy.setLicenseCheckResult(source, genericLicenseCheckResult);

            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg)msg;
            ActorRef nodeServiceActorRef = removedMsg.getService();

            // Returns null for a service that was never recorded, and that null is what the log
            // message then shows.
            NodeId nodeId = nodeServiceActorRefs.remove(nodeServiceActorRef);

            logDebugMessage("Removed AggRxLicenseServiceActor node service with ID " + nodeId);

            return true;
        } else if (msg instanceof InvocationMsg) {

            InvocationMsg invocationMsg = (InvocationMsg)msg;
            Method method = invocationMsg.getMethod();

            // Proxy license property setter invocations to all registered node services
            if (method.getDeclaringClass().equals(LicensePropertiesServiceSetter.class)) {
                logDebugInvocationMessage("Dispatching LicensePropertiesServiceSetter invocation message to the event dispatcher", invocationMsg);

                // Acknowledge the invocation to its sender
                int msgId = nextMsgId();
                // The reply carries the request's message ID so the sender can match it with its
                // call.
                int requestId = invocationMsg.getMsgId();
                Result result = Result.success(null);
                ResultMsg resultMsg = new ResultMsg(msgId, requestId, result);
                // Success is reported before fan-out, so the caller does not wait on any node;
                // with no registered nodes, only this reply is sent.
                respond(resultMsg);

                // Fan out to all registered node services
                for (ActorRef nodeServiceActor : nodeServiceActorRefs.keySet()) {
                    // The same invocation object goes to every node; on the Rx side it matches the
                    // setter check and is forwarded.
                    tell(nodeServiceActor, invocationMsg);
                }

                return true;
            } else {
                logDebugInvocationMessage("Unhandled invocation message", invocationMsg);

                return false;
            }
        } else if (msg instanceof ResultMsg) {
            logDebugMessage("Received result message: " + msg);

            // Result messages are logged and reported as handled.
            return true;
        } else {
            logDebugMessage("Unhandled message: " + msg);

            return false;
        }
    }
}
