package com.melritix.lanet.server.node.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.AbstractActorWithUnboundedStash;
import com.melritix.lanet.server.akka.msg.BasicEventMsg;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.BasicResponseMsg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Actor which maintains the device-to-node mapping information.
 */
public final class DeviceNodeMapActor extends AbstractActorWithUnboundedStash {

    /**
     * Both maps hold the same mapping in opposite directions. Every device in deviceNodeMap
     * appears in exactly one set of nodeDevicesMap, under its node, and nodeDevicesMap never keeps
     * an empty set. Every update below changes both maps together.
     */
    private final Map<DeviceSerial, NodeId> deviceNodeMap = new HashMap<>();
    private final Map<NodeId, Set<DeviceSerial>> nodeDevicesMap = new HashMap<>();
    /**
     * False until InitStateMsg arrives; until then every other message is stashed.
     */
    private boolean initialized;
    /**
     * Receivers of DeviceAddedMsg and DeviceRemovedMsg. A watcher leaves on
     * UnwatchDeviceNodeMapMsg or when it becomes unreachable.
     */
    private final Set<ActorRef> watchers = new HashSet<>();

    private DeviceNodeMapActor() {
    }

    /**
     * Returns the actor props.
     *
     * @return The actor props.
     */
    public static Props props() {
        return Props.create(DeviceNodeMapActor.class);
    }

    @Override
    public boolean handleMsg(Object msg) throws Exception {
        // Before initialization nothing is answered from the empty maps. The InitStateMsg is
        // applied, and every other message waits in the unbounded stash.
        if (!initialized) {
            if (msg instanceof InitStateMsg) {
                final InitStateMsg initMsg = (InitStateMsg) msg;
                // The maps are still empty here, so this only fills them. Each device key is
                // unique in the source map, so it lands in one node set only. Example: {D1:N1,
                // D2:N1} gives nodeDevicesMap {N1:{D1, D2}}.
                for (final Map.Entry<DeviceSerial, NodeId> entry : initMsg.getDeviceNodeMap().entrySet()) {
                    final DeviceSerial device = entry.getKey();
                    final NodeId nodeId = entry.getValue();
                    deviceNodeMap.put(device, nodeId);
                    Set<DeviceSerial> devices = nodeDevicesMap.get(nodeId);
                    if (devices == null) {
                        devices = new HashSet<DeviceSerial>();
                        nodeDevicesMap.put(nodeId, devices);
                    }
                    devices.add(device);
                }
                ack(initMsg);
                initialized = true;
                // Stashed messages go back to the front of the mailbox in arrival order and are
                // handled after this one, now on the initialized path. A later InitStateMsg
                // reaches the initialized branches, matches none and returns false.
                unstashAll();
                return true;
            }
            stash();
            return true;
        }

        // Arrives for a watcher registered through watchReachable; only the watcher set changes.
        if (msg instanceof Unreachable) {
            final ActorRef actorRef = ((Unreachable) msg).actorRef();
            watchers.remove(actorRef);
            return true;
        } else if (msg instanceof WatchDeviceNodeMapMsg) {
            final WatchDeviceNodeMapMsg watchMsg = (WatchDeviceNodeMapMsg) msg;
            // The ack goes out before the snapshot events, so the watcher receives it first.
            ack(watchMsg);
            final ActorRef watcher = getSender();
            // A repeat watch from the same actor is acked but gets no second snapshot and no
            // second reachability request.
            if (watchers.add(watcher)) {
                watchReachable(watcher, true);
                // The snapshot sends one DeviceAddedMsg per current mapping, each with its own id;
                // later changes arrive as separate events.
                for (final Map.Entry<DeviceSerial, NodeId> entry : deviceNodeMap.entrySet()) {
                    tell(watcher, new DeviceAddedMsg(nextMsgId(), entry.getKey(), entry.getValue()));
                }
            }
            return true;
        } else if (msg instanceof UnwatchDeviceNodeMapMsg) {
            final UnwatchDeviceNodeMapMsg unwatchMsg = (UnwatchDeviceNodeMapMsg) msg;
            ack(unwatchMsg);
            final ActorRef watcher = getSender();
            watchers.remove(watcher);
            return true;
        } else if (msg instanceof AddDeviceMsg) {
            final AddDeviceMsg addMsg = (AddDeviceMsg) msg;
            final DeviceSerial deviceSerial = addMsg.getDeviceSerial();
            final NodeId nodeId = addMsg.getNodeId();
            // put returns the previous owner. Re-adding a device to the same node changes nothing
            // and notifies no one, but the request is still acked.
            final NodeId oldNode = deviceNodeMap.put(deviceSerial, nodeId);
            if (oldNode == null || !oldNode.equals(nodeId)) {
                // A device moving between nodes. With D1 alone on N1, AddDeviceMsg(D1, N2) leaves
                // deviceNodeMap {D1:N2} and nodeDevicesMap {N2:{D1}}, with N1 dropped. Watchers
                // get only a DeviceAddedMsg naming N2, and no DeviceRemovedMsg for N1.
                if (oldNode != null) {
                    // An old node "owned" the device.
                    final Set<DeviceSerial> serials = nodeDevicesMap.get(oldNode);
                    // Non-null because of the map invariant: the old node owned this device, so
                    // its set exists.
                    serials.remove(deviceSerial);
                    if (serials.isEmpty()) {
                        nodeDevicesMap.remove(oldNode);
                    }
                }
                Set<DeviceSerial> serials = nodeDevicesMap.get(nodeId);
                if (serials == null) {
                    serials = new HashSet<DeviceSerial>();
                    nodeDevicesMap.put(nodeId, serials);
                }
                serials.add(deviceSerial);
                if (!watchers.isEmpty()) {
                    // Notify the watchers of the new device node mapping.
                    final Object event = new DeviceAddedMsg(nextMsgId(), deviceSerial, nodeId);
                    for (final ActorRef watcher : watchers) {
                        tell(watcher, event);
                    }
                }
            }
            // Acked on every path, whether or not the mapping changed.
            ack(addMsg);
            return true;
        } else if (msg instanceof RemoveDeviceMsg) {
            final RemoveDeviceMsg removeMsg = (RemoveDeviceMsg) msg;
            final DeviceSerial deviceSerial = removeMsg.getDeviceSerial();
            // Removing an unknown device changes nothing and sends no event, but is still acked.
            final NodeId oldNode = deviceNodeMap.remove(deviceSerial);
            if (oldNode != null) {
                final Set<DeviceSerial> serials = nodeDevicesMap.get(oldNode);
                serials.remove(deviceSerial);
                if (serials.isEmpty()) {
                    nodeDevicesMap.remove(oldNode);
                }
                if (!watchers.isEmpty()) {
                    // Notify the watchers of the removal of a device node mapping.
                    final Object event = new DeviceRemovedMsg(nextMsgId(), deviceSerial, oldNode);
                    for (final ActorRef watcher : watchers) {
                        tell(watcher, event);
                    }
                }
            }
            ack(removeMsg);
            return true;
        } else if (msg instanceof LookupNodeForDeviceMsg) {
            final LookupNodeForDeviceMsg lookupMsg = (LookupNodeForDeviceMsg) msg;
            final DeviceSerial deviceSerial = lookupMsg.getDeviceSerial();
            final NodeId nodeId = deviceNodeMap.get(deviceSerial);
            // nodeId is null for an unknown device; the result message accepts that.
            respond(new LookupNodeForDeviceResultMsg(nextMsgId(), lookupMsg.getMsgId(), deviceSerial, nodeId));
            return true;
        } else if (msg instanceof LookupDevicesForNodeMsg) {
            final LookupDevicesForNodeMsg lookupMsg = (LookupDevicesForNodeMsg) msg;
            final NodeId nodeId = lookupMsg.getNodeId();
            final Set<DeviceSerial> deviceSerials = nodeDevicesMap.get(nodeId);
            // An unknown node yields an empty list, since the result message rejects a null list.
            final List<DeviceSerial> deviceList = deviceSerials != null ? CollectionUtils.toImmutableList(deviceSerials)
                    : CollectionUtils.<DeviceSerial>emptyImmutableList();
            respond(new LookupDevicesForNodeResultMsg(nextMsgId(), lookupMsg.getMsgId(), nodeId, deviceList));
            return true;
        } else if (msg instanceof LookupAllDevicesMsg) {
            final LookupAllDevicesMsg lookupMsg = (LookupAllDevicesMsg) msg;
            // Each set is copied into a new HashSet, so the reply shares no mutable set with this
            // actor's state.
            final Map<NodeId, Set<DeviceSerial>> tempNodeDeviceMap = new HashMap<NodeId, Set<DeviceSerial>>();
            for (final NodeId nodeId : nodeDevicesMap.keySet()) {
                final Set<DeviceSerial> deviceSerials = nodeDevicesMap.get(nodeId);
                final Set<DeviceSerial> deviceSet = deviceSerials != null ? new HashSet<DeviceSerial>(deviceSerials)
                        : new HashSet<DeviceSerial>();
                tempNodeDeviceMap.put(nodeId, deviceSet);
            }
            respond(new LookupAllDevicesResultMsg(nextMsgId(), lookupMsg.getMsgId(), tempNodeDeviceMap));
            return true;
        }
        return false;
    }

    /**
     * Represents the message to initialize the master state from an update request.
     * This message is only intended to be received once by the actor.
     */
    public static final class InitStateMsg extends BasicRequestMsg {
        private final Map<DeviceSerial, NodeId> deviceNodeMap;

        /**
         * Constructor.
         *
         * @param messageId     Represents the message unique identifier.
         * @param deviceNodeMap Represents the initial mapping from the server.
         */
        public InitStateMsg(int messageId, Map<DeviceSerial, NodeId> deviceNodeMap) {
            super(messageId);
            // Rejected at construction, so handleMsg can iterate the map without a null check.
            if (deviceNodeMap == null) {
                throw new IllegalArgumentException("deviceNodeMap is null");
            }
            this.deviceNodeMap = CollectionUtils.toImmutableMap(deviceNodeMap);
        }

        /**
         * Returns the initial mapping from the server.
         *
         * @return The initial mapping from the server.
         */
        public Map<DeviceSerial, NodeId> getDeviceNodeMap() {
            return deviceNodeMap;
        }
    }

    /**
     * Allows an actor to register the creation of a new device.
     */
    public static final class AddDeviceMsg extends BasicRequestMsg {

        private final DeviceSerial deviceSerial;
        private final NodeId nodeId;

        /**
         * Constructor.
         *
         * @param messageId    Represents the message unique identifier.
         * @param deviceSerial Represents the serial number of the new device.
         * @param nodeId       Represents the unique identifier of the node executing the device.
         */
        public AddDeviceMsg(int messageId, DeviceSerial deviceSerial, NodeId nodeId) {
            super(messageId);
            if (deviceSerial == null) {
                throw new IllegalArgumentException("deviceSerial is null");
            } else if (nodeId == null) {
                throw new IllegalArgumentException("nodeId is null");
            }
            this.deviceSerial = deviceSerial;
            this.nodeId = nodeId;
        }

        /**
         * Returns the serial number of the new device.
         *
         * @return The serial number of the new device.
         */
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        /**
         * Returns the unique identifier of the node executing the device.
         *
         * @return The unique identifier of the node executing the device.
         */
        public NodeId getNodeId() {
            return nodeId;
        }
    }

    /**
     * Allows an actor to register the destruction of a device.
     */
    public static final class RemoveDeviceMsg extends BasicRequestMsg {

        private final DeviceSerial deviceSerial;

        /**
         * Constructor.
         *
         * @param messageId    Represents the message unique identifier.
         * @param deviceSerial Represents the serial number of the device to remove.
         */
        public RemoveDeviceMsg(int messageId, DeviceSerial deviceSerial) {
            super(messageId);
            if (deviceSerial == null) {
                throw new IllegalArgumentException("deviceSerial is null");
            }
            this.deviceSerial = deviceSerial;
        }

        /**
         * Returns the serial number of the device to remove.
         *
         * @return The serial number of the device to remove.
         */
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }
    }

    /**
     * The message sent to the device node map actor to access a node by the unique identifier of the device executing on
     * the node to access.
     */
    public static final class LookupNodeForDeviceMsg extends BasicRequestMsg {

        private final DeviceSerial deviceSerial;

        /**
         * Constructor.
         *
         * @param messageId    Represents the message unique identifier.
         * @param deviceSerial Represents the serial number of the device to search for its parent node.
         */
        public LookupNodeForDeviceMsg(int messageId, DeviceSerial deviceSerial) {
            super(messageId);
            if (deviceSerial == null) {
                throw new IllegalArgumentException("deviceSerial is null");
            }
            this.deviceSerial = deviceSerial;
        }

        /**
         * Returns the serial number of the device to search for its parent node.
         *
         * @return The serial number of the device to search for its parent node.
         */
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }
    }

    /**
     * The message sent to the device node map actor to access the devices of a node by the unique identifier of this
     * node.
     */
    public static final class LookupDevicesForNodeMsg extends BasicRequestMsg {

        private final NodeId nodeId;

        /**
         * Constructor.
         *
         * @param messageId Represents the message unique identifier.
         * @param nodeId    Represents the identifier of the parent node to search for its child devices.
         */
        public LookupDevicesForNodeMsg(int messageId, NodeId nodeId) {
            super(messageId);
            if (nodeId == null) {
                throw new IllegalArgumentException("nodeId is null");
            }
            this.nodeId = nodeId;
        }

        /**
         * Returns the identifier of the parent node to search for its child devices.
         *
         * @return The identifier of the parent node to search for its child devices.
         */
        public NodeId getNodeId() {
            return nodeId;
        }
    }

    /**
     * The result message sent from the device node map to return the result of a device to executing node lookup.
     */
    public static final class LookupNodeForDeviceResultMsg extends BasicResponseMsg {

        private final DeviceSerial deviceSerial;
        private final NodeId nodeId;

        /**
         * Constructor.
         *
         * @param messageId    Represents the message unique identifier.
         * @param requestId    Represents the message identifier to which this result corresponds.
         * @param deviceSerial Represents the serial number of the device to search for its parent node.
         * @param nodeId       Represents the parent node search result.
         */
        public LookupNodeForDeviceResultMsg(int messageId, int requestId, DeviceSerial deviceSerial, NodeId nodeId) {
            super(messageId, requestId);
            // Only the serial is required; nodeId stays null when the device is not mapped.
            if (deviceSerial == null) {
                throw new IllegalArgumentException("deviceSerial is null");
            }
            this.deviceSerial = deviceSerial;
            this.nodeId = nodeId;
        }

        /**
         * Returns the serial number of the device to search for its parent node.
         *
         * @return The serial number of the device to search for its parent node.
         */
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        /**
         * Returns the parent node search result.
         *
         * @return The parent node search result or {@code null} if no parent node is associated to the device.
         */
        public NodeId getNodeId() {
            return nodeId;
        }
    }

    /**
     * The result message sent from the device node map to return the result of a parent node to child devices
     * lookup.
     */
    public static final class LookupDevicesForNodeResultMsg extends BasicResponseMsg {

        private final NodeId nodeId;
        private final List<DeviceSerial> deviceSerials;

        /**
         * Constructor.
         *
         * @param messageId     Represents the message unique identifier.
         * @param requestId     Represents the message identifier to which this result corresponds.
         * @param nodeId        Represents the parent node to search for its child devices.
         * @param deviceSerials Represents the result of the lookup.
         */
        public LookupDevicesForNodeResultMsg(int messageId, int requestId, NodeId nodeId, List<DeviceSerial> deviceSerials) {
            super(messageId, requestId);
            if (deviceSerials == null) {
                throw new IllegalArgumentException("deviceSerials is null");
            } else if (nodeId == null) {
                throw new IllegalArgumentException("nodeId is null");
            }
            this.nodeId = nodeId;
            this.deviceSerials = deviceSerials;
        }

        /**
         * Returns the parent node to search for its child device.
         *
         * @return The parent node to search for its child devices.
         */
        public NodeId getNodeId() {
            return nodeId;
        }

        /**
         * The list of the child devices.
         *
         * @return The list of the child devices.
         */
        public List<DeviceSerial> getDeviceSerials() {
            return deviceSerials;
        }

    }

    /**
     * The message sent to the device node map actor to access the devices of all nodes.
     */
    public static final class LookupAllDevicesMsg extends BasicRequestMsg {

        /**
         * Constructor.
         *
         * @param messageId Represents the message unique identifier.
         */
        public LookupAllDevicesMsg(int messageId) {
            super(messageId);
        }
    }

    /**
     * The result message sent from the device node map to return all devices grouped by node.
     */
    public static final class LookupAllDevicesResultMsg extends BasicResponseMsg {

        private final Map<NodeId, Set<DeviceSerial>> nodeDeviceMap;

        /**
         * Constructor.
         *
         * @param messageId  Represents the message unique identifier.
         * @param requestId  Represents the message identifier to which this result corresponds.
         * @param nodeDeviceMap Represents the result of the lookup.
         */
        public LookupAllDevicesResultMsg(int messageId, int requestId, Map<NodeId, Set<DeviceSerial>> nodeDeviceMap) {
            super(messageId, requestId);
            if (nodeDeviceMap == null) {
                throw new IllegalArgumentException("deviceSerials is null");
            }

            this.nodeDeviceMap = nodeDeviceMap;
        }

        /**
         * The list of all the devices by Nodes.
         *
         * @return The map of all devices by Nodes.
         */
        public Map<NodeId, Set<DeviceSerial>> getAllDevices() {
            return nodeDeviceMap;
        }
    }

    /**
     * Represents the message sent to the device node map actor to monitor device node mapping changes.
     */
    public static final class WatchDeviceNodeMapMsg extends BasicRequestMsg {

        public WatchDeviceNodeMapMsg(int msgId) {
            super(msgId);
        }
    }

    /**
     * Represents the message sent to the device node map actor to stop monitoring device node mapping changes. This
     * allows the sender actor to not monitor the map changes, while keeping a reference on the map actor.
     */
    public static final class UnwatchDeviceNodeMapMsg extends BasicRequestMsg {

        public UnwatchDeviceNodeMapMsg(int msgId) {
            super(msgId);
        }
    }

    /**
     * Event received by all actors watching the device node map actor when a device/node mapping is registered.
     */
    public static final class DeviceAddedMsg extends BasicEventMsg {

        private final DeviceSerial deviceSerial;
        private final NodeId nodeId;

        /**
         * Constructor.
         *
         * @param msgId        Represents the message unique identifier.
         * @param deviceSerial Represents the serial number of the new device.
         * @param nodeId       Represents the unique identifier of the node executing the device.
         */
        public DeviceAddedMsg(int msgId, DeviceSerial deviceSerial, NodeId nodeId) {
            super(msgId);
            if (deviceSerial == null) {
                throw new IllegalArgumentException("deviceSerial is null");
            }
            if (nodeId == null) {
                throw new IllegalArgumentException("nodeId is null");
            }

            this.deviceSerial = deviceSerial;
            this.nodeId = nodeId;
        }

        /**
         * Returns the serial number of the added device.
         *
         * @return The serial number of the added device.
         */
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        /**
         * Returns The unique identifier of the node executing the device.
         *
         * @return The unique identifier of the node executing the device.
         */
        public NodeId getNodeId() {
            return nodeId;
        }

    }

    /**
     * Event received by all actors watching the device node map actor when a device/node mapping is unregistered.
     */
    public static final class DeviceRemovedMsg extends BasicEventMsg {

        private final DeviceSerial deviceSerial;
        private final NodeId nodeId;

        /**
         * Constructor.
         *
         * @param msgId        Represents the message unique identifier.
         * @param deviceSerial Represents the serial number of the removed device.
         * @param nodeId       Represents the unique identifier of the node which was executing the device.
         */
        public DeviceRemovedMsg(int msgId, DeviceSerial deviceSerial, NodeId nodeId) {
            super(msgId);
            if (deviceSerial == null) {
                throw new IllegalArgumentException("deviceSerial is null");
            }
            if (nodeId == null) {
                throw new IllegalArgumentException("nodeId is null");
            }

            this.deviceSerial = deviceSerial;
            this.nodeId = nodeId;
        }

        /**
         * Returns the serial number of the removed device.
         *
         * @return The serial number of the removed device.
         */
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        /**
         * Returns The unique identifier of the node which was executing the device.
         *
         * @return The unique identifier of the node which was executing the device.
         */
        public NodeId getNodeId() {
            return nodeId;
        }

    }

}
