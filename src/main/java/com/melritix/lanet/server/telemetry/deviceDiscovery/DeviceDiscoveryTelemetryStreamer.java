/*
 * Turns each discovery, edit or refresh that the server discovery manager reports as completed
 * into a "deviceDiscovery" telemetry event and passes it to every registered stream listener. The
 * constructor subscribes to the manager at once, so an event that completes before any listener is
 * added is built and then reaches nobody. The listener list is copy-on-write: listeners may be
 * added or removed from other threads while an event is being delivered, and each delivery walks a
 * snapshot of the list. shutdown unsubscribes from the manager and forgets the listeners.
 */
package com.melritix.lanet.server.telemetry.deviceDiscovery;

import com.melritix.lanet.commons.core.discovery.DiscoveryCompletedListener;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.server.core.devicediscovery.ServerDiscoveryManager;
import com.melritix.lanet.server.telemetry.TelemetryEvent;
import com.melritix.lanet.server.telemetry.TelemetryStreamer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * Streams a "deviceDiscovery" telemetry event for each completed device discovery, edit or
 * refresh: how the devices were identified, how many were found and how many addresses failed.
 */
public class DeviceDiscoveryTelemetryStreamer implements TelemetryStreamer {

    private final ServerDiscoveryManager discoveryManager;
    private final List<StreamListener> streamListeners = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so the very same object is passed to add and to remove; two evaluations of
     * this::discoveryCompleted are not guaranteed to be equal objects.
     */
    private final DiscoveryCompletedListener discoveryCompletedListener = this::discoveryCompleted;

    public DeviceDiscoveryTelemetryStreamer(ServerDiscoveryManager discoveryManager) {
        checkNull(discoveryManager);
        this.discoveryManager = discoveryManager;
        // Field initialisers run before the constructor body, so the listener and the list already
        // exist when the manager receives this callback.
        this.discoveryManager.addDiscoveryCompletedListener(discoveryCompletedListener);
    }

    @Override
    public void addListener(StreamListener listener) {
        checkNull(listener);
        streamListeners.add(listener);
    }

    @Override
    public void removeListener(StreamListener listener) {
        checkNull(listener);
        streamListeners.remove(listener);
    }

    /**
     * Afterwards no events are produced; a listener added later stays registered but never
     * receives anything.
     */
    public void shutdown() {
        discoveryManager.removeDiscoveryCompletedListener(discoveryCompletedListener);
        streamListeners.clear();
    }

    /**
     * A null device list or failed-address list counts as 0; for example, 3 discovered devices and
     * a null failed list give discoveredDevices 3 and failedAddresses 0. The type is recorded by
     * its enum constant name.
     */
    private void discoveryCompleted(DiscoveryManager.DeviceIdentificationType identificationType, DiscoveryManagerResult result) {
        DeviceDiscoveryData data = new DeviceDiscoveryData(identificationType.name(),
                result.getDiscoveredDevices() != null ? result.getDiscoveredDevices().size() : 0,
                result.getFailedIpAddresses() != null ? result.getFailedIpAddresses().size() : 0,
                result.isCompleted());
        TelemetryEvent<DeviceDiscoveryData> event = new TelemetryEvent<>("deviceDiscovery", data);
        // Every listener receives the same event object.
        for (StreamListener listener : streamListeners) {
            listener.addEvent(event);
        }
    }

    /**
     * The data of a "deviceDiscovery" telemetry event.
     */
    public static class DeviceDiscoveryData {
        /**
         * Payload schema version, the same "1" in every instance.
         */
        private final String version = "1";
        private final String identificationType;
        private final int discoveredDevices;
        private final int failedAddresses;
        private final boolean completed;

        public DeviceDiscoveryData(String identificationType, int discoveredDevices, int failedAddresses, boolean completed) {
            this.identificationType = identificationType;
            this.discoveredDevices = discoveredDevices;
            this.failedAddresses = failedAddresses;
            this.completed = completed;
        }

        public String getVersion() {
            return version;
        }

        public String getIdentificationType() {
            return identificationType;
        }

        public int getDiscoveredDevices() {
            return discoveredDevices;
        }

        public int getFailedAddresses() {
            return failedAddresses;
        }

        public boolean isCompleted() {
            return completed;
        }
    }
}
