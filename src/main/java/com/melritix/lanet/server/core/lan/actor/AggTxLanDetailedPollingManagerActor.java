/*
 * Transmit-side aggregator for detailed LAN polling. It learns of per-node service actors through
 * the helper actor and keeps each of them told which devices to poll. It also passes polling
 * events back to server listeners and to a local event dispatcher. The device set sent to the node
 * services is the union of the list last given through
 * NodeLanDetailedPollingManager.setPollingDevices and the devices that have server listeners from
 * startPolling. InvocationMsg instances are routed by declaring interface to one of three inner
 * handler classes, built new for each message over this actor's shared maps. When a node service
 * goes away, the actor looks up that node's devices and publishes empty data for the polled ones,
 * but only if no service for that node remains.
 */
package com.melritix.lanet.server.core.lan.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingEvent;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingManager;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingManagerListener;
import com.melritix.lanet.commons.core.lan.NodeLanDetailedPollingManager;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdData;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.Msg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;
import com.melritix.lanet.server.node.actor.DeviceNodeMapActor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AggTxLanDetailedPollingManagerActor extends AbstractActor {

    /**
     * Sent to each node service as it is reported added, so that the service registers this actor
     * as a listener.
     */
    public static final String ADD_LISTENER_MSG = "AddListener";

    /**
     * Device to listeners added through startPolling. A key is removed once its list becomes
     * empty, so every key present has at least one listener.
     */
    private final Map<DeviceSerial, List<LanDetailedPollingManagerListener>> serverListenersMap = new HashMap<DeviceSerial, List<LanDetailedPollingManagerListener>>();
    /**
     * Known node service actors and the node each one serves. It grows on ServiceAddedMsg and
     * shrinks on ServiceRemovedMsg.
     */
    private final Map<ActorRef, NodeId> nodeServiceActorRefs = new HashMap<ActorRef, NodeId>();
    /**
     * Devices set through the NodeLanDetailedPollingManager interface. Each call replaces the
     * whole set. A LinkedHashSet keeps insertion order, so pushed sets list these devices first.
     */
    private final Set<DeviceSerial> pollingDeviceSerials = new LinkedHashSet<DeviceSerial>();

    private final ActorRef deviceNodeMap;
    private final ActorRef eventDispatcherActorRef;

    private AggTxLanDetailedPollingManagerActor(final ActorRef deviceNodeMap, final ActorRef aggTxHelperActor, final ActorId rxActorId) {
        logDebugMessage("Constructing " + getClass().getSimpleName());

        ValidationUtils.checkNull(deviceNodeMap);
        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(rxActorId);

        this.deviceNodeMap = deviceNodeMap;
        // A child actor that holds the local LanDetailedPollingManagerListener instances. Events
        // and add/remove requests reach it as messages.
        eventDispatcherActorRef = getContext().actorOf(EventDispatcherActor.props(LanDetailedPollingManagerListener.class));

        // Asks the helper to watch the receiving service for rxActorId. The ServiceAddedMsg and
        // ServiceRemovedMsg handled below are how this actor learns which node services exist.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), rxActorId));

        logDebugMessage("Constructed " + getClass().getSimpleName());
    }

    public static Props props(final ActorRef deviceNodeMap, final ActorRef aggTxHelperActor, final ActorId rxActorId) {
        return Props.create(AggTxLanDetailedPollingManagerActor.class, deviceNodeMap, aggTxHelperActor, rxActorId);
    }

    private void logDebugMessage(final String text) {
        // Debug logging is disabled
    }

    private void logDebugInvocationMessage(final String text, final InvocationMsg invocationMsg) {
        // Debug logging is disabled
    }

    @Override
    protected boolean handleMsg(final Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            final AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg)msg;
            final ActorRef nodeServiceActorRef = addedMsg.getService();
            final NodeId nodeId = addedMsg.getNodeId();
            // The listener request is sent on every ServiceAddedMsg, even for a service already
            // recorded. Only the map entry is skipped for a duplicate.
            tell(nodeServiceActorRef, ADD_LISTENER_MSG);
            if (!nodeServiceActorRefs.containsKey(nodeServiceActorRef)) {
                nodeServiceActorRefs.put(nodeServiceActorRef, nodeId);
                logDebugMessage("Added service " + AggRxLanDetailedPollingManagerActor.class.getSimpleName() + " " + nodeServiceActorRef.toString() + " reference (" + nodeId + ")");
            }
            else {
                logDebugMessage(AggRxLanDetailedPollingManagerActor.class.getSimpleName() + " " + nodeServiceActorRef.toString() + " already added as a service reference");
            }

            final NodeLanDetailedPollingManager invocationProxy = AsyncInvocationSender.create(nodeServiceActorRef, NodeLanDetailedPollingManager.class);
            // A new service receives the union of pollingDeviceSerials and the devices held by
            // server listeners.
            final Set<DeviceSerial> pollingDevices = new LinkedHashSet<DeviceSerial>(pollingDeviceSerials);
            // For example, pollingDeviceSerials {A, B} and listener devices {B, C} give {A, B, C}.
            // This is the same set that setPollingDevices pushes, so a late-joining service starts
            // in step with the others.
            pollingDevices.addAll(serverListenersMap.keySet());
            invocationProxy.setPollingDevices(pollingDevices);

            return true;
        }
        else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            final AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg)msg;
            final ActorRef nodeServiceActorRef = removedMsg.getService();
            // If the service was never recorded, nodeId is null, and the lookup below is sent for
            // a null node.
            final NodeId nodeId = nodeServiceActorRefs.remove(nodeServiceActorRef);
            logDebugMessage("Removed " + AggRxLanDetailedPollingManagerActor.class.getSimpleName() + " node service with ID " + nodeId);

            final int msgId = nextMsgId();
            final Msg lookupNodeDevicesMsg = new DeviceNodeMapActor.LookupDevicesForNodeMsg(msgId, nodeId);
            // The answer arrives later as a LookupDevicesForNodeResultMsg, handled in the next
            // branch.
            tell(deviceNodeMap, lookupNodeDevicesMsg);

            logDebugMessage("Removed service " + AggRxLanDetailedPollingManagerActor.class.getSimpleName() + " " + nodeServiceActorRef.toString() + " reference");
            return true;
        }
        else if (msg instanceof DeviceNodeMapActor.LookupDevicesForNodeResultMsg) {
            final DeviceNodeMapActor.LookupDevicesForNodeResultMsg lookupDevicesForNodeMsg = (DeviceNodeMapActor.LookupDevicesForNodeResultMsg)msg;
            final NodeId nodeId = lookupDevicesForNodeMsg.getNodeId();

            // The check runs when the reply arrives, not when the service was removed. If another
            // service for the same node was added in the meantime, or another service already
            // shares that node id, nothing is cleared.
            if (!nodeServiceActorRefs.values().contains(nodeId)) {
                // Publish empty QoS data for the polling devices which are now removed from the node
                List<DeviceSerial> deviceSerials = lookupDevicesForNodeMsg.getDeviceSerials();
                // The node's devices are narrowed with setIntersection against
                // pollingDeviceSerials. Devices polled only because of server listeners are not
                // part of this step.
                deviceSerials = new ArrayList<DeviceSerial>(CollectionUtils.setIntersection(new Collection[]{ deviceSerials, pollingDeviceSerials }));

                final LanDetailedPollingManagerListener invocationProxy = AsyncInvocationSender.create(eventDispatcherActorRef, LanDetailedPollingManagerListener.class);

                for (final DeviceSerial deviceSerial : deviceSerials) {
                    // Two events go out for each device: one whose data is marked DEFAULT, and one
                    // with freshly built data left as constructed. Both go only to the event
                    // dispatcher, not to server listeners.
                    final QosQueueThresholdData defaultData = new QosQueueThresholdData(deviceSerial);
                    defaultData.setDataType(QosQueueThresholdData.DataType.DEFAULT);

                    final QosQueueThresholdData regularData = new QosQueueThresholdData(deviceSerial);

                    final LanDetailedPollingEvent defaultEvent = new LanDetailedPollingEvent(deviceSerial, defaultData);
                    final LanDetailedPollingEvent regularEvent = new LanDetailedPollingEvent(deviceSerial, regularData);

                    invocationProxy.firePollingData(defaultEvent);
                    invocationProxy.firePollingData(regularEvent);

                    logDebugMessage("Forwarded message to clear data for " + deviceSerial.getSerialString());
                }
            }
            return true;
        }
        else if (msg instanceof InvocationMsg) {
            final InvocationMsg invocationMsg = (InvocationMsg)msg;
            final Method method = invocationMsg.getMethod();

            if (method.getDeclaringClass().equals(LanDetailedPollingManagerListener.class)) {
                logDebugInvocationMessage("Dispatching " + LanDetailedPollingManagerListener.class.getSimpleName() + " invocation message to the event dispatcher", invocationMsg);

                // Each handler is built for a single message. It carries that message and a reply
                // target, which its respondWith methods use for the answer.
                final TxLanDetailedPollingManagerListener handler = new TxLanDetailedPollingManagerListener(getSelf(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
                return true;
            }
            else if (method.getDeclaringClass().equals(NodeLanDetailedPollingManager.class)) {
                logDebugInvocationMessage("Dispatching " + NodeLanDetailedPollingManager.class.getSimpleName() + " invocation message to the node services", invocationMsg);

                // NodeLanDetailedPollingManager calls are handled here against the shared state.
                // They are not forwarded to any node service as they arrive.
                final NodeLanDetailedPollingManagerHandlers handler = new NodeLanDetailedPollingManagerHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
                return true;
            }
            else if (method.getDeclaringClass().equals(LanDetailedPollingManager.class)) {
                // LanDetailedPollingManager calls are the server-side startPolling and stopPolling
                // requests.
                final ServerLanDetailedPollingManagerProxyHandlers handler = new ServerLanDetailedPollingManagerProxyHandlers(super.getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
                return true;
            }
            else {
                logDebugInvocationMessage("Unhandled invocation message", invocationMsg);
                return false;
            }
        }
        return false;
    }

    private class TxLanDetailedPollingManagerListener extends AbstractInvocationHandlers implements LanDetailedPollingManagerListener {

        public TxLanDetailedPollingManagerListener(final ActorRef sender, final InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void firePollingData(final LanDetailedPollingEvent event) {
            // Fire the event to server listeners
            final DeviceSerial deviceSerial = event.getDeviceSerial();
            // Only listeners registered for this event's device are called, and they are called
            // directly. A device with no entry skips this step.
            final List<LanDetailedPollingManagerListener> serverListeners = serverListenersMap.get(deviceSerial);
            if (serverListeners != null) {
                for (final LanDetailedPollingManagerListener serverListener : serverListeners) {
                    serverListener.firePollingData(event);
                }
            }

            // Forward the event to the actor responsible for dispatching events to local listeners
            final LanDetailedPollingManagerListener invocationProxy = AsyncInvocationSender.create(eventDispatcherActorRef, LanDetailedPollingManagerListener.class);
            // Every event also goes to the dispatcher, whether or not server listeners exist for
            // its device.
            invocationProxy.firePollingData(event);

            // The reply is sent after both deliveries have been started.
            respondWithSuccessResult(null);

            logDebugMessage("Invoked firePollingData() with " + event);
        }

    }

    private class NodeLanDetailedPollingManagerHandlers extends AbstractInvocationHandlers implements NodeLanDetailedPollingManager {

        public NodeLanDetailedPollingManagerHandlers(final ActorRef sender, final InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void addListener(final LanDetailedPollingManagerListener lanDetailedPollingManagerListener) {
            // The dispatcher receives the listener change with a fresh id. The success reply is
            // tied to that id and the dispatcher through
            // onResponseOrUnreachableRespondWithSuccessResult, instead of being sent at once as
            // setPollingDevices does.
            final int msgId = nextMsgId();
            tell(eventDispatcherActorRef, new EventDispatcherActor.AddListenerMsg(msgId, lanDetailedPollingManagerListener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, eventDispatcherActorRef, null);
            logDebugMessage("Invoked addListener() with " + lanDetailedPollingManagerListener);
        }

        public void removeListener(final LanDetailedPollingManagerListener lanDetailedPollingManagerListener) {
            final int msgId = nextMsgId();
            tell(eventDispatcherActorRef, new EventDispatcherActor.RemoveListenerMsg(msgId, lanDetailedPollingManagerListener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, eventDispatcherActorRef, null);
            logDebugMessage("Invoked removeListener() with " + lanDetailedPollingManagerListener);
        }

        @Override
        public void setPollingDevices(final Set<DeviceSerial> deviceSerials) {
            // The incoming set replaces the old one outright. Devices left out stop being polled
            // unless a server listener still holds them.
            pollingDeviceSerials.clear();
            pollingDeviceSerials.addAll(deviceSerials);
            final Set<DeviceSerial> pollingDevices = new LinkedHashSet<DeviceSerial>(pollingDeviceSerials);
            pollingDevices.addAll(serverListenersMap.keySet());
            // The loop runs over a copy of the known service actors. Each one gets the same union
            // set through its own proxy.
            final List<ActorRef> nodeServiceActorRefs = new ArrayList<ActorRef>(AggTxLanDetailedPollingManagerActor.this.nodeServiceActorRefs.keySet());
            for (final ActorRef nodeServiceActorRef : nodeServiceActorRefs) {
                final NodeLanDetailedPollingManager invocationProxy = AsyncInvocationSender.create(nodeServiceActorRef, NodeLanDetailedPollingManager.class);
                invocationProxy.setPollingDevices(pollingDevices);
            }

            // The reply is sent as soon as the pushes are issued, without waiting for the node
            // services.
            respondWithSuccessResult(null);
            logDebugInvocationMessage("Invoked setPollingDevices() with " + pollingDevices, invocationMsg);
        }

    }

    private class ServerLanDetailedPollingManagerProxyHandlers extends AbstractInvocationHandlers implements LanDetailedPollingManager {

        public ServerLanDetailedPollingManagerProxyHandlers(final ActorRef sender, final InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        public void startPolling(final DeviceSerial deviceSerial, final LanDetailedPollingManagerListener lanDetailedPollingManagerListener) {
            logDebugMessage("startPolling() invoked for " + deviceSerial.getSerialString());

            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(lanDetailedPollingManagerListener);

            // The per-device list is created on the first startPolling for that device. Its
            // creation adds the device to the union from then on.
            List<LanDetailedPollingManagerListener> serverListeners = serverListenersMap.get(deviceSerial);
            if (serverListeners == null) {
                serverListeners = new ArrayList<LanDetailedPollingManagerListener>();
                serverListenersMap.put(deviceSerial, serverListeners);
            }
            // The list is an ArrayList, so the same listener added twice stays twice and receives
            // each event twice. Each stopPolling removes one copy.
            serverListeners.add(lanDetailedPollingManagerListener);

            logDebugMessage("addListener() invoked for " + lanDetailedPollingManagerListener);

            // The updated union is pushed to every node service. This call also sends the single
            // success reply for startPolling.
            setPollingDevices();
        }

        public void stopPolling(final DeviceSerial deviceSerial, final LanDetailedPollingManagerListener lanDetailedPollingManagerListener) {
            logDebugMessage("stopPolling() invoked for " + deviceSerial.getSerialString());

            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(lanDetailedPollingManagerListener);

            // An unknown device or listener changes nothing. When the last listener goes, the key
            // is dropped, and the device leaves the union unless pollingDeviceSerials holds it.
            final List<LanDetailedPollingManagerListener> serverListeners = serverListenersMap.get(deviceSerial);
            if (serverListeners != null) {
                serverListeners.remove(lanDetailedPollingManagerListener);
                if (serverListeners.isEmpty()) {
                    serverListenersMap.remove(deviceSerial);
                }
            }

            // The union is pushed again even when nothing changed. This is also where
            // stopPolling's reply comes from.
            setPollingDevices();

            logDebugMessage("removeListener() invoked for " + lanDetailedPollingManagerListener);
        }

        /**
         * Unlike the NodeLanDetailedPollingManager variant, this one leaves pollingDeviceSerials
         * untouched and only re-sends the current union. It replies to the current invocation, so
         * each caller gets exactly one reply through it.
         */
        public void setPollingDevices() {
            final Set<DeviceSerial> pollingDevices = new LinkedHashSet<DeviceSerial>(pollingDeviceSerials);
            pollingDevices.addAll(serverListenersMap.keySet());
            final List<ActorRef> nodeServiceActorRefs = new ArrayList<ActorRef>(AggTxLanDetailedPollingManagerActor.this.nodeServiceActorRefs.keySet());
            for (final ActorRef nodeServiceActorRef : nodeServiceActorRefs) {
                final NodeLanDetailedPollingManager invocationProxy = AsyncInvocationSender.create(nodeServiceActorRef, NodeLanDetailedPollingManager.class);
                invocationProxy.setPollingDevices(pollingDevices);
            }

            respondWithSuccessResult(null);
            logDebugInvocationMessage("Invoked setPollingDevices() with " + pollingDevices, invocationMsg);
        }

    }

}
