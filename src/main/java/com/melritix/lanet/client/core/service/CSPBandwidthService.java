/*
 * Keeps a client-side copy of bandwidth data pushed by a remote bandwidth service and passes it on
 * to local listeners. The constructor registers the general bandwidth stream token with the remote
 * service once. The LAN stream is registered per device, each time a LAN listener is added.
 * General events go through BandwidthProcessor, which stores each device's latest DTO in cacheMap
 * and then dispatches to listeners. LAN events go through LanBandwidthListenerProxy, which looks
 * up the per-device dispatcher held in lanListenersMap under LAN_LISTENER_LOCK.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.remote.dto.DeviceBandwidthDto;
import com.melritix.lanet.remote.service.bandwidth.BandwidthEvent;
import com.melritix.lanet.remote.service.bandwidth.BandwidthListener;
import com.melritix.lanet.remote.service.bandwidth.BandwidthService;
import com.melritix.lanet.remote.service.bandwidth.BandwidthServiceAsync;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthEvent;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthListener;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPBandwidthService implements BandwidthService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Both lists are built on the same receiver and Camel context; each produces the stream whose
     * token is handed to the remote service.
     */
    private final ClientStreamListenerList<BandwidthListener> streamListeners;
    private final ClientStreamListenerList<LanBandwidthListener> lanStreamListeners;

    private final BandwidthServiceAsync bandwidthService;
    /**
     * Dispatcher for general bandwidth listeners, created with SerialExecutors.EDT_EXECUTOR;
     * BandwidthProcessor invokes its dispatching proxy after updating the cache.
     */
    private final EventDispatcher<BandwidthListener> listeners = EventDispatcher.makeDispatcher(BandwidthListener.class, SerialExecutors.EDT_EXECUTOR);

    private final Object LAN_LISTENER_LOCK = new Object();

    /**
     * One dispatcher per device serial. The first addLanBandwidthListener for a serial creates the
     * entry, and removeLanBandwidthListener deletes it once it has zero listeners.
     */
    @GuardedBy("LAN_LISTENER_LOCK")
    private final Map<DeviceSerial, EventDispatcher<LanBandwidthListener>> lanListenersMap = new HashMap<>();

    private final BandwidthListener processor;

    private final LanBandwidthListener lanBandwidthListenerProxy;

    private final ClientStreamListenerList.ListenerStream<BandwidthListener> stream;

    private final ClientStreamListenerList.ListenerStream<LanBandwidthListener> lanStream;

    /**
     * Latest DeviceBandwidthDto per device, overwritten by every general event that carries it; a
     * device that no event has mentioned has no entry.
     */
    private final Map<DeviceSerial, DeviceBandwidthDto> cacheMap = new HashMap<DeviceSerial, DeviceBandwidthDto>();

    public CSPBandwidthService(BandwidthServiceAsync bandwidthService, ClientStreamReceiver receiver, CamelContext context) {
        // bandwidth service
        streamListeners = new ClientStreamListenerList<BandwidthListener>(receiver, context, BandwidthListener.class);
        this.bandwidthService = bandwidthService;
        // The stream calls this async().onEdt() proxy rather than BandwidthProcessor directly.
        processor = ExecutorProxy.wrap(new BandwidthProcessor()).async().onEdt();
        stream = streamListeners.createListenerStream(processor);
        // Registered once here with a null second argument, so general events flow for the
        // service's whole lifetime, unlike the LAN stream below.
        this.bandwidthService.addBandwidthListener(stream.getStreamToken(), null);

        // lan bandwidth service
        lanStreamListeners = new ClientStreamListenerList<LanBandwidthListener>(receiver, context, LanBandwidthListener.class);
        lanBandwidthListenerProxy = ExecutorProxy.wrap(new LanBandwidthListenerProxy()).async().onEdt();
        // Only the stream is created here; nothing is registered remotely until
        // addLanBandwidthListener supplies a device serial.
        lanStream = lanStreamListeners.createListenerStream(lanBandwidthListenerProxy);
    }

    private void logLanBandwidthMessage(Supplier<String> message) {
        // lan bandwidth messages are currently not logged
    }

    /**
     * Returns null until an event has carried a DTO for this serial; otherwise the result is
     * whatever the DTO's getBandwidth gives for the interface name.
     */
    public Pair<Float, Float> getCachedBandwidth(DeviceSerial deviceSerial, String interfaceName) {
        DeviceBandwidthDto bandwidthDto = cacheMap.get(deviceSerial);
        if (bandwidthDto != null) {
            return bandwidthDto.getBandwidth(interfaceName);
        } else {
            return null;
        }
    }

    @Override
    public void addBandwidthListener(BandwidthListener bandwidthListener) {
        listeners.addListener(bandwidthListener);
    }

    @Override
    public void removeBandwidthListener(BandwidthListener bandwidthListener) {
        listeners.removeListener(bandwidthListener);
    }

    @Override
    public void addLanBandwidthListener(DeviceSerial deviceSerial, LanBandwidthListener lanBandwidthListener) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(lanBandwidthListener);

        logLanBandwidthMessage(() -> {
            return "Invoked addLanBandwidthListener() with " + deviceSerial.getSerialString();
        });

        // Lookup, insert and remote registration run under the same lock that
        // removeLanBandwidthListener and LanBandwidthListenerProxy use, so all three see one
        // consistent map.
        synchronized (LAN_LISTENER_LOCK) {
            EventDispatcher<LanBandwidthListener> lanEventDispatcher = lanListenersMap.get(deviceSerial);
            if (lanEventDispatcher == null) {
                lanEventDispatcher = EventDispatcher.makeDispatcher(LanBandwidthListener.class, SerialExecutors.EDT_EXECUTOR);
                lanListenersMap.put(deviceSerial, lanEventDispatcher);
            }
            lanEventDispatcher.addListener(lanBandwidthListener);

            // The lanStream token is registered again on every add, once per added listener, even
            // when a dispatcher for this serial already existed.
            bandwidthService.addLanBandwidthListener(deviceSerial, lanStream.getStreamToken(), null);
        }
    }

    @Override
    public void removeLanBandwidthListener(DeviceSerial deviceSerial, LanBandwidthListener lanBandwidthListener) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(lanBandwidthListener);

        logLanBandwidthMessage(() -> {
            return "Invoked removeLanBandwidthListener() with " + deviceSerial.getSerialString();
        });

        synchronized (LAN_LISTENER_LOCK) {
            EventDispatcher<LanBandwidthListener> lanEventDispatcher = lanListenersMap.get(deviceSerial);
            if (lanEventDispatcher != null) {
                lanEventDispatcher.removeListener(lanBandwidthListener);

                // Removing the empty dispatcher makes LanBandwidthListenerProxy drop later events
                // for this serial, because its lookup then returns null.
                if (lanEventDispatcher.getListenerCount() == 0) {
                    lanListenersMap.remove(deviceSerial);
                }

                // Called once for each remove that found a dispatcher, matching the one
                // registration made per add; a remove for an unknown serial makes no remote call.
                bandwidthService.removeLanBandwidthListener(deviceSerial, lanStream.getStreamToken(), null);
            }
        }
    }

    /**
     * The cache is written before dispatch, so listeners reached through the dispatcher can
     * already read these values from getCachedBandwidth.
     */
    private class BandwidthProcessor implements BandwidthListener {

        @Override
        public void bandwidthEvent(BandwidthEvent event) {
            // cache bandwidth
            for (DeviceBandwidthDto bandwidthDto : event.getBandwidthDtos()) {
                cacheMap.put(bandwidthDto.getDeviceSerial(), bandwidthDto);
            }

            // invoke bandwidth listeners
            listeners.getDispatchingProxy().bandwidthEvent(event);
        }
    }

    /**
     * Routes each LAN event only to the dispatcher for the event's device serial; events for
     * serials that have no listeners are dropped.
     */
    private class LanBandwidthListenerProxy implements LanBandwidthListener {

        @Override
        public void lanBandwidthEvent(LanBandwidthEvent event) {

            DeviceSerial deviceSerial = event.getDeviceSerial();
            EventDispatcher<LanBandwidthListener> eventDispatcher;
            // Only the map lookup holds the lock; dispatch happens outside it, so listener work
            // never runs while holding LAN_LISTENER_LOCK.
            synchronized (LAN_LISTENER_LOCK) {
                eventDispatcher = lanListenersMap.get(deviceSerial);
            }
            if (eventDispatcher != null) {
                eventDispatcher.getDispatchingProxy().lanBandwidthEvent(event);
                logLanBandwidthMessage(() -> {
                    return "Invoked lanBandwidthEvent() for " + deviceSerial.getSerialString();
                });
            }
        }

    }

}
