/*
 * Keeps a device-to-node map actor in step with the device configuration. On construction it
 * registers a config listener, copies every node device into an immutable serial-to-node map and
 * sends that map to the map actor as its initial state. After that, the listener turns single and
 * bulk device add and remove events into add and remove requests, sent with this actor as sender,
 * so the map actor's acks come back here and are absorbed. postStop unregisters the listener.
 */
package com.melritix.lanet.server.node.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.node.NodeDevice;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.AckMsg;
import com.melritix.lanet.server.akka.msg.RequestMsg;

public final class DeviceNodeMapSynchronizerActor extends AbstractActor {

    private final SdfConfigManager configManager;
    /**
     * Kept so postStop can remove the same listener instance that was registered.
     */
    private final SdfConfigListener configListener;

    private DeviceNodeMapSynchronizerActor(final ActorRef deviceNodeMapActor, final SdfConfigManager configManager) {
        if (deviceNodeMapActor == null) throw new IllegalArgumentException("deviceNodeMap is null");
        if (configManager == null) throw new IllegalArgumentException("configManager is null");

        this.configManager = configManager;
        // The listener holds this actor's own reference as the sender, so replies to forwarded
        // requests return to this actor rather than to no sender.
        this.configListener = new ConfigListenerImpl(this.context().system(), this.getSelf(), deviceNodeMapActor);

        // The listener is registered before the snapshot below is read, so a change made while the
        // loop runs is still reported to the listener.
        this.configManager.addSdfConfigListener(this.configListener);
        final ImmutableMapBuilder<DeviceSerial, NodeId> map = new ImmutableMapBuilder<>();

        for (final NodeDevice nodeDevice : configManager.getNodeDevices()) {
            map.put(nodeDevice.getDeviceSerial(), nodeDevice.getNodeId());
        }

        // The frozen map is the full starting state; later changes reach the map actor only as
        // individual add and remove requests from the listener.
        this.tell(deviceNodeMapActor, new DeviceNodeMapActor.InitStateMsg(this.nextMsgId(), map.freeze()));
    }

    /**
     * Checks the same arguments as the constructor, so a null fails here, at the caller, instead
     * of during actor creation.
     */
    public static Props props(final ActorRef deviceNodeMapActor, final SdfConfigManager configManager) {
        if (deviceNodeMapActor == null) throw new IllegalArgumentException("deviceNodeMap is null");
        if (configManager == null) throw new IllegalArgumentException("configManager is null");

        return Props.create(DeviceNodeMapSynchronizerActor.class, deviceNodeMapActor, configManager);
    }

    @Override
    public void postStop() {
        // Without this, the config manager would keep calling a listener that sends on behalf of a
        // stopped actor.
        this.configManager.removeSdfConfigListener(this.configListener);
    }

    @Override
    protected boolean handleMsg(final Object o) {
        // handle and ignore
        return o instanceof AckMsg;
    }

    private static class ConfigListenerImpl extends SdfConfigAdapter {

        private final ActorSystem system;
        private final ActorRef sender;
        private final ActorRef recipient;

        public ConfigListenerImpl(ActorSystem system, final ActorRef sender, final ActorRef recipient) {
            if (system == null) throw new IllegalArgumentException("system is null");
            if (sender == null) throw new IllegalArgumentException("sender is null");
            if (recipient == null) throw new IllegalArgumentException("recipient is null");

            this.system = system;
            this.sender = sender;
            this.recipient = recipient;
        }

        @Override
        public void deviceConfigEvent(final DeviceConfigEvent event) {
            switch (event.getType()) {
                case DEVICE_ADDED:
                    final RequestMsg addRequest = new DeviceNodeMapActor.AddDeviceMsg(0, event.getDeviceInfo().getSerial(), event.getNodeId());

                    this.recipient.tell(addRequest, this.sender);
                    break;
                case DEVICE_REMOVED:
                    final RequestMsg removeRequest = new DeviceNodeMapActor.RemoveDeviceMsg(0, event.getDeviceInfo().getSerial());

                    this.recipient.tell(removeRequest, this.sender);
                    break;
            }
        }

        @Override
        public void deviceConfigBulkEvent(final DeviceConfigBulkEvent event) {
            switch (event.getType()) {
                case DEVICE_ADDED:
                case DEVICE_REMOVED:
                    for (final DeviceConfigEvent evt : event.getSingleDeviceConfigEvents()) {
                        this.deviceConfigEvent(evt);
                    }

                default:
            }
        }
    }

}
