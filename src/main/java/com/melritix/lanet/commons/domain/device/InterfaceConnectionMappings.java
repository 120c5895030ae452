package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Stores, per device, ifIndex -> interface connection mappings.
 *
 * Interfaces with no connection may also be mapped.
 */
@ThreadSafe
public class InterfaceConnectionMappings implements Serializable {

  /**
   * The one lock for the device map. The snapshot is also written under it, so a rebuilt snapshot
   * never mixes with an update in progress.
   */
  private final Object DATA_LOCK = new Object[0];

  /**
   * Insertion-ordered. Replacing the mappings of a device already present keeps that device's
   * original position.
   */
  @GuardedBy("DATA_LOCK")
  private final Map<DeviceSerial, ImmutableMap<Integer, InterfaceInfoConnection>> deviceInterfaceConnectionMap = new LinkedHashMap<>();

  // Cleared on every update and regenerated lazily by the next getter call,
  // rather than generating a new snapshot every time deviceInterfaceConnectionMap is updated.
  private volatile ImmutableMap<DeviceSerial, ImmutableMap<Integer, InterfaceInfoConnection>> snapshot;

  /**
   * Test whether the given {deviceSerial, ifIndex} maps to an interface connection.
   *
   * @return true if there is a connection mapping for the given device serial and ifIndex.
   */
  public boolean containsInterfaceConnection(DeviceSerial deviceSerial, int ifIndex) {

    ValidationUtils.checkNull(deviceSerial);

    InterfaceInfoConnection ifConnection;

    // Only the lookup is done under the lock. The connection's own check runs after the lock is
    // released.
    synchronized (DATA_LOCK) {
      Map<Integer, InterfaceInfoConnection> ifConnectionsMap = deviceInterfaceConnectionMap.get(deviceSerial);

      if (ifConnectionsMap == null) {
        return false;
      }

      ifConnection = ifConnectionsMap.get(ifIndex);
    }

    // A mapped ifIndex may hold an entry with no connected interface, so a present key alone does
    // not yield true.
    if (ifConnection == null) {
      return false;
    }
    return ifConnection.hasConnectedInterface();
  }

  /**
   * Returns the interface connection mapped to the given {deviceSerial, ifIndex}.
   *
   * @return the mapped connection, the no-connection instance if the device has no mappings, or
   * null if the device has mappings but none for the ifIndex.
   */
  public InterfaceInfoConnection getInterfaceConnection(DeviceSerial deviceSerial, int ifIndex) {

    ValidationUtils.checkNull(deviceSerial);

    InterfaceInfoConnection connection;

    synchronized (DATA_LOCK) {
      Map<Integer, InterfaceInfoConnection> ifConnectionsMap = deviceInterfaceConnectionMap.get(deviceSerial);
      connection = (ifConnectionsMap != null)
              ? ifConnectionsMap.get(ifIndex)
              : InterfaceInfoConnection.getNoConnectionInstance();
    }

    return connection;
  }

  /**
   * Returns a <b>copy</b> of the interface to interface connections map of the given {@code
   * deviceSerial}.
   */
  public ImmutableMap<Integer, InterfaceInfoConnection> getInterfaceConnectionMap(DeviceSerial deviceSerial) {

    synchronized (DATA_LOCK) {
      ImmutableMap<Integer, InterfaceInfoConnection> ifConnectionsMap = deviceInterfaceConnectionMap.get(deviceSerial);
      return (ifConnectionsMap != null)
              ? CollectionUtils.toOrderedImmutableMap(ifConnectionsMap)
              : CollectionUtils.<Integer, InterfaceInfoConnection>emptyImmutableMap();
    }
  }

  /**
   * Returns a <b>copy</b> of the map of each device's interface-to-interface connections.
   *
   * @return <b>copy</b> of the map of each device's interface-to-interface connections.
   */
  public ImmutableMap<DeviceSerial, ImmutableMap<Integer, InterfaceInfoConnection>> getDevicesInterfaceConnectionsMap() {

    // The volatile field is read once, so the null check and the return use the same reference
    // even if an update clears the field in between.
    ImmutableMap<DeviceSerial, ImmutableMap<Integer, InterfaceInfoConnection>> deviceIfConnectionsMap = this.snapshot;

    if (deviceIfConnectionsMap == null) {
      // Two threads may both rebuild the snapshot here. Each builds from the locked map, so either
      // result matches the current state.
      synchronized (DATA_LOCK) {
        deviceIfConnectionsMap = CollectionUtils.toOrderedImmutableMap(deviceInterfaceConnectionMap);
        this.snapshot = deviceIfConnectionsMap;
      }
    }

    return deviceIfConnectionsMap;
  }

  /**
   * Replaces a device's ifIndex -> interface connection mappings. An empty map removes the
   * device's mappings.
   *
   * @return true if the device's mappings were added, changed, or removed.
   */
  public boolean setInterfaceConnections(DeviceSerial deviceSerial, Map<Integer, InterfaceInfoConnection> ifConnectionsMap) {

    // A null map is ignored and reports no change. It does not remove the device's mappings.
    if (ifConnectionsMap == null) {
      return false;
    }

    // The caller's map is copied before locking. Later changes to it do not reach the stored
    // mappings.
    ImmutableMap<Integer, InterfaceInfoConnection> ifConnectionsMapCopy
            = (!ifConnectionsMap.isEmpty())
            ? CollectionUtils.toOrderedImmutableMap(ifConnectionsMap)
            : CollectionUtils.<Integer, InterfaceInfoConnection>emptyImmutableMap();

    Map<Integer, InterfaceInfoConnection> existingIfConnectionsMap;

    synchronized (DATA_LOCK) {
      if (!ifConnectionsMap.isEmpty()) {
        existingIfConnectionsMap = deviceInterfaceConnectionMap.put(deviceSerial, ifConnectionsMapCopy);
      } else {
        existingIfConnectionsMap = deviceInterfaceConnectionMap.remove(deviceSerial);
      }

      // Cleared on every call, even when nothing changed, so the next
      // getDevicesInterfaceConnectionsMap rebuilds.
      this.snapshot = null;
    }

    // Removing a non-empty entry returns true. An empty map for an unknown device returns false,
    // and an identical replacement returns false.
    if (existingIfConnectionsMap != null) {
      return !ifConnectionsMapCopy.equals(existingIfConnectionsMap);
    }

    return !ifConnectionsMapCopy.isEmpty();
  }

  /**
   * Sets the multiple devices' interface to interface map entries.
   *
   * @param deviceInterfaceConnectionsMap the device to interface connections map
   *
   * @return a map of device serials to the interface connections of only the serials and the
   * interface connections whose values were changed or added.
   */
  public Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> setDevicesInterfaceConnections(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> deviceInterfaceConnectionsMap) {

    // A null or empty input changes nothing and returns an immutable empty map.
    if (deviceInterfaceConnectionsMap == null || deviceInterfaceConnectionsMap.isEmpty()) {
      return Collections.emptyMap();
    }

    Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> ifConnectionChangesMap = new LinkedHashMap<>();

    // setInterfaceConnections takes DATA_LOCK again, which Java's reentrant monitors allow. The
    // whole batch is applied while other threads are kept out.
    synchronized (DATA_LOCK) {
      for (Map.Entry<DeviceSerial, Map<Integer, InterfaceInfoConnection>> entry : deviceInterfaceConnectionsMap.entrySet()) {
        DeviceSerial deviceSerial = entry.getKey();
        Map<Integer, InterfaceInfoConnection> ifConnectionsMap = entry.getValue();

        if (setInterfaceConnections(deviceSerial, ifConnectionsMap)) {
          // Records the caller's whole map for the device, not the stored copy and not only the
          // changed entries.
          ifConnectionChangesMap.put(deviceSerial, ifConnectionsMap);
        }
      }
    }

    return ifConnectionChangesMap;
  }
}
