/*
 * Relays bandwidth events from a NodeBandwidthService to remote client streams along two separate
 * paths. General bandwidth events use one recipient list and one bean-invocation sender, which is
 * registered with the node service only while the list has recipients; that path is guarded by the
 * object's own monitor. LAN bandwidth events are tracked per device under LAN_LISTENER_LOCK: each
 * serial maps to its own recipient list and a proxy sender over it. Whenever the set of serials
 * with a proxy changes, a copy of it is pushed to the node service. One inner listener, registered
 * in the constructor, receives every LAN event and routes it to the proxy for the event's device.
 */
package com.melritix.lanet.server.core.node.services;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender.RecipientList;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.node.services.NodeBandwidthService;
import com.melritix.lanet.remote.service.bandwidth.BandwidthListener;
import com.melritix.lanet.remote.service.bandwidth.BandwidthService;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthEvent;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared Bandwidth Service.
 */
public class SSPBandwidthService implements BandwidthService, RecipientListCallback {
  private static final Logger LOGGER = LogManager.getLogger();

  // Initialized by constructor
  private final ClientStreamSender sender;
  private final ClientStreamSender.RecipientList bandwidthListeners;
  private final NodeBandwidthService bandwidthService;
  /**
   * Created lazily on the first add and set to null when the last recipient leaves. While it is
   * null, no sender is registered with the node service.
   */
  private BandwidthListener bandwidthProcesssor;

  /**
   * Guards both LAN maps. The general bandwidth path uses the synchronized methods' monitor
   * instead, so the two paths do not block each other.
   */
  private final Object LAN_LISTENER_LOCK = new Object();

  @GuardedBy("LAN_LISTENER_LOCK")
  private final Map<DeviceSerial, RecipientList> lanBandwidthClientListenersMap = new LinkedHashMap<>();

  @GuardedBy("LAN_LISTENER_LOCK")
  private final Map<DeviceSerial, LanBandwidthListener> lanBandwidthListenerProxiesMap = new LinkedHashMap<>();

  /**
   * Create a new shared bandwidth service.
   * @param bandwidthService bandwidth service
   * @param sender client stream sender
   */
  public SSPBandwidthService(NodeBandwidthService bandwidthService, ClientStreamSender sender) {
    checkNull(bandwidthService, "Bandwidth service is null");
    checkNull(sender, "ClientStreamSender is null");
    this.sender = sender;
    this.bandwidthService = bandwidthService;
    this.bandwidthListeners = this.sender.createRecipientList();
    // This single listener stays registered for the object's lifetime. It forwards only to devices
    // present in lanBandwidthListenerProxiesMap.
    this.bandwidthService.addLanBandwidthListener(new LanBandwidthListenerProxy());
  }

  // LAN bandwidth messages are currently not logged
  @SuppressWarnings("unused")
  private void logLanBandwidthMessage(Supplier<String> message) {
  }

  @Override
  public synchronized void addBandwidthListener(BandwidthListener bandwidthListener) {
    // The node service registration happens only when the count goes from zero. With two clients,
    // for example, the first call registers the sender and the second skips this block.
    if (bandwidthListeners.size() == 0) {
      if (bandwidthProcesssor == null) {
        bandwidthProcesssor = bandwidthListeners.getBeanInvocationSender(BandwidthListener.class);
      }
      bandwidthService.addBandwidthListener(bandwidthProcesssor);
    }
    bandwidthListeners.addRecipient(sender.getClientStreamId(bandwidthListener));
    // The state is fired on every add, after the new recipient is in the list.
    bandwidthService.fireBandwidthState();
  }

  @Override
  public synchronized void removeBandwidthListener(BandwidthListener bandwidthListener) {
    checkNull(bandwidthListener, "BandwidthListener is null");
    bandwidthListeners.removeRecipient(sender.getClientStreamId(bandwidthListener));
    // Once the last client leaves, the sender is unregistered and discarded, and the next add
    // creates a new one.
    if (bandwidthListeners.size() == 0) {
      bandwidthService.removeBandwidthListener(bandwidthProcesssor);
      bandwidthProcesssor = null;
    }
  }

  @Override
  public void addLanBandwidthListener(final DeviceSerial deviceSerial, LanBandwidthListener lanBandwidthListener) {
    checkNull(deviceSerial);
    checkNull(lanBandwidthListener);

    logLanBandwidthMessage(() -> "Invoked addLanBandwidthListener() for " + deviceSerial.getSerialString());

    synchronized (LAN_LISTENER_LOCK) {
      RecipientList recipientList = lanBandwidthClientListenersMap.get(deviceSerial);
      if (recipientList == null) {
        recipientList = sender.createRecipientList();
        // Registering this object as the callback routes removal events for this list to
        // recipientRemoved below.
        recipientList.addRecipientCallback(this);
        lanBandwidthClientListenersMap.put(deviceSerial, recipientList);
      }
      recipientList.addRecipient(sender.getClientStreamId(lanBandwidthListener));

      // Get bean invocation proxy for the specific device serial
      LanBandwidthListener lanBandwidthProxy = lanBandwidthListenerProxiesMap.get(deviceSerial);
      // Only the first listener for a device creates and records a proxy. The node service then
      // gets a copy of all watched serials, so later map edits don't change the set it holds.
      if (lanBandwidthProxy == null) {
        lanBandwidthProxy = recipientList.getBeanInvocationSender(LanBandwidthListener.class);
        lanBandwidthListenerProxiesMap.put(deviceSerial, lanBandwidthProxy);
        Set<DeviceSerial> lanBandwidthListenerDevices = new HashSet<>(lanBandwidthListenerProxiesMap.keySet());
        bandwidthService.setLanBandwidthListenerDevices(lanBandwidthListenerDevices);
      }
    }

    // Fire the state
    bandwidthService.fireLanBandwidthState(deviceSerial);
  }

  @Override
  public void removeLanBandwidthListener(DeviceSerial deviceSerial, LanBandwidthListener lanBandwidthListener) {
    checkNull(deviceSerial);
    checkNull(lanBandwidthListener);

    logLanBandwidthMessage(() -> "Invoked removeLanBandwidthListener() for " + deviceSerial.getSerialString());

    synchronized (LAN_LISTENER_LOCK) {
      RecipientList recipientList = lanBandwidthClientListenersMap.get(deviceSerial);
      // Removing a listener for a serial with no list does nothing.
      if (recipientList != null) {

        recipientList.removeRecipient(sender.getClientStreamId(lanBandwidthListener));

        // When the last recipient for a device is gone, its list, callback and proxy are dropped.
        // The watched-device set is republished.
        if (recipientList.size() == 0) {
          lanBandwidthClientListenersMap.remove(deviceSerial);
          recipientList.removeRecipientCallback(this);

          // Remove the proxy for the device
          LanBandwidthListener lanListenerProxy = lanBandwidthListenerProxiesMap.remove(deviceSerial);
          // The device set is republished only when a proxy was actually removed.
          if (lanListenerProxy != null) {
            Set<DeviceSerial> lanBandwidthListenerDevices = new HashSet<>(lanBandwidthListenerProxiesMap.keySet());
            bandwidthService.setLanBandwidthListenerDevices(lanBandwidthListenerDevices);
          }
        }

      }
    }

  }

  @Override
  public void recipientRemoved(RecipientRemovedEvent event) {
    synchronized (LAN_LISTENER_LOCK) {
      // Every device whose list is now empty is swept, not only one tied to the event, and the
      // event itself is not read. Iterator.remove lets entries be dropped during the walk without
      // a ConcurrentModificationException.
      Iterator<Map.Entry<DeviceSerial, RecipientList>> iterator = lanBandwidthClientListenersMap.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<DeviceSerial, RecipientList> entry = iterator.next();
        RecipientList recipientList = entry.getValue();
        if (recipientList.size() == 0) {
          iterator.remove();
          DeviceSerial deviceSerial = entry.getKey();
          LanBandwidthListener lanListenerProxy = lanBandwidthListenerProxiesMap.remove(deviceSerial);
          if (lanListenerProxy != null) {
            // The set is republished once per removed device. If two devices empty at once, the
            // node service is called twice, first with an intermediate set.
            Set<DeviceSerial> lanBandwidthListenerDevices = new HashSet<>(lanBandwidthListenerProxiesMap.keySet());
            bandwidthService.setLanBandwidthListenerDevices(lanBandwidthListenerDevices);
            logLanBandwidthMessage(() -> "Removing listener for " + deviceSerial.getSerialString() + " due to client stream termination");
          }
        }
      }
    }

  }

  // Forwards LAN bandwidth events to the proxy registered for the event's device
  private class LanBandwidthListenerProxy implements LanBandwidthListener {

    @Override
    public void lanBandwidthEvent(LanBandwidthEvent event) {
      DeviceSerial deviceSerial = event.getDeviceSerial();
      LanBandwidthListener lanBandwidthListener;
      // Only the map lookup runs under the lock. The event is forwarded after the lock is
      // released.
      synchronized (LAN_LISTENER_LOCK) {
        lanBandwidthListener = lanBandwidthListenerProxiesMap.get(deviceSerial);
      }
      // Events for a device with no proxy are dropped without being forwarded.
      if (lanBandwidthListener != null) {
        lanBandwidthListener.lanBandwidthEvent(event);
        logLanBandwidthMessage(() -> "Firing lanBandwidthEvent() for " + deviceSerial.getSerialString());
      }
    }
  }

}
