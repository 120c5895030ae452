/*
 * Turns per-listener start and stop requests into one set of devices for the delegate poller and
 * fans the delegate's events out to remote listeners. startPolling and stopPolling are
 * synchronized, and after each change they rebuild the device set from the keys of
 * deviceRecipientListMap and pass the whole set to setPollingDevices. Events arrive through the
 * inner listener registered on the delegate and run outside that lock, relying on the concurrent
 * maps. A device stays polled as long as it has a recipient list in the map.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender.RecipientList;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link LanDetailedPollingManager} that proxies a {@link NodeLanDetailedPollingManager}. It keeps, per device, a
 * {@link RecipientList} of the interested {@link LanDetailedPollingManagerListener}s, updates the set of polled devices
 * of the delegate when polling is started or stopped, and forwards the delegate's {@link LanDetailedPollingEvent}s to
 * the recipients of the event's device.
 *
 */
public class SSPLanDetailedPollingManager implements LanDetailedPollingManager {

    private static final Logger LOGGER = LogManager.getLogger();
    private final NodeLanDetailedPollingManager delegate;
    /**
     * The {@link ClientStreamId}s of the {@link LanDetailedPollingManagerListener}s interested in polling events,
     * per device.
     */
    private final Map<DeviceSerial, RecipientList> deviceRecipientListMap = new ConcurrentHashMap<>();

    /**
     * The {@link LanDetailedPollingManagerListener} bean invocation sender created for each recipient when it
     * started polling.
     *
     */
    private final Map<ClientStreamId, LanDetailedPollingManagerListener> recipientListenerProxyMap = new ConcurrentHashMap<>();

    // Maps listeners to their ClientStreamId and creates recipient lists.
    private final ClientStreamSender sender;

    /**
     * Registered on the delegate by the constructor; every delegate event passes through it.
     */
    private final LanDetailedPollingManagerListener nodeListenerProxy = new LanDetailedPollingManagerListenerProxy();

    /**
     * Because the proxy is registered here, events can arrive before any device has a recipient
     * list, and firePollingData ignores them.
     */
    public SSPLanDetailedPollingManager(NodeLanDetailedPollingManager delegate, ClientStreamSender sender) {
        ValidationUtils.checkNull(delegate);
        ValidationUtils.checkNull(sender);
        this.delegate = delegate;
        this.sender = sender;

        this.delegate.addListener(nodeListenerProxy);
    }

    private void logDebugMessage(Supplier<String> message) {
    }

    /**
     * Acts only when the device has a recipient list. It removes the listener's stream id from
     * that list and from the proxy map, drops the device once its list is empty, and then resends
     * the full device set to the delegate even when other listeners still poll the device. Without
     * a list, nothing changes.
     */
    @Override
    public synchronized void stopPolling(DeviceSerial deviceSerial, LanDetailedPollingManagerListener lanDetailedPollingManagerListener) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(lanDetailedPollingManagerListener);

        final RecipientList recipientList = deviceRecipientListMap.get(deviceSerial);

        if (recipientList != null) {
            final ClientStreamId recipient = sender.getClientStreamId(lanDetailedPollingManagerListener);
            // The proxy map is keyed by stream id alone, so this removes the listener's entry even
            // if it still polls another device.
            final LanDetailedPollingManagerListener listenerProxy = recipientListenerProxyMap.remove(recipient);
            recipientList.removeRecipient(recipient);
            if (recipientList.size() == 0) {
                deviceRecipientListMap.remove(deviceSerial);
            }
            final Set<DeviceSerial> pollingDeviceSerials = new LinkedHashSet<>(deviceRecipientListMap.keySet());
            delegate.setPollingDevices(pollingDeviceSerials);
            logDebugMessage(() -> "stopPolling() invoked for " + deviceSerial.getSerialString());
        }
        else {
            logDebugMessage(() -> "stopPolling() could not be invoked for " + deviceSerial.getSerialString() + " because the recipientList does not exist");
        }
    }

    /**
     * Creates the device's recipient list on first use, adds the listener's stream id, stores the
     * list's bean invocation sender under that id, and resends the full device set. For example,
     * with devices A and B already polled, a first listener for C makes the delegate receive A, B
     * and C in the map's iteration order.
     */
    @Override
    public synchronized void startPolling(DeviceSerial deviceSerial, LanDetailedPollingManagerListener lanDetailedPollingManagerListener) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(lanDetailedPollingManagerListener);

        RecipientList recipientList = deviceRecipientListMap.get(deviceSerial);

        if (recipientList == null) {
            recipientList = sender.createRecipientList();
            deviceRecipientListMap.put(deviceSerial, recipientList);
        }
        final ClientStreamId recipient = sender.getClientStreamId(lanDetailedPollingManagerListener);

        recipientList.addRecipient(recipient);
        final LanDetailedPollingManagerListener listenerProxy = recipientList.getBeanInvocationSender(LanDetailedPollingManagerListener.class);
        // A later startPolling by the same listener for another device overwrites this entry with
        // that device's sender.
        recipientListenerProxyMap.put(recipient, listenerProxy);

        // Copied into a new set so the delegate gets a snapshot rather than the live key view of
        // the concurrent map.
        final Set<DeviceSerial> pollingDeviceSerials = new LinkedHashSet<>(deviceRecipientListMap.keySet());
        delegate.setPollingDevices(pollingDeviceSerials);
        logDebugMessage(() -> "startPolling() invoked for " + deviceSerial.getSerialString());
    }

    /**
     * Not synchronized, so it can interleave with startPolling and stopPolling; each get and
     * remove on the ConcurrentHashMap is consistent on its own.
     */
    private class LanDetailedPollingManagerListenerProxy implements LanDetailedPollingManagerListener {

        @Override
        public void firePollingData(final LanDetailedPollingEvent event) {
            final DeviceSerial deviceSerial = event.getDeviceSerial();
            final RecipientList recipientList = deviceRecipientListMap.get(deviceSerial);
            // Events for a device with no recipient list are dropped. If an empty list is still in
            // the map, polling for that device is stopped instead of forwarding the event.
            if (recipientList != null) {
                if (recipientList.size() == 0) {
                    deviceRecipientListMap.remove(deviceSerial);
                    final Set<DeviceSerial> pollingDeviceSerials = new LinkedHashSet<>(deviceRecipientListMap.keySet());
                    delegate.setPollingDevices(pollingDeviceSerials);

                    logDebugMessage(() -> "firePollingData() invoked with " + event + " but polling turned off for that device due to recipientList being empty");
                }
                else {
                    // Obtains the sender from the device's current list on each event, rather than
                    // reading it from recipientListenerProxyMap.
                    final LanDetailedPollingManagerListener listenerProxy = recipientList.getBeanInvocationSender(LanDetailedPollingManagerListener.class);
                    listenerProxy.firePollingData(event);
                    logDebugMessage(() -> "firePollingData() invoked with " + event);
                }
            }
        }

    }

}
