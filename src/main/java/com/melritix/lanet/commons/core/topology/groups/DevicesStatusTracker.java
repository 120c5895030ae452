package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps track of the status of a set of devices and provides real-time calculated status functionality for the group of
 * devices.
 * 
 * <p>
 * The devices status initially can be set via the {@link #DevicesStatusTracker(Map)} constructor. After creation
 * devices can be added to or removed from the tracked devices:
 * <ul>
 * <li>{@linkplain #addOrUpdateDeviceStatus(DeviceSerial, QosNodeStatus) Add or update} the status of a single device.</li>
 * <li>{@linkplain #addOrUpdateDevicesStatus(Map) Add or update} the status of multiple devices at once.</li>
 * <li>{@linkplain #removeDeviceStatus(DeviceSerial) Remove} a single device.</li>
 * <li>{@linkplain #removeDevicesStatus(Collection) Remove} multiple devices at once.</li>
 * </ul>
 * </p>
 * <p>
 * Every time the tracked devices' status changes, the status will be recalculated on the next call of
 * {@link #getStatus()}.
 * </p>
 * <p>
 * The status calculation algorithm is based on predefined {@linkplain #STATUS_PRECEDENCE order of precedence} of the
 * status types.
 * </p>
 */
@ThreadSafe
public final class DevicesStatusTracker {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * All possible status types ordered from most significant at the beginning to the least significant at the end. Used
   * to calculate the group status for the set of devices assigned to the QoS group.
   */
  public static final List<QosNodeStatus> STATUS_PRECEDENCE = Collections.unmodifiableList(Arrays.asList(QosNodeStatus.CRITICAL, QosNodeStatus.CONGESTED,
      QosNodeStatus.NORMAL, QosNodeStatus.INACTIVE, QosNodeStatus.LOADING, QosNodeStatus.DOWN));

  /**
   * This lock guards both maps; the cached status is volatile and is read without it.
   */
  private final ReadWriteLock statusLock = new ReentrantReadWriteLock();
  @GuardedBy("statusLock")
  private final Map<DeviceSerial, QosNodeStatus> deviceStatusMap = new HashMap<>();
  /**
   * Maps every status type, in order of precedence, to the tracked devices currently having that status.
   */
  @GuardedBy("statusLock")
  private final Map<QosNodeStatus, Set<DeviceSerial>> statusTypeMap = new LinkedHashMap<>(STATUS_PRECEDENCE.size());
  /**
   * Holds latest calculated status. The status is calculated on demand after the devices status changes.
   */
  private volatile QosNodeStatus status = getDefaultStatus();

  /**
   * Creates new instance with empty status map.
   */
  public DevicesStatusTracker() {
    // Initialize all status types to empty sets
    for (QosNodeStatus statusType : STATUS_PRECEDENCE) {
      // Every precedence type gets an empty set up front, so the get calls in the update and
      // remove paths find a set for these types. Because this is a LinkedHashMap, calculateStatus
      // walks the sets in precedence order.
      statusTypeMap.put(statusType, new HashSet<>());
    }
  }

  /**
   * Creates new instance with the supplied device status map.
   * 
   * @param deviceStatusMap the map containing the devices and their status
   */
  public DevicesStatusTracker(Map<DeviceSerial, QosNodeStatus> deviceStatusMap) {
    // Must run first so the status sets exist before any devices are added.
    this();

    if ((deviceStatusMap != null) && !deviceStatusMap.isEmpty()) {
      // The map is copied into the tracker, so later changes to the caller's map have no effect.
      addOrUpdateDevicesStatus(deviceStatusMap);
    }
  }

  /**
   * Adds or updates single device status to the set of tracked devices.
   * 
   * @param deviceSerial the device serial
   * @param deviceStatus the device status
   * @return {@code true} if group status changed as a result of the method call; {@code false} otherwise
   */
  public boolean addOrUpdateDeviceStatus(DeviceSerial deviceSerial, QosNodeStatus deviceStatus) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(deviceStatus);

    return addOrUpdateDevicesStatus(Collections.singletonMap(deviceSerial, deviceStatus));
  }

  /**
   * Adds or updates multiple devices status to the set of tracked devices.
   * 
   * @param deviceStatusMap the map containing devices to be tracked for status along with their status
   * @return {@code true} if group status changed as a result of the method call; {@code false} otherwise
   */
  public boolean addOrUpdateDevicesStatus(Map<DeviceSerial, QosNodeStatus> deviceStatusMap) {
    if ((deviceStatusMap != null) && !deviceStatusMap.isEmpty()) {
      // Loops over a snapshot that keeps the caller's order, so a caller changing its map mid-loop
      // cannot break the iteration.
      final Map<DeviceSerial, QosNodeStatus> deviceStatusMapCopy = new LinkedHashMap<>(deviceStatusMap);

      statusLock.writeLock().lock();
      try {
        // The status from before the change is read under the write lock. getStatus may take the
        // read lock, which a ReentrantReadWriteLock allows while the same thread holds the write
        // lock.
        final QosNodeStatus previousStatus = getStatus();

        // We will record whether any device status has been added or changed
        boolean deviceStatusChanged = false;
        for (Map.Entry<DeviceSerial, QosNodeStatus> entry : deviceStatusMapCopy.entrySet()) {
          final DeviceSerial deviceSerial = entry.getKey();
          final QosNodeStatus deviceStatus = entry.getValue();

          // put returns null when the device was not tracked before, so a new device counts as a
          // change.
          final QosNodeStatus existingStatus = this.deviceStatusMap.put(deviceSerial, deviceStatus);

          // If there was already such device with the same status do nothing
          if (existingStatus != deviceStatus) {
            // New device or different status, so invalidate calculated status
            deviceStatusChanged = true;

            if (existingStatus != null) {
              // There was an existing status, so remove it from status types map
              final Set<DeviceSerial> devices = statusTypeMap.get(existingStatus);
              devices.remove(deviceSerial);
            }
          }

          // Add device serial to the new status
          final Set<DeviceSerial> devices = statusTypeMap.get(deviceStatus);
          // For a device whose status did not change this add does nothing, because the set
          // already holds it.
          devices.add(deviceSerial);
        }

        // Invalidate calculated status if any device status has been changed
        if (deviceStatusChanged) {
          // A null status is recalculated on the next getStatus. The getStatus call just below
          // does that while the write lock is still held, so it sees the updated sets.
          status = null;
        }

        // Group status has changed if the calculated status is not the same
        return (previousStatus != getStatus());
      } finally {
        statusLock.writeLock().unlock();
      }
    }

    // Null or empty input changes nothing and never takes the lock.
    return false;
  }

  /**
   * Removes single device from the set of tracked devices.
   * 
   * @param deviceSerial the device serial
   * @return {@code true} if group status changed as a result of the method call; {@code false} otherwise
   */
  public boolean removeDeviceStatus(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    return removeDevicesStatus(Collections.singleton(deviceSerial));
  }

  /**
   * Removes multiple devices from the set of tracked devices.
   * 
   * @param deviceSerials the device serials to remove
   * @return {@code true} if group status changed as a result of the method call; {@code false} otherwise
   */
  public boolean removeDevicesStatus(Collection<DeviceSerial> deviceSerials) {
    ValidationUtils.checkNull(deviceSerials);
    // Copied before locking so the loop is not affected by changes to the caller's collection.
    final List<DeviceSerial> deviceSerialsCopy = new ArrayList<>(deviceSerials);

    statusLock.writeLock().lock();
    try {
      final QosNodeStatus previousStatus = getStatus();

      for (DeviceSerial deviceSerial : deviceSerialsCopy) {
        // An untracked serial returns null here and is skipped, so removing unknown devices leaves
        // the cached status alone.
        final QosNodeStatus deviceStatus = deviceStatusMap.remove(deviceSerial);

        // If there was a status for this device, remove it from the registered types
        if (deviceStatus != null) {
          final Set<DeviceSerial> statusDevices = statusTypeMap.get(deviceStatus);
          statusDevices.remove(deviceSerial);

          // Invalidate calculated status
          status = null;
        }
      }

      // Group status has changed if the calculated status is not the same
      return (previousStatus != getStatus());
    } finally {
      statusLock.writeLock().unlock();
    }
  }

  /**
   * Returns calculated status for the set of tracked devices. Each device status is mapped to status type when
   * {@linkplain #addOrUpdateDeviceStatus(DeviceSerial, QosNodeStatus) added} or
   * {@linkplain #addOrUpdateDevicesStatus(Map) updated}.
   * 
   * To calculate the status of the group, the following algorithm will be used:
   * <ul>
   * <li>Take the next status type of the defined {@linkplain #STATUS_PRECEDENCE precedence} order from most significant
   * to the least significant.</li>
   * <li>If any tracked device has that status, return it as the status of the group.</li>
   * <li>If no tracked device has that status, move to the next type in order of precedence and repeat step 2.</li>
   * <li>If there are no more types to try, return the least significant status.</li>
   * </ul>
   * 
   * The result of the calculation is saved and reused until the devices status is
   * {@linkplain #addOrUpdateDevicesStatus(Map) added, updated} or
   * {@linkplain #removeDevicesStatus(Collection) removed}.
   * 
   * @return the calculated status
   */
  public QosNodeStatus getStatus() {
    // The volatile field is read once so the null check and the returned value are the same
    // reference.
    QosNodeStatus currentStatus = status;

    // If there is a calculated status, return it, otherwise calculate it
    if (currentStatus == null) {
      // Outside a write path, several threads may each calculate at once; they read the same sets
      // under the read lock.
      statusLock.readLock().lock();
      try {
        currentStatus = calculateStatus();
        status = currentStatus;
      } finally {
        statusLock.readLock().unlock();
      }
    }

    return currentStatus;
  }

  private QosNodeStatus calculateStatus() {
    // Make sure no one will be updating the status sets
    statusLock.readLock().lock();
    try {
      // Each status type will be tested beginning from the most significant status
      for (Map.Entry<QosNodeStatus, Set<DeviceSerial>> entry : statusTypeMap.entrySet()) {
        // If this status has any devices, return it as the group status
        final Set<DeviceSerial> devices = entry.getValue();
        // The first non-empty set in precedence order wins. For example, one CRITICAL device and
        // ten NORMAL ones give CRITICAL.
        if (!devices.isEmpty()) {
          final QosNodeStatus statusType = entry.getKey();

          return statusType;
        }
      }

      // With no devices tracked, the group reports the least significant status, DOWN.
      return getDefaultStatus();
    } finally {
      statusLock.readLock().unlock();
    }
  }

  /**
   * This is the last entry of STATUS_PRECEDENCE, currently DOWN. It is also the initial cached
   * value before any device is added.
   */
  private QosNodeStatus getDefaultStatus() {
    // Return the least significant status as the default one if there are no device with recognizable status
    return STATUS_PRECEDENCE.get(STATUS_PRECEDENCE.size() - 1);
  }

}
