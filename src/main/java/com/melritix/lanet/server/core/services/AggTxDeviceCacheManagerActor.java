/*
 * Fans out DeviceCacheManager method calls to the matching service actor on each remote node. On
 * construction it asks the helper actor to watch for node services with the given actor id. The
 * helper's added and removed messages then grow and shrink a map of live node service actors.
 * Every InvocationMsg whose method is declared on DeviceCacheManager is forwarded to each actor in
 * that map. Anything else is reported back as unhandled.
 */
package com.melritix.lanet.server.core.services;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AggTxDeviceCacheManagerActor extends AbstractActor {

    /**
     * Sent as a bare string message to a node service actor each time that actor is announced as
     * added.
     */
    public static final String ADD_LISTENER_MSG = "AddListener";

    private final ActorRef deviceNodeMap;
    /**
     * Keys are the node service actors that receive forwarded invocations, and values are their
     * node ids, which are read back only for the removal log. The map is read and written only
     * from handleMsg, so the actor's one-message-at-a-time processing serialises access to this
     * HashMap.
     */
    private final Map<ActorRef, NodeId> nodeServiceActorRefs = new HashMap<>();

    public AggTxDeviceCacheManagerActor(ActorRef deviceNodeMap, ActorRef aggTxHelperActor, ActorId nodeDeviceCacheManagerActorId) {
        logDebugMessage("Constructing " + getClass().getSimpleName());
        ValidationUtils.checkNull(deviceNodeMap);
        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(nodeDeviceCacheManagerActorId);

        this.deviceNodeMap = deviceNodeMap;

        // Watch for remote DeviceCacheManager on nodes
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), nodeDeviceCacheManagerActorId));

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    public static Props props(ActorRef deviceNodeMap, ActorRef aggTxHelperActor, ActorId nodeDeviceCacheManagerActorId) {
        return Props.create(AggTxDeviceCacheManagerActor.class, deviceNodeMap, aggTxHelperActor, nodeDeviceCacheManagerActorId);
    }

    private void logDebugMessage(String message) {
    }

    private void logDebugInvocationMessage(String message, InvocationMsg invocationMsg) {
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef nodeServiceActorRef = addedMsg.getService();
            NodeId nodeId = addedMsg.getNodeId();

			// The string is sent before the duplicate check, so a repeated added message for the
			// same actor sends it again, while the map keeps the node id from the first message.
			tell(nodeServiceActorRef, ADD_LISTENER_MSG);

            if (!nodeServiceActorRefs.containsKey(nodeServiceActorRef)) {
                nodeServiceActorRefs.put(nodeServiceActorRef, nodeId);
                logDebugMessage("Added service AggRxDeviceCacheManagerActor " + nodeServiceActorRef.toString() + " reference (" + nodeId + ")");
            } else {
                logDebugMessage("AggRxDeviceCacheManagerActor " + nodeServiceActorRef.toString() + " already added as a service reference");
            }
            return true;

        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            ActorRef nodeServiceActorRef = removedMsg.getService();

            // An actor that was never added makes remove return null, and the removal is then
            // logged with a null id.
            NodeId nodeId = nodeServiceActorRefs.remove(nodeServiceActorRef);
            logDebugMessage("Removed AggRxDeviceCacheManagerActor node service with ID " + nodeId);

            return true;

        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();

            // The check matches only methods whose declaring class is DeviceCacheManager itself. A
            // method inherited from a superinterface or from Object falls through and returns
            // false.
            if (method.getDeclaringClass().equals(DeviceCacheManager.class)) {
                logDebugInvocationMessage("Dispatching DeviceCacheManager invocation message to the node service actors", invocationMsg);
                for (ActorRef nodeServiceActor : nodeServiceActorRefs.keySet()) {
                    // Forwarding keeps the original sender, so each node actor's reply goes
                    // straight to the caller. With an empty map nothing is sent, but the message
                    // still counts as handled.
                    forward(nodeServiceActor, invocationMsg);
                }
                return true;
            }

            logDebugInvocationMessage("Unhandled invocation message", invocationMsg);
            // Returning false tells the base actor that this message was not consumed here.
            return false;
        } else {
            logDebugMessage("Unhandled message: " + msg);
            return false;
        }
    }

}
