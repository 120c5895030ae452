/*
 * Keeps an in-memory record of historical devices keyed by serial and of each device's historical
 * interfaces keyed by interface index, and reports for every change what was actually added,
 * updated or removed. Writers take the write lock of one ReentrantReadWriteLock. Under it they
 * change the primary maps, the per-device InterfaceInfoMap maps and the sorted-device helper
 * together, then null the cached immutable snapshots. Simple readers take the read lock, while the
 * getAll... methods rebuild a snapshot on first use after a reset and publish it through a
 * volatile field. Timestamps settle conflicts between an incoming and a stored record, with
 * per-method rules for records that differ only by timestamp. The ignoreRemovals flag limits
 * removals, and retainSelectedInterfaces keeps an interface selected once it was.
 */
package com.melritix.lanet.commons.core.devicestore;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.remote.dto.state.HistoricalDeviceInfoStateDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class used to store the historical metadata associated with a detected {@link HistoricalDeviceInfo2} and
 * {@link HistoricalInterfaceInfo}.
 *
 * In addition to the historical metadata itself, the class also computes a distinct list of sorted
 * {@link HistoricalDeviceInfo2}.
 */
@ThreadSafe
public class HistoricalDeviceInfoCache {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Synchronizes access to the maps below.
   */
  private final ReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * Map of device information indexed by their associated device serial number.
   */
  @GuardedBy("lock")
  private final Map<DeviceSerial, HistoricalDeviceInfo2> deviceToHistoricalDevicesMap = new LinkedHashMap<>();
  /**
   * Immutable snapshot of deviceToHistoricalDevicesMap, where null means stale. Writers null it
   * and getAllHistoricalDevicesInfoMap rebuilds it. It is volatile so a snapshot published by one
   * reader is seen by the others without taking the lock, and a reset made under the write lock is
   * seen by the next fast-path read.
   */
  private volatile ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> deviceToHistoricalDevicesMapCopy = null;

  /**
   * Helper class that manages a sorted list of historical devices.
   */
  private final HistoricalDeviceListHelper historicalDeviceListHelper = new HistoricalDeviceListHelper();

  /**
   * The list of all device serial numbers. This list is computed out of
   * {@link #deviceToHistoricalDevicesMap#keySet the device map} and is immutable.
   */
  private volatile ImmutableSet<DeviceSerial> allDeviceSerials = null;

  /**
   *****************************************************************************************************************
   *
   * interface info fields.
   */
  /**
   * Map of historical interface info indexed by their associated device serial numbers and interface indexes.
   */
  @GuardedBy("lock")
  private final Map<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> deviceToIfIndexMap = new LinkedHashMap<>();

  /**
   * Monitor taken while the read lock is already held. The read lock admits many readers at once
   * but keeps writers out, so the source map cannot change during a rebuild. The monitor then lets
   * only one of those readers build the snapshot, and the others reuse it after their second
   * check.
   */
  private final Object deviceToIfIndexMapCopyLock = new Object();
  /**
   * Copy of {@link #deviceToIfIndexMap map} of historical interface info indexed by their associated device serial
   * numbers and interface indexes.
   */
  @GuardedBy("deviceToIfIndexMapCopyLock")
  private volatile ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> deviceToIfIndexMapCopy = null;

  /**
   * Copy of {@link #deviceToIfIndexMap map} of historical interface info that are selected, indexed by their
   * associated device serial numbers.
   */
  private final Object deviceToSelectedIfIndexMapLock = new Object();
  /**
   * Holds every device that has interfaces, with an inner map filtered to selected interfaces in
   * stored order. A device with no selected interface still appears here, mapped to an empty map.
   */
  @GuardedBy("deviceToSelectedIfIndexMapLock")
  private volatile ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> deviceToSelectedIfIndexMap = null;

  /**
   * Copy of {@link #deviceToIfIndexMap map} of historical interface info indexed by their associated device serial
   * numbers and interface names.
   */
  private final Object deviceToIfNamesInfoMapLock = new Object();
  /**
   * Inner maps are keyed by interface name rather than index. When two indexes carry the same
   * name, the record with the larger timestamp is kept, as createIfNamesInfoMap decides.
   */
  @GuardedBy("deviceToIfNamesInfoMapLock")
  private volatile ImmutableMap<DeviceSerial, ImmutableMap<String, HistoricalInterfaceInfo>> deviceToIfNamesInfoMap = null;

  /**
   * Copy of {@link #deviceToIfIndexMap map} of historical interface info that are selected, indexed by their
   * associated device serial numbers and interface names.
   */
  private final Object deviceToSelectedIfNamesInfoMapLock = new Object();
  /**
   * Built like the map above but only from selected interfaces. Each device that has interfaces
   * gets an entry, which can be an empty map.
   */
  @GuardedBy("deviceToSelectedIfNamesInfoMapLock")
  private volatile ImmutableMap<DeviceSerial, ImmutableMap<String, HistoricalInterfaceInfo>> deviceToSelectedIfINamesInfoMap = null;

  /**
   * Map of interface info indexed by their associated device serial numbers. This map is computed from the
   * {@link #deviceToIfIndexMap#map} of historical interface info and is immutable.
   */
  private final Map<DeviceSerial, InterfaceInfoMap> deviceToInterfaceInfoMap = new ConcurrentHashMap<>();

  /**
   * Map of interface info indexed by their associated device serial numbers. This map only contains the interfaces that
   * are listed as selected and its maps are immutable.
   */
  private final Map<DeviceSerial, InterfaceInfoMap> deviceToSelectedInterfaceInfoMap = new ConcurrentHashMap<>();

  // When set, requests to remove devices or interfaces are ignored.
  private volatile boolean ignoreRemovals;

  /**
   * Fixed at construction, unlike ignoreRemovals. When true, an incoming record that is not
   * selected for an index whose stored record is selected is rebuilt with the selected flag set.
   * addStateChange applies this to every matching index, while setHistoricalDeviceInterfacesMap
   * applies it only when the incoming record differs in content and is not older.
   */
  private final boolean retainSelectedInterfaces;

  /**
   * ignoreRemovals starts at the given value and can change later through setIgnoreRemovals.
   * retainSelectedInterfaces stays as given for the life of the instance.
   */
  public HistoricalDeviceInfoCache(boolean ignoreRemovals,
                                   boolean retainSelectedInterfaces) {
    this.ignoreRemovals = ignoreRemovals;
    this.retainSelectedInterfaces = retainSelectedInterfaces;
  }

  /**
   * The field is volatile and read without the lock, so each later call in any thread sees the new
   * value when it checks the flag.
   */
  public void setIgnoreRemovals(boolean ignoreRemovals) {
    this.ignoreRemovals = ignoreRemovals;
  }

  /**
   * Makes the cache match the given state: it adds or updates the state's devices, drops every
   * stored device absent from the state, and replaces the interfaces of each device listed in the
   * state's interface map. It calls addOrUpdateHistoricalDevices and
   * setHistoricalDeviceInterfacesMap while holding the write lock. They take the same lock again,
   * which ReentrantReadWriteLock allows for the holding thread. The returned result holds the
   * changes made, built from the two nested results plus the removed devices and their interfaces.
   */
  public HistoricalDeviceInfoStateChangeResult setState(HistoricalDeviceInfoStateDto state) {
    ValidationUtils.checkNull(state);

    final HistoricalDeviceInfoStateChangeResult newStateChangeResult;
    final ImmutableMapBuilder<DeviceSerial, HistoricalDeviceInfo2> addedOrUpdatedHistoricalDevicesMap = new ImmutableMapBuilder<>(true);
    final ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> addedOrUpdatedHistoricalInterfacesMap = new ImmutableMapBuilder<>(true);
    final ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> removedInterfacesMap = new ImmutableMapBuilder<>(true);

    Set<DeviceSerial> removedDevices;

    lock.writeLock().lock();
    try {
      // All snapshots are cleared before any change, because devices and interfaces can both
      // change below and the nested calls clear caches only when they report a change.
      resetVolatileDeviceValues();
      resetVolatileInterfacesMaps();

      // With false, an incoming device equal to the stored one apart from timestamp always
      // replaces it. One that differs in content replaces it only if the stored timestamp is not
      // greater.
      final HistoricalDeviceUpdateResult deviceUpdateResult = addOrUpdateHistoricalDevices(state.getHistoricalDevices(), false);
      addedOrUpdatedHistoricalDevicesMap.putAll(deviceUpdateResult.getAddedDevicesMap());
      addedOrUpdatedHistoricalDevicesMap.putAll(deviceUpdateResult.getUpdatedDevicesMap());

      // This is computed after the add, so the key set already holds the incoming serials, and the
      // difference removes them again. For example, stored {A, B} with state {B, C} gives key set
      // {A, B, C} after the add, and the difference is {A}.
      removedDevices = CollectionUtils.setDifference(deviceToHistoricalDevicesMap.keySet(), getDeviceSerials(state.getHistoricalDevices()));

      // Only devices listed in the state's interface map have their interfaces replaced. Other
      // devices keep their stored interfaces unless they are dropped as removed devices below.
      final HistoricalInterfacesUpdateResult ifUpdateResult = setHistoricalDeviceInterfacesMap(state.getDeviceToHistoricalInterfacesMap());
      addedOrUpdatedHistoricalInterfacesMap.putAll(ifUpdateResult.getAddedInterfacesMap());
      addedOrUpdatedHistoricalInterfacesMap.putAll(ifUpdateResult.getUpdatedInterfacesMap());

      // Removed interfaces in the result come from two sources: indexes dropped by the interface
      // replacement above, and the whole interface map of each device dropped below.
      if (!removedDevices.isEmpty() || ifUpdateResult.hasRemovedInterfaces()) {
        if (ifUpdateResult.hasRemovedInterfaces()) {
          removedInterfacesMap.putAll(ifUpdateResult.getRemovedInterfacesMap());
        }
        // Remove device if necessary.
        for (DeviceSerial removedDevice : removedDevices) {
          // Devices absent from the state are dropped here whatever ignoreRemovals is set to,
          // together with their sorted list entry and their interface entries.
          this.deviceToHistoricalDevicesMap.remove(removedDevice);
          this.historicalDeviceListHelper.removeDevice(removedDevice);
          this.deviceToInterfaceInfoMap.remove(removedDevice);
          this.deviceToSelectedInterfaceInfoMap.remove(removedDevice);
          // The per-device interface map is dropped as well. The interface snapshots were already
          // cleared at the start of this method, so readers rebuild them without these entries.
          final ImmutableMap<Long, HistoricalInterfaceInfo> removedDeviceInterfacesMap = this.deviceToIfIndexMap.remove(removedDevice);
          if (removedDeviceInterfacesMap != null) {
            removedInterfacesMap.put(removedDevice, removedDeviceInterfacesMap);
          }
        }
      }

    } finally {
      lock.writeLock().unlock();
    }

    // The result is built after the lock is released, only from local builders and the computed
    // difference. Later writes cannot change it.
    newStateChangeResult = new HistoricalDeviceInfoStateChangeResult(addedOrUpdatedHistoricalDevicesMap.freeze(),
                                                                     addedOrUpdatedHistoricalInterfacesMap.freeze(),
                                                                     CollectionUtils.toImmutableSet(removedDevices),
                                                                     removedInterfacesMap.freeze());

    return newStateChangeResult;
  }

  /**
   * Returns the serials of the given devices. A null or empty collection gives an empty set, and
   * devices that share a serial give one entry.
   */
  private ImmutableSet<DeviceSerial> getDeviceSerials(final Collection<HistoricalDeviceInfo2> devices) {
    if (devices == null || devices.isEmpty()) {
      return CollectionUtils.emptyImmutableSet();
    }

    final ImmutableSetBuilder<DeviceSerial> deviceSerials = new ImmutableSetBuilder<>();
    for (HistoricalDeviceInfo2 device : devices) {
      deviceSerials.add(device.getDeviceSerial());
    }
    return deviceSerials.freeze();
  }

  /**
   * Builds a state DTO from the device snapshot and the index snapshot. Each device's interfaces
   * become a list in the order of its index map. Devices without interfaces have no entry in the
   * DTO's interface map.
   */
  public HistoricalDeviceInfoStateDto getState() {

    final ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> devicesMap = getAllHistoricalDevicesInfoMap();
    final ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> deviceToIfIndexInfosMap = getAllDeviceInterfaceIndexMap();
    final ImmutableMapBuilder<DeviceSerial, ImmutableList<HistoricalInterfaceInfo>> deviceToInterfacesMap = new ImmutableMapBuilder<>(true);

    for (Map.Entry<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> entry : deviceToIfIndexInfosMap.entrySet()) {
      DeviceSerial deviceSerial = entry.getKey();
      ImmutableMap<Long, HistoricalInterfaceInfo> interfaceIdsMap = entry.getValue();
      deviceToInterfacesMap.put(deviceSerial, CollectionUtils.toImmutableList(interfaceIdsMap.values()));
    }

    final HistoricalDeviceInfoStateDto historicalDeviceInfoState = new HistoricalDeviceInfoStateDto(CollectionUtils.toImmutableList(devicesMap.values()),
                                                                                                   deviceToInterfacesMap.freeze());

    return historicalDeviceInfoState;
  }

  /**
   * Applies the specified state change to this instance and returns the changes that were actually applied.
   */
  public HistoricalDeviceInfoStateChangeResult addStateChange(HistoricalDeviceInfoStateChangeResult stateChangeResult) {
    // Merges a change, for example one returned by another instance's setState or addStateChange,
    // into this instance and reports only what changed here. Devices are merged keeping the oldest
    // of records equal apart from timestamp. Interfaces are merged index by index instead of
    // replacing a device's whole set. Removals of devices or interfaces are skipped entirely while
    // ignoreRemovals is set.
    ValidationUtils.checkNull(stateChangeResult);

    lock.writeLock().lock();
    try {
      final ImmutableMapBuilder<DeviceSerial, HistoricalDeviceInfo2> addedOrUpdatedDevicesMapResult = new ImmutableMapBuilder<>(true);
      final ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> addedOrUpdatedInterfacesMapResult = new ImmutableMapBuilder<>(true);
      final ImmutableSetBuilder<DeviceSerial> removedDevicesResult = new ImmutableSetBuilder<>(true);
      final ImmutableMapBuilder<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> removedInterfacesMapResult = new ImmutableMapBuilder<>(true);

      // The device snapshots are cleared whenever the change carries devices, even if nothing ends
      // up stored. The nested device calls also clear them when they do change something.
      boolean resetCachedDevices = false;
      if (stateChangeResult.hasAddedOrUpdatedDevices()) {
        resetCachedDevices = true;

        Map<DeviceSerial, HistoricalDeviceInfo2> addedOrUpdatedDevicesMap = stateChangeResult.getAddedOrUpdatedHistoricalDevicesMap();
        // With true, for a device equal apart from timestamp the incoming record is stored only
        // when its timestamp is not greater than the stored one. For example, stored at 100 and
        // incoming at 90 stores and reports the incoming record, while incoming at 120 keeps the
        // stored one and reports nothing.
        HistoricalDeviceUpdateResult addedOrUpdatedDevicesResult = addOrUpdateHistoricalDevices(addedOrUpdatedDevicesMap.values(), true);
        if (addedOrUpdatedDevicesResult.hasAddedDevices() || addedOrUpdatedDevicesResult.hasUpdatedDevices()) {
          final Map<DeviceSerial, HistoricalDeviceInfo2> addedDevicesMap = addedOrUpdatedDevicesResult.getAddedDevicesMap();
          addedOrUpdatedDevicesMapResult.putAll(addedDevicesMap);

          final Map<DeviceSerial, HistoricalDeviceInfo2> updatedDevicesMap = addedOrUpdatedDevicesResult.getUpdatedDevicesMap();
          addedOrUpdatedDevicesMapResult.putAll(updatedDevicesMap);

        }
      }

      if (!ignoreRemovals && stateChangeResult.hasRemovedDevices()) {
        resetCachedDevices = true;

        Set<DeviceSerial> removedDevices = stateChangeResult.getRemovedDevices();
        for (DeviceSerial removedDevice : removedDevices) {
          // This nests another write-lock acquisition. The device is reported only if it was
          // stored, so serials unknown here are left out of the result.
          final boolean removedHistoricalDevice = removeHistoricalDevice(removedDevice);
          if (removedHistoricalDevice) {
            removedDevicesResult.add(removedDevice);
          }
        }
      }

      if (resetCachedDevices) {
        resetVolatileDeviceValues();
      }

      boolean resetCachedInterfaces = false;
      if (stateChangeResult.hasAddedOrUpdatedInterfaces()) {
        resetCachedInterfaces = true;

        Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> addedOrUpdatedInterfacesMap = stateChangeResult.getAddedOrUpdatedHistoricalInterfacesMap();
        for (Map.Entry<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> entry : addedOrUpdatedInterfacesMap.entrySet()) {
          final DeviceSerial deviceSerial = entry.getKey();

          // For a device with no stored interfaces, the incoming index map is stored as it comes
          // and all of it is reported as added.
          ImmutableMap<Long, HistoricalInterfaceInfo> existingInterfacesMap = this.deviceToIfIndexMap.get(deviceSerial);
          if (existingInterfacesMap == null) {
            ImmutableMap<Long, HistoricalInterfaceInfo> interfacesMap = CollectionUtils.toImmutableMap(entry.getValue());
            this.deviceToIfIndexMap.put(deviceSerial, interfacesMap);
            // The plain and selected-only InterfaceInfoMap entries are rebuilt each time the
            // device's index map changes, so lookups by name or index match the stored history.
            this.deviceToInterfaceInfoMap.put(deviceSerial, convertHistoricalIfIndexMapToInterfaceInfoMap(interfacesMap, false));
            this.deviceToSelectedInterfaceInfoMap.put(deviceSerial, convertHistoricalIfIndexMapToInterfaceInfoMap(interfacesMap, true));

            addedOrUpdatedInterfacesMapResult.put(deviceSerial, CollectionUtils.toImmutableMap(interfacesMap));

          } else {
            // The incoming entries are copied into a mutable map because the selected-flag
            // adjustment below rewrites entries with setValue, and the caller's map must not
            // change.
            Map<Long, HistoricalInterfaceInfo> interfacesMap = new LinkedHashMap<>(entry.getValue());

            // The stored immutable map cannot be changed, so the merge works on a mutable copy.
            // The original is kept for comparison when building the report.
            final Map<Long, HistoricalInterfaceInfo> existingInterfacesMapCopy = new LinkedHashMap<>(existingInterfacesMap);
            if (retainSelectedInterfaces) {
              // Stays true and is passed as the selected flag of the rebuilt record.
              boolean isSelected = true;

              for (Map.Entry<Long, HistoricalInterfaceInfo> ifEntry : interfacesMap.entrySet()) {
                final long ifIndex = ifEntry.getKey();
                HistoricalInterfaceInfo newIfInfo = ifEntry.getValue();

                final HistoricalInterfaceInfo existingIfInfo = existingInterfacesMapCopy.get(ifIndex);
                if (existingIfInfo != null) {
                  // For example, stored index 5 is selected and incoming index 5 is not. The
                  // incoming record is then rebuilt with the same timestamp, id, index, bandwidth,
                  // type and LAN port type, but marked selected. Here this happens regardless of
                  // which record is newer.
                  if (existingIfInfo.isSelectedInterface() && !newIfInfo.isSelectedInterface()) {
                    newIfInfo = new HistoricalInterfaceInfo(newIfInfo.getTimestamp(),
                                                            newIfInfo.getInterfaceId(),
                                                            isSelected,
                                                            newIfInfo.getInterfaceIndex(),
                                                            newIfInfo.getBandwidth(),
                                                            newIfInfo.getType(),
                                                            newIfInfo.getLanPortType());
                    ifEntry.setValue(newIfInfo);
                  }
                }
              }
            }

            // Incoming records overwrite stored ones index by index, whatever their timestamps.
            // Stored indexes not present in the change stay, so this is a merge and not a
            // replacement.
            existingInterfacesMapCopy.putAll(interfacesMap);

            this.deviceToIfIndexMap.put(deviceSerial, CollectionUtils.toImmutableMap(existingInterfacesMapCopy));
            this.deviceToInterfaceInfoMap.put(deviceSerial, convertHistoricalIfIndexMapToInterfaceInfoMap(existingInterfacesMapCopy, false));
            this.deviceToSelectedInterfaceInfoMap.put(deviceSerial, convertHistoricalIfIndexMapToInterfaceInfoMap(existingInterfacesMapCopy, true));

            Map<Long, HistoricalInterfaceInfo> actualAddedOrUpdatedInterfacesMap = new LinkedHashMap<>();
            // Indexes new to the device are always reported. For an index that existed, the record
            // is reported when its content changed, or when only the timestamp differs and the
            // incoming one is older. For example, stored at 200 with the same content incoming at
            // 150 is reported, while incoming at 250 is stored but not reported.
            final Set<Long> addedIfIndexes = CollectionUtils.setDifference(existingInterfacesMapCopy.keySet(), existingInterfacesMap.keySet());
            for (Map.Entry<Long, HistoricalInterfaceInfo> ifEntry : existingInterfacesMapCopy.entrySet()) {
              Long ifIndex = ifEntry.getKey();
              HistoricalInterfaceInfo ifInfo = ifEntry.getValue();

              if (addedIfIndexes.contains(ifIndex)) {
                actualAddedOrUpdatedInterfacesMap.put(ifIndex, ifInfo);
              } else {
                HistoricalInterfaceInfo existingIfInfo = existingInterfacesMap.get(ifIndex);
                if (existingIfInfo == null) {
                  actualAddedOrUpdatedInterfacesMap.put(ifIndex, ifInfo);
                } else if (!existingIfInfo.equals(ifInfo)) {
                  if (existingIfInfo.equalsIgnoreTimestamp(ifInfo)) {
                    if (ifInfo.getTimestamp() < existingIfInfo.getTimestamp()) {
                      actualAddedOrUpdatedInterfacesMap.put(ifIndex, ifInfo);
                    }

                  } else {
                    actualAddedOrUpdatedInterfacesMap.put(ifIndex, ifInfo);
                  }
                }
              }
            }

            // A device whose merge produced nothing to report is left out of the result rather
            // than given an empty map.
            if (!actualAddedOrUpdatedInterfacesMap.isEmpty()) {
              addedOrUpdatedInterfacesMapResult.put(deviceSerial, CollectionUtils.toImmutableMap(actualAddedOrUpdatedInterfacesMap));
            }
          }
        }
      }

      // Only indexes actually stored for the device are removed and reported. Requests for unknown
      // devices or indexes, and empty per-device maps, change nothing.
      if (!ignoreRemovals && stateChangeResult.hasRemovedInterfaces()) {
        resetCachedInterfaces = true;

        Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> removedDeviceInterfacesMap = stateChangeResult.getRemovedInterfacesMap();
        for (Map.Entry<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> entry : removedDeviceInterfacesMap.entrySet()) {
          final DeviceSerial deviceSerial = entry.getKey();
          final Map<Long, HistoricalInterfaceInfo> removedInterfacesMap = entry.getValue();
          if (!removedInterfacesMap.isEmpty()) {
            Map<Long, HistoricalInterfaceInfo> existingInterfacesMap = this.deviceToIfIndexMap.get(deviceSerial);
            if (existingInterfacesMap != null) {
              // The stored map is immutable, so indexes are removed from a copy, and the copy is
              // then stored back or the device entry is dropped.
              existingInterfacesMap = new LinkedHashMap<>(existingInterfacesMap);
              for (Long removedIfIndex : removedInterfacesMap.keySet()) {
                final HistoricalInterfaceInfo removedInterface = existingInterfacesMap.remove(removedIfIndex);
                if (removedInterface != null) {
                  // Removed interfaces are collected into mutable per-device maps inside the
                  // builder. They are turned into immutable maps when the result is built.
                  Map<Long, HistoricalInterfaceInfo> ifIndexToInfoMap = removedInterfacesMapResult.get(deviceSerial);
                  if (ifIndexToInfoMap == null) {
                    ifIndexToInfoMap = new LinkedHashMap<>();
                    removedInterfacesMapResult.put(deviceSerial, ifIndexToInfoMap);
                  }
                  ifIndexToInfoMap.put(removedIfIndex, removedInterface);
                }
              }

              // When the last index of a device is removed, the device is dropped from all three
              // interface maps, so hasHistoricalInterfaces then returns false for it.
              if (!existingInterfacesMap.isEmpty()) {
                this.deviceToIfIndexMap.put(deviceSerial, CollectionUtils.toImmutableMap(existingInterfacesMap));
                this.deviceToInterfaceInfoMap.put(deviceSerial, convertHistoricalIfIndexMapToInterfaceInfoMap(existingInterfacesMap, false));
                this.deviceToSelectedInterfaceInfoMap.put(deviceSerial, convertHistoricalIfIndexMapToInterfaceInfoMap(existingInterfacesMap, true));
              } else {
                this.deviceToIfIndexMap.remove(deviceSerial);
                this.deviceToInterfaceInfoMap.remove(deviceSerial);
                this.deviceToSelectedInterfaceInfoMap.remove(deviceSerial);
              }
            }
          }
        }
      }

      // The interface snapshots are cleared once, after all added, updated and removed interfaces
      // are applied, instead of after each device.
      if (resetCachedInterfaces) {
        resetVolatileInterfacesMaps();
      }

      // The result is built before the write lock is released. Its removed-interface part is
      // converted from the mutable inner maps by HistoricalDeviceInfoUtils.
      HistoricalDeviceInfoStateChangeResult newStateChangeResult = new HistoricalDeviceInfoStateChangeResult(addedOrUpdatedDevicesMapResult.freeze(),
                                                                                                             addedOrUpdatedInterfacesMapResult.freeze(),
                                                                                                             removedDevicesResult.freeze(),
                                                                                                             HistoricalDeviceInfoUtils.toImmutableDevicesIfIndexInfoMap(removedInterfacesMapResult.
                                                                                                                 freeze()));
      return newStateChangeResult;

    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Result of a device add or update. A null or empty input map becomes the empty immutable map,
   * so the getters never return null and the has... methods simply check for emptiness.
   */
  @Immutable
  public static class HistoricalDeviceUpdateResult {

    private final ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> addedDevicesMap;
    private final ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> updatedDevicesMap;

    public HistoricalDeviceUpdateResult(final Map<DeviceSerial, HistoricalDeviceInfo2> addedDevicesMap, final Map<DeviceSerial, HistoricalDeviceInfo2> updatedDevicesMap) {
      if (addedDevicesMap == null || addedDevicesMap.isEmpty()) {
        this.addedDevicesMap = CollectionUtils.emptyImmutableMap();
      } else {
        this.addedDevicesMap = CollectionUtils.toImmutableMap(addedDevicesMap);
      }

      if (updatedDevicesMap == null || updatedDevicesMap.isEmpty()) {
        this.updatedDevicesMap = CollectionUtils.emptyImmutableMap();
      } else {
        this.updatedDevicesMap = CollectionUtils.toImmutableMap(updatedDevicesMap);
      }
    }

    public boolean hasAddedDevices() {
      return !addedDevicesMap.isEmpty();
    }

    public ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> getAddedDevicesMap() {
      return addedDevicesMap;
    }

    public boolean hasUpdatedDevices() {
      return !updatedDevicesMap.isEmpty();
    }

    public ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> getUpdatedDevicesMap() {
      return updatedDevicesMap;
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + "[addedDevicesMap=" + getAddedDevicesMap() +
             ", updatedDevicesMap=" + getUpdatedDevicesMap() + "]";
    }
  }

  /**
   * Adds the specified historical device to the current map of devices.
   *
   * @param historicalDevice
   * @param keepOldestEqualsIgnoreTimestamp
   * @return the devices that were added or updated by this operation.
   */
  public HistoricalDeviceUpdateResult addOrUpdateHistoricalDevice(HistoricalDeviceInfo2 historicalDevice, boolean keepOldestEqualsIgnoreTimestamp) {
    // Wraps the single device in a singleton collection and applies the same rules as the
    // collection form.
    ValidationUtils.checkNull(historicalDevice);

    return addOrUpdateHistoricalDevices(Collections.singleton(historicalDevice), keepOldestEqualsIgnoreTimestamp);
  }

  /**
   * Adds the specified historical devices to the current map of devices.
   *
   * @param historicalDevices
   * @param keepOldestEqualsIgnoreTimestamp
   * @return the devices that were added or updated by this operation.
   */
  public HistoricalDeviceUpdateResult addOrUpdateHistoricalDevices(Collection<HistoricalDeviceInfo2> historicalDevices,
                                                                   boolean keepOldestEqualsIgnoreTimestamp) {
    // Stores each device under its serial and sorts it into added, updated or kept-as-is. A new
    // serial is added. For records equal apart from timestamp, the flag decides which one stays.
    // For records that differ in content, a stored record with a greater timestamp stays, and
    // otherwise the incoming one replaces it and counts as updated. Only stored-and-reported
    // devices are passed to the sorted-list helper.
    ValidationUtils.checkNull(historicalDevices);

    final Map<DeviceSerial, HistoricalDeviceInfo2> addedDevicesMap = new LinkedHashMap<>();
    final Map<DeviceSerial, HistoricalDeviceInfo2> updatedDevicesMap = new LinkedHashMap<>();
    lock.writeLock().lock();
    try {
      HistoricalDeviceInfo2 existingDevice = null;
      for (HistoricalDeviceInfo2 newDevice : historicalDevices) {
        final DeviceSerial deviceSerial = newDevice.getDeviceSerial();

        // The incoming device is stored first, and the stored one is put back when it should stay.
        // Putting an existing key into a LinkedHashMap does not change its place in iteration
        // order, so the put-back restores the previous state exactly.
        existingDevice = this.deviceToHistoricalDevicesMap.put(deviceSerial, newDevice);
        if (existingDevice == null) {
          addedDevicesMap.put(deviceSerial, newDevice);
          this.historicalDeviceListHelper.addOrUpdateDevice(newDevice);
        } else {
          // When the flag is false, the incoming record always wins in this branch. When it is
          // true, the incoming record wins only if it is not newer. For example, stored at 50 and
          // incoming at 50 updates, and stored at 50 and incoming at 60 keeps the stored one.
          if (existingDevice.equalsIgnoreTimestamp(newDevice)) {
            // Keep the older existing device when requested, otherwise take the new one.
            if (!keepOldestEqualsIgnoreTimestamp || existingDevice.getTimestamp() >= newDevice.getTimestamp()) {
              updatedDevicesMap.put(deviceSerial, newDevice);
              this.historicalDeviceListHelper.addOrUpdateDevice(newDevice);
            } else {
              this.deviceToHistoricalDevicesMap.put(deviceSerial, existingDevice);
            }
          } else if (existingDevice.getTimestamp() > newDevice.getTimestamp()) {
            // The existing data is more recent than the new data, avoid updating.
            this.deviceToHistoricalDevicesMap.put(deviceSerial, existingDevice);
          } else {
            updatedDevicesMap.put(deviceSerial, newDevice);
            this.historicalDeviceListHelper.addOrUpdateDevice(newDevice);
          }
        }
      }

      // Snapshots are cleared only when at least one device was stored, so calls that change
      // nothing leave readers' cached maps valid.
      if (!addedDevicesMap.isEmpty() || !updatedDevicesMap.isEmpty()) {
        resetVolatileDeviceValues();
      }

    } finally {
      lock.writeLock().unlock();
    }

    return new HistoricalDeviceUpdateResult(addedDevicesMap, updatedDevicesMap);
  }

  /**
   * Returns whether this instance contains neither devices nor interfaces.
   */
  public boolean isEmpty() {
    // Checks both primary maps under the read lock. A device can have interfaces without a device
    // record, and in that case the instance is not empty.
    lock.readLock().lock();
    try {
      return this.deviceToHistoricalDevicesMap.isEmpty() && this.deviceToIfIndexMap.isEmpty();

    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Resets the values of {@link #allDeviceSerials} and {@link #deviceToHistoricalDevicesMapCopy}.
   */
  private void resetVolatileDeviceValues() {
    // Called while holding the write lock. The next getAllHistoricalDevicesInfoMap or
    // getAllHistoricalDeviceSerials call rebuilds the snapshot from the live map.
    this.allDeviceSerials = null;
    this.deviceToHistoricalDevicesMapCopy = null;
  }

  /**
   * Returns whether the specified device is known by this instance.
   *
   * @param deviceSerial
   * @return whether the specified device is known by this instance.
   */
  public boolean hasHistoricalDeviceInfo(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    lock.readLock().lock();
    try {
      return this.deviceToHistoricalDevicesMap.containsKey(deviceSerial);

    } finally {
      lock.readLock().unlock();
    }
  }

  public HistoricalDeviceInfo2 getHistoricalDeviceInfo(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    lock.readLock().lock();
    try {
      return this.deviceToHistoricalDevicesMap.get(deviceSerial);

    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Returns null when the device is unknown. A null serial is rejected inside
   * getHistoricalDeviceInfo.
   */
  public String getHistoricalDeviceSystemName(DeviceSerial deviceSerial) {
    String systemName = null;

    HistoricalDeviceInfo2 deviceInfo = getHistoricalDeviceInfo(deviceSerial);
    if (deviceInfo != null) {
      systemName = deviceInfo.getDeviceSystemName();
    }
    return systemName;
  }

  /**
   * Answered by the sorted-list helper without taking this class's lock. The helper holds only
   * devices stored through the add and update paths and loses them when they are removed.
   */
  public DeviceSerial getLatestDeviceSerial(String systemName) {
    return this.historicalDeviceListHelper.getLatestDeviceSerial(systemName);
  }

  /**
   * The fast path reads the volatile snapshot without locking. On a miss, the snapshot is built
   * under the read lock, so no writer can change the map or reset the field halfway. Several
   * readers may build at the same time, but they copy the same unchanged map, so whichever
   * publishes last stores an equal snapshot.
   */
  public ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> getAllHistoricalDevicesInfoMap() {
    ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> result = this.deviceToHistoricalDevicesMapCopy;
    if (result == null) {
      lock.readLock().lock();
      try {
        final ImmutableMapBuilder<DeviceSerial, HistoricalDeviceInfo2> deviceToHistoricalDevicesMapCopy = new ImmutableMapBuilder<>(true);
        deviceToHistoricalDevicesMapCopy.putAll(this.deviceToHistoricalDevicesMap);
        result = deviceToHistoricalDevicesMapCopy.freeze();
        this.deviceToHistoricalDevicesMapCopy = result;

      } finally {
        lock.readLock().unlock();
      }
    }

    return result;
  }

  /**
   * Rebuilt lazily in the same way as the device snapshot and cleared by the same resets, so the
   * serial set and the device map snapshot are invalidated together.
   */
  public ImmutableSet<DeviceSerial> getAllHistoricalDeviceSerials() {
    ImmutableSet<DeviceSerial> result = this.allDeviceSerials;
    if (result == null) {
      lock.readLock().lock();
      try {
        result = CollectionUtils.toImmutableSet(this.deviceToHistoricalDevicesMap.keySet());
        this.allDeviceSerials = result;
      } finally {
        lock.readLock().unlock();
      }
    }
    return result;
  }

  /**
   * Removes the specified device from the list of known devices.
   *
   * @param deviceSerial
   * @return whether a device instance was removed by this operation.
   */
  public boolean removeHistoricalDevice(DeviceSerial deviceSerial) {
    // Returns true only when a stored device was removed. While ignoreRemovals is set it always
    // returns false, because the collection form returns early.
    ValidationUtils.checkNull(deviceSerial);

    final ImmutableSet<DeviceSerial> removeDevices = removeHistoricalDevices(Collections.singleton(deviceSerial));
    return !removeDevices.isEmpty();
  }

  /**
   * Removes the specified devices from the list of known devices.
   *
   * @param deviceSerials
   * @return the list of devices whose instances was removed by this operation.
   */
  public ImmutableSet<DeviceSerial> removeHistoricalDevices(Collection<DeviceSerial> deviceSerials) {
    // Returns the empty set without locking for null or empty input, and while removals are
    // ignored.
    if (deviceSerials == null || deviceSerials.isEmpty() || this.ignoreRemovals) {
      return CollectionUtils.emptyImmutableSet();
    }

    lock.writeLock().lock();
    try {
      final ImmutableSetBuilder<DeviceSerial> removedDevices = new ImmutableSetBuilder<>(true);
      for (DeviceSerial deviceSerial : deviceSerials) {
        // The sorted-list helper and the device snapshots change only when a stored device was
        // actually removed. The InterfaceInfoMap entries are dropped for every listed serial, even
        // one with no device record. The historical interface index map is handled separately by
        // removeDevicesHistoricalInterfaces.
        final HistoricalDeviceInfo2 existingDevice = this.deviceToHistoricalDevicesMap.remove(deviceSerial);
        final boolean removedHistoricalDevice = existingDevice != null;

        if (removedHistoricalDevice) {
          removedDevices.add(deviceSerial);
          this.historicalDeviceListHelper.removeDevice(deviceSerial);

          this.allDeviceSerials = null;
          this.deviceToHistoricalDevicesMapCopy = null;
        }

        this.deviceToInterfaceInfoMap.remove(deviceSerial);
        this.deviceToSelectedInterfaceInfoMap.remove(deviceSerial);
      }
      return removedDevices.freeze();

    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Resets the cached copies of the interface maps.
   */
  private void resetVolatileInterfacesMaps() {
    // Clears the four interface snapshots together so that name-keyed and index-keyed readers
    // never mix old and new data. The InterfaceInfoMap maps are maintained directly by writers and
    // are not cached here.
    this.deviceToIfIndexMapCopy = null;
    this.deviceToIfNamesInfoMap = null;
    this.deviceToSelectedIfINamesInfoMap = null;
    this.deviceToSelectedIfIndexMap = null;
  }

  /**
   * Result of an interface replacement with four maps: the full new set, added, updated and
   * removed. The builders give every processed device an added entry, and a removed entry when
   * removals are not ignored, even when these are empty. This constructor drops devices whose
   * inner map is empty, so for example a removed map of {A: {}} makes hasRemovedInterfaces return
   * false.
   */
  @Immutable
  public static class HistoricalInterfacesUpdateResult {

    private final ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> setDeviceInterfacesMap;
    private final ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> addedDeviceInterfacesMap;
    private final ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> updatedDeviceInterfacesMap;
    private final ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> removedDeviceInterfacesMap;

    public HistoricalInterfacesUpdateResult(final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> setDeviceInterfacesMap,
                                            final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> addedDeviceInterfacesMap,
                                            final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> updatedDeviceInterfacesMap,
                                            final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> removedDeviceInterfacesMap) {
      // Each of the four inputs is copied the same way: null or empty gives the empty map, and
      // otherwise each non-empty per-device map is frozen into an immutable copy.
      if (setDeviceInterfacesMap == null || setDeviceInterfacesMap.isEmpty()) {
        this.setDeviceInterfacesMap = CollectionUtils.emptyImmutableMap();
      } else {
        final ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> setInterfacesMapCopy = new ImmutableMapBuilder<>(true);

        for (Map.Entry<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> entry : setDeviceInterfacesMap.entrySet()) {
          final DeviceSerial deviceSerial = entry.getKey();
          final Map<Long, HistoricalInterfaceInfo> ifIdToHistoricalInterfaceMap = entry.getValue();
          if (!ifIdToHistoricalInterfaceMap.isEmpty()) {
            final ImmutableMapBuilder<Long, HistoricalInterfaceInfo> ifIdToHistoricalInterfaceMapCopy = new ImmutableMapBuilder<>(true);
            ifIdToHistoricalInterfaceMapCopy.putAll(ifIdToHistoricalInterfaceMap);
            setInterfacesMapCopy.put(deviceSerial, ifIdToHistoricalInterfaceMapCopy.freeze());
          }
        }

        this.setDeviceInterfacesMap = setInterfacesMapCopy.freeze();
      }

      if (addedDeviceInterfacesMap == null || addedDeviceInterfacesMap.isEmpty()) {
        this.addedDeviceInterfacesMap = CollectionUtils.emptyImmutableMap();
      } else {
        final ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> addedInterfacesMapCopy = new ImmutableMapBuilder<>(true);

        for (Map.Entry<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> entry : addedDeviceInterfacesMap.entrySet()) {
          final DeviceSerial deviceSerial = entry.getKey();
          final Map<Long, HistoricalInterfaceInfo> ifIdToHistoricalInterfaceMap = entry.getValue();
          if (!ifIdToHistoricalInterfaceMap.isEmpty()) {
            final ImmutableMapBuilder<Long, HistoricalInterfaceInfo> ifIdToHistoricalInterfaceMapCopy = new ImmutableMapBuilder<>(true);
            ifIdToHistoricalInterfaceMapCopy.putAll(ifIdToHistoricalInterfaceMap);
            addedInterfacesMapCopy.put(deviceSerial, ifIdToHistoricalInterfaceMapCopy.freeze());
          }
        }

        this.addedDeviceInterfacesMap = addedInterfacesMapCopy.freeze();
      }

      if (updatedDeviceInterfacesMap == null || updatedDeviceInterfacesMap.isEmpty()) {
        this.updatedDeviceInterfacesMap = CollectionUtils.emptyImmutableMap();
      } else {
        final ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> updatedInterfacesMapCopy = new ImmutableMapBuilder<>(true);

        for (Map.Entry<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> entry : updatedDeviceInterfacesMap.entrySet()) {
          final DeviceSerial deviceSerial = entry.getKey();
          final Map<Long, HistoricalInterfaceInfo> ifIdToHistoricalInterfaceMap = entry.getValue();
          if (!ifIdToHistoricalInterfaceMap.isEmpty()) {
            final ImmutableMapBuilder<Long, HistoricalInterfaceInfo> ifIdToHistoricalInterfaceMapCopy = new ImmutableMapBuilder<>(true);
            ifIdToHistoricalInterfaceMapCopy.putAll(ifIdToHistoricalInterfaceMap);
            updatedInterfacesMapCopy.put(deviceSerial, ifIdToHistoricalInterfaceMapCopy.freeze());
          }
        }

        this.updatedDeviceInterfacesMap = updatedInterfacesMapCopy.freeze();
      }

      if (removedDeviceInterfacesMap == null || removedDeviceInterfacesMap.isEmpty()) {
        this.removedDeviceInterfacesMap = CollectionUtils.emptyImmutableMap();
      } else {
        final ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> removedInterfacesMapCopy = new ImmutableMapBuilder<>(true);

        for (Map.Entry<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> entry : removedDeviceInterfacesMap.entrySet()) {
          final DeviceSerial deviceSerial = entry.getKey();
          final Map<Long, HistoricalInterfaceInfo> ifIdToHistoricalInterfaceMap = entry.getValue();
          if (!ifIdToHistoricalInterfaceMap.isEmpty()) {
            final ImmutableMapBuilder<Long, HistoricalInterfaceInfo> ifIdToHistoricalInterfaceMapCopy = new ImmutableMapBuilder<>(true);
            ifIdToHistoricalInterfaceMapCopy.putAll(ifIdToHistoricalInterfaceMap);
            removedInterfacesMapCopy.put(deviceSerial, ifIdToHistoricalInterfaceMapCopy.freeze());
          }
        }

        this.removedDeviceInterfacesMap = removedInterfacesMapCopy.freeze();
      }
    }

    public boolean hasSetInterfaces() {
      return !setDeviceInterfacesMap.isEmpty();
    }

    public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getSetInterfacesMap() {
      return setDeviceInterfacesMap;
    }

    public boolean hasAddedInterfaces() {
      return !addedDeviceInterfacesMap.isEmpty();
    }

    public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getAddedInterfacesMap() {
      return addedDeviceInterfacesMap;
    }

    public boolean hasUpdatedInterfaces() {
      return !updatedDeviceInterfacesMap.isEmpty();
    }

    public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getUpdatedInterfacesMap() {
      return updatedDeviceInterfacesMap;
    }

    public boolean hasRemovedInterfaces() {
      return !removedDeviceInterfacesMap.isEmpty();
    }

    public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getRemovedInterfacesMap() {
      return removedDeviceInterfacesMap;
    }

    /**
     * Equality and hashCode cover all four filtered maps, so two results with the same non-empty
     * changes are equal even if their inputs differed in empty per-device entries.
     */
    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      } else if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      final HistoricalInterfacesUpdateResult other = (HistoricalInterfacesUpdateResult) obj;
      return this.getSetInterfacesMap().equals(other.getSetInterfacesMap()) && this.getAddedInterfacesMap().equals(other.getAddedInterfacesMap()) && this.getUpdatedInterfacesMap().equals(
          other.getUpdatedInterfacesMap()) && this.getRemovedInterfacesMap().equals(other.getRemovedInterfacesMap());
    }

    @Override
    public int hashCode() {
      int hash = 7;
      hash = 71 * hash + Objects.hashCode(this.setDeviceInterfacesMap);
      hash = 71 * hash + Objects.hashCode(this.addedDeviceInterfacesMap);
      hash = 71 * hash + Objects.hashCode(this.updatedDeviceInterfacesMap);
      hash = 71 * hash + Objects.hashCode(this.removedDeviceInterfacesMap);
      return hash;
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + "[setInterfacesMap=" + getSetInterfacesMap() +
             ", addedInterfacesMap=" + getAddedInterfacesMap() +
             ", updatedInterfacesMap=" + getUpdatedInterfacesMap() +
             ", removedInterfacesMap=" + getRemovedInterfacesMap() + "]";
    }

  }

  /**
   * Sets the specified historical interfaces for the specified device.
   *
   * @param deviceSerial
   * @param historicalInterfaces
   * @return result of the update.
   */
  public HistoricalInterfacesUpdateResult setHistoricalDeviceInterfaces(DeviceSerial deviceSerial,
                                                                        Collection<HistoricalInterfaceInfo> historicalInterfaces) {
    // Copies the interfaces into a list and runs the map form for this single device. The device's
    // stored interfaces are replaced, not merged.
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(historicalInterfaces);

    final List<HistoricalInterfaceInfo> historicalInterfacesList = new ArrayList<>(historicalInterfaces);
    return setHistoricalDeviceInterfacesMap(Collections.singletonMap(deviceSerial, historicalInterfacesList));
  }

  /**
   * Maps each interface name to its index, skipping null entries, and the last entry wins when a
   * name repeats. Null or empty input gives the shared read-only empty map. The result is used
   * only to spot interfaces whose name now appears under another index when removals are ignored.
   */
  private static Map<String, Long> createIfNameToIndexMap(final List<HistoricalInterfaceInfo> historicalInterfaces) {
    Map<String, Long> ifNameToIfIndexMap;
    if (historicalInterfaces == null || historicalInterfaces.isEmpty()) {
      ifNameToIfIndexMap = Collections.EMPTY_MAP;
    } else {
      ifNameToIfIndexMap = new HashMap<>(historicalInterfaces.size());
      for (HistoricalInterfaceInfo historicalInterface : historicalInterfaces) {
        if (historicalInterface == null) {
          // Skip invalid interface definition.
          continue;
        }
        final String interfaceName = historicalInterface.getInterfaceName();
        final long ifIndex = historicalInterface.getInterfaceIndex();
        ifNameToIfIndexMap.put(interfaceName, ifIndex);
      }
    }
    return ifNameToIfIndexMap;
  }

  /**
   * Sets the specified historical interfaces for the specified devices.
   *
   * @param historicalInterfacesMap
   * @return result of the update.
   */
  public HistoricalInterfacesUpdateResult setHistoricalDeviceInterfacesMap(Map<DeviceSerial, List<HistoricalInterfaceInfo>> historicalInterfacesMap) {
    // Replaces the interfaces of each listed device and sorts indexes into added, removed and
    // same. Same indexes are resolved by timestamp and content. Devices not listed are left
    // untouched. Every stored change also rebuilds that device's InterfaceInfoMap entries, and the
    // snapshots are cleared before the lock is released.
    ValidationUtils.checkNull(historicalInterfacesMap);

    final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> setDeviceInterfacesMap = new HashMap<>(historicalInterfacesMap.size());
    final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> addedDeviceInterfacesMap = new HashMap<>();
    final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> updatedDeviceInterfacesMap = new HashMap<>();
    final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> removedDeviceInterfacesMap = new HashMap<>();
    lock.writeLock().lock();
    try {
      for (Map.Entry<DeviceSerial, List<HistoricalInterfaceInfo>> entry : historicalInterfacesMap.entrySet()) {
        final DeviceSerial deviceSerial = entry.getKey();
        final List<HistoricalInterfaceInfo> historicalInterfaces = entry.getValue();

        // The builder serves as a mutable map while indexes are put back or replaced below. Its
        // frozen contents become the device's stored interfaces.
        final ImmutableMapBuilder<Long, HistoricalInterfaceInfo> newHistoricalInterfacesMapBuilder = new ImmutableMapBuilder<>(true);

        final Map<String, Long> ifNameToIfIndexMap = createIfNameToIndexMap(historicalInterfaces);

        for (HistoricalInterfaceInfo historicalInterface : historicalInterfaces) {
          if (historicalInterface == null) {
            // Skip invalid interface definition.
            continue;
          }
          final long ifIndex = historicalInterface.getInterfaceIndex();
          final HistoricalInterfaceInfo info = newHistoricalInterfacesMapBuilder.put(ifIndex, historicalInterface);
        }

        final ImmutableMap<Long, HistoricalInterfaceInfo> existingInterfaceMap = this.deviceToIfIndexMap.get(deviceSerial);
        // A device with no stored interfaces gets its whole new set reported as added, with
        // nothing updated or removed.
        if (existingInterfaceMap == null) {
          // Simple case where no interfaces were present for this device.
          Map<Long, HistoricalInterfaceInfo> addedInterfacesMap = addedDeviceInterfacesMap.get(deviceSerial);
          if (addedInterfacesMap == null) {
            addedInterfacesMap = new HashMap<>();
            addedDeviceInterfacesMap.put(deviceSerial, addedInterfacesMap);
          }
          addedInterfacesMap.putAll(newHistoricalInterfacesMapBuilder);

        } else {
          // Complex case where the device already has known interfaces.

          final Set<Long> addedInterfaces = CollectionUtils.setDifference(newHistoricalInterfacesMapBuilder.keySet(), existingInterfaceMap.keySet());

          // An added entry is created for this device even when no index is new, and it is
          // filtered out later by the result constructor.
          Map<Long, HistoricalInterfaceInfo> addedInterfacesMap = addedDeviceInterfacesMap.get(deviceSerial);
          if (addedInterfacesMap == null) {
            addedInterfacesMap = new HashMap<>();
            addedDeviceInterfacesMap.put(deviceSerial, addedInterfacesMap);
          }

          for (Long addedInterface : addedInterfaces) {
            HistoricalInterfaceInfo addedHistoricalInterface = newHistoricalInterfacesMapBuilder.get(addedInterface);
            addedInterfacesMap.put(addedInterface, addedHistoricalInterface);
          }

          final Set<Long> removedInterfaces = CollectionUtils.setDifference(existingInterfaceMap.keySet(), newHistoricalInterfacesMapBuilder.keySet());
          // While removals are ignored, a stored index missing from the new list is normally kept
          // by copying it back into the builder. The exception is an interface whose name now
          // appears under a different index: it is reported removed and dropped. For example,
          // stored {3: eth0, 4: eth1} with new {7: eth0} reports 3 as removed, keeps 4 and adds 7.
          if (ignoreRemovals) {
            for (Long removedInterface : removedInterfaces) {
              HistoricalInterfaceInfo removedHistoricalInterface = existingInterfaceMap.get(removedInterface);
              final String removedInterfaceName = removedHistoricalInterface.getInterfaceName();
              final long removedInterfaceIndex = removedHistoricalInterface.getInterfaceIndex();

              final Long newIfIndex = ifNameToIfIndexMap.get(removedInterfaceName);
              // Unboxes the looked-up index for the comparison. A name that is absent from the new
              // list gives null and takes the keep branch.
              if (newIfIndex != null && removedInterfaceIndex != newIfIndex) {
                Map<Long, HistoricalInterfaceInfo> removedInterfacesMap = removedDeviceInterfacesMap.get(deviceSerial);
                if (removedInterfacesMap == null) {
                  removedInterfacesMap = new HashMap<>();
                  removedDeviceInterfacesMap.put(deviceSerial, removedInterfacesMap);
                }
                removedInterfacesMap.put(removedInterfaceIndex, removedHistoricalInterface);
              } else {
                // Ignore remove
                newHistoricalInterfacesMapBuilder.put(removedInterface, removedHistoricalInterface);
              }
            }
          } else {
            // Without ignoreRemovals, each stored index missing from the new list is reported
            // removed and, because it is not in the builder, is not stored again.
            Map<Long, HistoricalInterfaceInfo> removedInterfacesMap = removedDeviceInterfacesMap.get(deviceSerial);
            if (removedInterfacesMap == null) {
              removedInterfacesMap = new HashMap<>();
              removedDeviceInterfacesMap.put(deviceSerial, removedInterfacesMap);
            }

            for (Long removedInterface : removedInterfaces) {
              HistoricalInterfaceInfo removedHistoricalInterface = existingInterfaceMap.get(removedInterface);
              removedInterfacesMap.put(removedInterface, removedHistoricalInterface);
            }
          }

          // The intersection is taken after the put-backs above, so kept indexes appear here too.
          // They are compared against themselves and cause no change.
          final Set<Long> sameInterfaces = CollectionUtils.setIntersection(existingInterfaceMap.keySet(), newHistoricalInterfacesMapBuilder.keySet());
          if (!sameInterfaces.isEmpty()) {
            for (Long sameInterface : sameInterfaces) {
              HistoricalInterfaceInfo existingIfInfo = existingInterfaceMap.get(sameInterface);
              HistoricalInterfaceInfo newIfInfo = newHistoricalInterfacesMapBuilder.get(sameInterface);

              // For equal content the older record is kept. For example, stored at 100 and new at
              // 150 keeps the stored record, while new at 80 is stored but not reported as
              // updated.
              if (existingIfInfo.equalsIgnoreTimestamp(newIfInfo)) {
                if (existingIfInfo.getTimestamp() < newIfInfo.getTimestamp()) {
                  newHistoricalInterfacesMapBuilder.put(sameInterface, existingIfInfo);
                }
              } else {
                // When content differs, a newer stored record stays and nothing is reported.
                // Otherwise the new record is stored, possibly with its selected flag forced on.
                if (existingIfInfo.getTimestamp() > newIfInfo.getTimestamp()) {
                  newHistoricalInterfacesMapBuilder.put(sameInterface, existingIfInfo);
                } else {
                  if (retainSelectedInterfaces) {
                    if (existingIfInfo.isSelectedInterface() && !newIfInfo.isSelectedInterface()) {
                      newIfInfo = new HistoricalInterfaceInfo(newIfInfo.getTimestamp(),
                                                              newIfInfo.getInterfaceId(),
                                                              true,
                                                              newIfInfo.getInterfaceIndex(),
                                                              newIfInfo.getBandwidth(),
                                                              newIfInfo.getType(),
                                                              newIfInfo.getLanPortType());
                      newHistoricalInterfacesMapBuilder.put(sameInterface, newIfInfo);
                    }
                  }

                  // The comparison uses the possibly adjusted record. If the only difference was
                  // the dropped selected flag, nothing is reported, but the stored record still
                  // carries the new timestamp.
                  if (!existingIfInfo.equalsIgnoreTimestamp(newIfInfo)) {
                    Map<Long, HistoricalInterfaceInfo> updatedInterfacesMap = updatedDeviceInterfacesMap.get(deviceSerial);
                    if (updatedInterfacesMap == null) {
                      updatedInterfacesMap = new HashMap<>();
                      updatedDeviceInterfacesMap.put(deviceSerial, updatedInterfacesMap);
                    }
                    updatedInterfacesMap.put(sameInterface, newIfInfo);
                  }
                }
              }
            }
          }
        }

        final ImmutableMap<Long, HistoricalInterfaceInfo> newHistoricalInterfacesMap = newHistoricalInterfacesMapBuilder.freeze();
        setDeviceInterfacesMap.put(deviceSerial, newHistoricalInterfacesMap);

        // With removals honoured, an empty new set drops the device from all three interface maps.
        // While removals are ignored, an empty map can be stored, so hasHistoricalInterfaces stays
        // true.
        if (!ignoreRemovals && newHistoricalInterfacesMapBuilder.isEmpty()) {
          this.deviceToIfIndexMap.remove(deviceSerial);
          this.deviceToInterfaceInfoMap.remove(deviceSerial);
          this.deviceToSelectedInterfaceInfoMap.remove(deviceSerial);
        } else {
          this.deviceToIfIndexMap.put(deviceSerial, newHistoricalInterfacesMap);
          this.deviceToInterfaceInfoMap.put(deviceSerial, convertHistoricalIfIndexMapToInterfaceInfoMap(newHistoricalInterfacesMap, false));
          this.deviceToSelectedInterfaceInfoMap.put(deviceSerial, convertHistoricalIfIndexMapToInterfaceInfoMap(newHistoricalInterfacesMap, true));
        }
      }

      // Every processed device gets an added entry, even an empty one, so this condition holds
      // whenever the input listed at least one device. Only an empty input skips the reset.
      if (!addedDeviceInterfacesMap.isEmpty() || !updatedDeviceInterfacesMap.isEmpty() || !removedDeviceInterfacesMap.isEmpty()) {
        resetVolatileInterfacesMaps();
      }

    } finally {
      lock.writeLock().unlock();
    }

    return new HistoricalInterfacesUpdateResult(setDeviceInterfacesMap, addedDeviceInterfacesMap, updatedDeviceInterfacesMap, removedDeviceInterfacesMap);
  }

  /**
   * Returns whether the specified device has historical interface infos.
   *
   * @param deviceSerial
   * @return whether the specified device has historical interface infos.
   */
  public boolean hasHistoricalInterfaces(DeviceSerial deviceSerial) {
    // Reports whether an index map is stored for the device, even an empty one.
    ValidationUtils.checkNull(deviceSerial);

    lock.readLock().lock();
    try {
      return this.deviceToIfIndexMap.containsKey(deviceSerial);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Returns whether the specified device has historical interface info for the specified interface index.
   *
   * @param deviceSerial
   * @param interfaceIndex
   * @return whether the specified device has historical interface info for the specified interface index.
   */
  public boolean hasHistoricalInterfaceInfo(DeviceSerial deviceSerial, long interfaceIndex) {
    ValidationUtils.checkNull(deviceSerial);

    lock.readLock().lock();
    try {
      Map<Long, HistoricalInterfaceInfo> historicalIfInfoMap = this.deviceToIfIndexMap.get(deviceSerial);
      return historicalIfInfoMap != null && historicalIfInfoMap.containsKey(interfaceIndex);

    } finally {
      lock.readLock().unlock();
    }
  }

  public HistoricalInterfaceInfo getHistoricalInterfaceInfo(DeviceSerial deviceSerial, long interfaceIndex) {
    ValidationUtils.checkNull(deviceSerial);

    HistoricalInterfaceInfo interfaceInfo = null;
    lock.readLock().lock();
    try {
      Map<Long, HistoricalInterfaceInfo> historicalIfInfoMap = this.deviceToIfIndexMap.get(deviceSerial);
      if (historicalIfInfoMap != null) {
        interfaceInfo = historicalIfInfoMap.get(interfaceIndex);
      }
      return interfaceInfo;

    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Rebuilds the name sets of all devices from the name-keyed snapshot on every call and then
   * picks one device. An unknown device gives the empty set.
   */
  public ImmutableSet<String> getHistoricalInterfaceNames(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    final ImmutableMap<DeviceSerial, ImmutableSet<String>> allDeviceInterfaceNamesMap = getAllDeviceInterfaceNamesMap();

    final ImmutableSet<String> interfaceNames = allDeviceInterfaceNamesMap.get(deviceSerial);
    if (interfaceNames != null) {
      return interfaceNames;
    }

    return CollectionUtils.emptyImmutableSet();
  }

  /**
   * Same as the method above but based on the selected-only snapshot. A device that has interfaces
   * but no selected one gets the empty set.
   */
  public ImmutableSet<String> getHistoricalSelectedInterfaceNames(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    Map<DeviceSerial, ImmutableSet<String>> allDeviceSelectedInterfaceNamesMap = getAllDeviceSelectedInterfaceNamesMap();

    final ImmutableSet<String> selectedInterfaceNames = allDeviceSelectedInterfaceNamesMap.get(deviceSerial);
    if (selectedInterfaceNames != null) {
      return selectedInterfaceNames;
    }

    return CollectionUtils.emptyImmutableSet();
  }

  /**
   * Turns each device's name-keyed map into its key set. Devices whose inner map is empty, which
   * is common in the selected-only snapshot, get an empty set rather than no entry.
   */
  private static ImmutableMap<DeviceSerial, ImmutableSet<String>> createInterfaceNamesDeviceMap(Map<DeviceSerial, ImmutableMap<String, HistoricalInterfaceInfo>> deviceIfIndexMap) {
    final ImmutableMap<DeviceSerial, ImmutableSet<String>> deviceToInterfaceNamesMap;
    if (deviceIfIndexMap == null || deviceIfIndexMap.isEmpty()) {
      deviceToInterfaceNamesMap = CollectionUtils.emptyImmutableMap();
    } else {
      final ImmutableMapBuilder<DeviceSerial, ImmutableSet<String>> deviceToInterfacesNamesMapCopy = new ImmutableMapBuilder<>(true);
      deviceIfIndexMap.forEach((deviceSerial, ifIndexIfInfoMap) -> {
        deviceToInterfacesNamesMapCopy.put(deviceSerial, ifIndexIfInfoMap.keySet());
      });

      deviceToInterfaceNamesMap = deviceToInterfacesNamesMapCopy.freeze();
    }
    return deviceToInterfaceNamesMap;
  }

  public ImmutableMap<DeviceSerial, ImmutableSet<String>> getAllDeviceInterfaceNamesMap() {
    return createInterfaceNamesDeviceMap(getAllDeviceInterfaceInfoMap());
  }

  public ImmutableMap<DeviceSerial, ImmutableSet<String>> getAllDeviceSelectedInterfaceNamesMap() {
    return createInterfaceNamesDeviceMap(getAllSelectedDeviceInterfaceInfoMap());
  }

  /**
   * Re-keys each device's interfaces by name, optionally keeping only selected ones. When two
   * indexes share a name, the record with the greater timestamp is kept, and on equal timestamps
   * the one met later wins. For example, index 3 eth0 at 100 and then index 7 eth0 at 90 keeps
   * index 3.
   */
  private static ImmutableMap<DeviceSerial, ImmutableMap<String, HistoricalInterfaceInfo>> createIfNamesInfoMap(Map<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> deviceIfIndexMap,
                                                                                                                boolean includeSelectedOnly) {
    final ImmutableMap<DeviceSerial, ImmutableMap<String, HistoricalInterfaceInfo>> ifIdsInfoMap;
    if (deviceIfIndexMap == null || deviceIfIndexMap.isEmpty()) {
      ifIdsInfoMap = CollectionUtils.emptyImmutableMap();
    } else {
      final ImmutableMapBuilder<DeviceSerial, ImmutableMap<String, HistoricalInterfaceInfo>> ifIdsInfoMapCopy = new ImmutableMapBuilder<>(true);
      for (Map.Entry<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> deviceEntry : deviceIfIndexMap.entrySet()) {
        final DeviceSerial deviceSerial = deviceEntry.getKey();
        final Map<Long, HistoricalInterfaceInfo> ifIndexMap = deviceEntry.getValue();

        final ImmutableMapBuilder<String, HistoricalInterfaceInfo> ifIdInfoMap = new ImmutableMapBuilder<>(true);
        for (HistoricalInterfaceInfo ifInfo : ifIndexMap.values()) {
          if (!includeSelectedOnly || ifInfo.isSelectedInterface()) {

            String interfaceName = ifInfo.getInterfaceName();
            HistoricalInterfaceInfo previous = ifIdInfoMap.put(interfaceName, ifInfo);
            if (previous != null) {
              // The previous interface is more recent. Put it back.
              if (previous.getTimestamp() > ifInfo.getTimestamp()) {
                ifIdInfoMap.put(interfaceName, previous);
              }
            }
          }
        }
        ifIdsInfoMapCopy.put(deviceSerial, ifIdInfoMap.freeze());
      }
      ifIdsInfoMap = ifIdsInfoMapCopy.freeze();
    }
    return ifIdsInfoMap;
  }

  /**
   * Double-checked build: the volatile field is read first without locking. On a miss, the read
   * lock keeps writers out while the monitor lets only one reader build, and the field is checked
   * again inside in case another reader has just published it.
   */
  public ImmutableMap<DeviceSerial, ImmutableMap<String, HistoricalInterfaceInfo>> getAllDeviceInterfaceInfoMap() {
    ImmutableMap<DeviceSerial, ImmutableMap<String, HistoricalInterfaceInfo>> deviceToHistoricalInterfacesMapLocal = this.deviceToIfNamesInfoMap;
    if (deviceToHistoricalInterfacesMapLocal == null) {
      lock.readLock().lock();
      try {
        synchronized (this.deviceToIfNamesInfoMapLock) {
          deviceToHistoricalInterfacesMapLocal = this.deviceToIfNamesInfoMap;
          if (deviceToHistoricalInterfacesMapLocal == null) {
            deviceToHistoricalInterfacesMapLocal = createIfNamesInfoMap(this.deviceToIfIndexMap, false);
            this.deviceToIfNamesInfoMap = deviceToHistoricalInterfacesMapLocal;

            deviceToHistoricalInterfacesMapLocal = this.deviceToIfNamesInfoMap;
          }
        }
      } finally {
        lock.readLock().unlock();
      }
    }

    return deviceToHistoricalInterfacesMapLocal;
  }

  /**
   * Same double-checked build as the method above, with its own monitor so that building the full
   * and the selected name maps do not block each other.
   */
  public ImmutableMap<DeviceSerial, ImmutableMap<String, HistoricalInterfaceInfo>> getAllSelectedDeviceInterfaceInfoMap() {
    ImmutableMap<DeviceSerial, ImmutableMap<String, HistoricalInterfaceInfo>> deviceToSelectedIfIdMapLocal = this.deviceToSelectedIfINamesInfoMap;
    if (deviceToSelectedIfIdMapLocal == null) {
      lock.readLock().lock();
      try {
        synchronized (this.deviceToSelectedIfNamesInfoMapLock) {
          deviceToSelectedIfIdMapLocal = this.deviceToSelectedIfINamesInfoMap;
          if (deviceToSelectedIfIdMapLocal == null) {
            deviceToSelectedIfIdMapLocal = createIfNamesInfoMap(this.deviceToIfIndexMap, true);
            this.deviceToSelectedIfINamesInfoMap = deviceToSelectedIfIdMapLocal;
          }
        }
      } finally {
        lock.readLock().unlock();
      }
    }

    return deviceToSelectedIfIdMapLocal;
  }

  /**
   * Without filtering, each device's stored immutable map is reused as is. With filtering, each
   * device gets a new map of its selected interfaces in stored order, which may be empty.
   */
  private static ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> createIfIndexDevicesMap(Map<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> deviceIfIndexMap,
                                                                                                                 boolean includeSelectedOnly) {
    final ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> deviceToIfIndexInfoMap;
    if (deviceIfIndexMap == null || deviceIfIndexMap.isEmpty()) {
      deviceToIfIndexInfoMap = CollectionUtils.emptyImmutableMap();
    } else {
      final ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> deviceToIfIndexMapBuilder = new ImmutableMapBuilder<>(true);
      for (Map.Entry<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> deviceEntry : deviceIfIndexMap.entrySet()) {
        final DeviceSerial deviceSerial = deviceEntry.getKey();
        final ImmutableMap<Long, HistoricalInterfaceInfo> ifIndexMap = deviceEntry.getValue();

        if (includeSelectedOnly) {
          final Map<Long, HistoricalInterfaceInfo> ifIndexMapCopy = new LinkedHashMap<>(ifIndexMap.size());
          for (Map.Entry<Long, HistoricalInterfaceInfo> entry : ifIndexMap.entrySet()) {
            final long interfaceIndex = entry.getKey();
            final HistoricalInterfaceInfo ifInfo = entry.getValue();
            if (ifInfo.isSelectedInterface()) {
              ifIndexMapCopy.put(interfaceIndex, ifInfo);
            }
          }

          deviceToIfIndexMapBuilder.put(deviceSerial, CollectionUtils.toImmutableMap(ifIndexMapCopy));
        } else {
          deviceToIfIndexMapBuilder.put(deviceSerial, ifIndexMap);
        }
      }

      deviceToIfIndexInfoMap = deviceToIfIndexMapBuilder.freeze();
    }
    return deviceToIfIndexInfoMap;
  }

  /**
   * Returns the stored immutable map directly, or the empty map for an unknown device.
   */
  public ImmutableMap<Long, HistoricalInterfaceInfo> getDeviceInterfaceIndexMap(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    lock.readLock().lock();
    try {
      ImmutableMap<Long, HistoricalInterfaceInfo> deviceInterfaceMap = this.deviceToIfIndexMap.get(deviceSerial);
      if (deviceInterfaceMap != null) {
        return deviceInterfaceMap;
      }
      return CollectionUtils.emptyImmutableMap();

    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Same double-checked build as the name-keyed getters. Because no filtering is asked for, the
   * snapshot shares the stored per-device maps.
   */
  public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getAllDeviceInterfaceIndexMap() {
    ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> devicesInterfaceIndexMap = this.deviceToIfIndexMapCopy;
    if (devicesInterfaceIndexMap == null) {
      lock.readLock().lock();
      try {
        synchronized (this.deviceToIfIndexMapCopyLock) {
          devicesInterfaceIndexMap = deviceToIfIndexMapCopy;
          if (devicesInterfaceIndexMap == null) {
            devicesInterfaceIndexMap = createIfIndexDevicesMap(this.deviceToIfIndexMap, false);
            deviceToIfIndexMapCopy = devicesInterfaceIndexMap;
          }


        }
      } finally {
        lock.readLock().unlock();
      }
    }

    return devicesInterfaceIndexMap;
  }

  /**
   * Same double-checked build with its own monitor, producing the selected-only index snapshot.
   */
  public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> getAllSelectedDeviceInterfaceIndexMap() {
    ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> deviceToSelectedIfIndexMapLocal = this.deviceToSelectedIfIndexMap;
    if (deviceToSelectedIfIndexMapLocal == null) {
      lock.readLock().lock();
      try {
        synchronized (this.deviceToSelectedIfIndexMapLock) {
          deviceToSelectedIfIndexMapLocal = this.deviceToSelectedIfIndexMap;
          if (deviceToSelectedIfIndexMapLocal == null) {
            deviceToSelectedIfIndexMapLocal = createIfIndexDevicesMap(this.deviceToIfIndexMap, true);
            this.deviceToSelectedIfIndexMap = deviceToSelectedIfIndexMapLocal;
          }
        }
      } finally {
        lock.readLock().unlock();
      }
    }

    return deviceToSelectedIfIndexMapLocal;
  }

  /**
   * Builds the InterfaceInfoMap for one device from its history, optionally limited to selected
   * interfaces. IP address and subnet mask are always null because the history records neither.
   * Indexes are narrowed with intValue, matching the int cast in getInterfaceName. Null or empty
   * input gives the shared empty instance.
   */
  private static InterfaceInfoMap convertHistoricalIfIndexMapToInterfaceInfoMap(Map<Long, HistoricalInterfaceInfo> historicalIfInfoMap,
                                                                                boolean includeSelectedOnly) {
    if (historicalIfInfoMap == null || historicalIfInfoMap.isEmpty()) {
      return InterfaceInfoMap.getEmptyInstance();
    }

    final Map<Integer, InterfaceInfo> interfaceInfoMap = new HashMap<>();
    for (Map.Entry<Long, HistoricalInterfaceInfo> entry : historicalIfInfoMap.entrySet()) {
      final Long ifIndex = entry.getKey();
      HistoricalInterfaceInfo historicalIfInfo = entry.getValue();

      if (includeSelectedOnly && !historicalIfInfo.isSelectedInterface()) {
        continue;
      }

      String interfaceName = historicalIfInfo.getInterfaceName();
      String interfaceAbbreviation = historicalIfInfo.getInterfaceId().getAbbreviatedInterfaceName();
      IpAddress ipAddress = null;
      IpAddress subnetMask = null;
      InterfaceInfo ifInfo = new InterfaceInfo(interfaceName, interfaceAbbreviation, ipAddress, subnetMask);
      interfaceInfoMap.put(ifIndex.intValue(), ifInfo);
    }

    return new InterfaceInfoMap(interfaceInfoMap);
  }

  /**
   * Reads the concurrent map without this class's lock. An unknown device gives the empty
   * instance, and a null serial makes ConcurrentHashMap.get throw NullPointerException.
   */
  public InterfaceInfoMap getInterfaceInfoMap(DeviceSerial deviceSerial) {
    InterfaceInfoMap ifInfoMap = this.deviceToInterfaceInfoMap.get(deviceSerial);
    if (ifInfoMap != null) {
      return ifInfoMap;
    }
    return InterfaceInfoMap.getEmptyInstance();
  }

  public String getInterfaceName(DeviceSerial deviceSerial, long interfaceIndex) {
    ValidationUtils.checkNull(deviceSerial);

    InterfaceInfoMap ifInfoMap = getInterfaceInfoMap(deviceSerial);
    if (ifInfoMap != null) {
      // The long index is narrowed to int in the same way the map keys were narrowed when built.
      InterfaceInfo ifInfo = ifInfoMap.get((int) interfaceIndex);
      if (ifInfo != null) {
        return ifInfo.getInterfaceName();
      }
    }

    return null;
  }

  /**
   * Looks the name up in the device's InterfaceInfoMap and widens the int index back to a Long. It
   * returns null when the device or the name is unknown.
   */
  public Long getInterfaceIndex(DeviceSerial deviceSerial, String interfaceName) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(interfaceName);

    InterfaceInfoMap ifInfoMap = getInterfaceInfoMap(deviceSerial);
    if (ifInfoMap != null) {
      Integer ifIndex = ifInfoMap.getIndexFromInterfaceName(interfaceName);
      if (ifIndex != null) {
        return ifIndex.longValue();
      }
    }

    return null;
  }

  /**
   * Splits the interface id into its device serial and interface name and uses the name lookup
   * above.
   */
  public Long getInterfaceIndex(InterfaceId interfaceId) {
    ValidationUtils.checkNull(interfaceId);

    final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
    final String interfaceName = interfaceId.getInterfaceName();
    return getInterfaceIndex(deviceSerial, interfaceName);
  }

  /**
   * Copies the concurrent map at call time without the lock. Each call builds a new immutable map.
   */
  public ImmutableMap<DeviceSerial, InterfaceInfoMap> getAllDevicesInterfaceInfoMaps() {
    return CollectionUtils.toImmutableMap(this.deviceToInterfaceInfoMap);
  }

  public InterfaceInfoMap getSelectedInterfaceInfoMap(DeviceSerial deviceSerial) {
    InterfaceInfoMap selectedIfInfoMap = this.deviceToSelectedInterfaceInfoMap.get(deviceSerial);
    if (selectedIfInfoMap != null) {
      return selectedIfInfoMap;
    }
    return InterfaceInfoMap.getEmptyInstance();
  }

  public ImmutableMap<DeviceSerial, InterfaceInfoMap> getAllSelectedDevicesInterfaceInfoMaps() {
    return CollectionUtils.toImmutableMap(this.deviceToSelectedInterfaceInfoMap);
  }

  /**
   * Returns the removed index map for this device, or the empty map when nothing was stored or
   * removals are ignored.
   */
  public ImmutableMap<Long, HistoricalInterfaceInfo> removeHistoricalInterfaces(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    final Map<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> removedDevicesHistoricalInterfacesMap = removeDevicesHistoricalInterfaces(Collections.singleton(deviceSerial));
    if (!removedDevicesHistoricalInterfacesMap.isEmpty()) {
      final ImmutableMap<Long, HistoricalInterfaceInfo> removedDeviceInterfacesMap = removedDevicesHistoricalInterfacesMap.get(deviceSerial);
      if (removedDeviceInterfacesMap != null) {
        return removedDeviceInterfacesMap;
      }
    }

    return CollectionUtils.emptyImmutableMap();
  }

  /**
   * Removes the whole interface map of each listed device. It returns the empty map without
   * locking for null or empty input, and while removals are ignored. Snapshots are cleared only
   * when some device actually had interfaces. Device records and the sorted-list helper are not
   * touched.
   */
  public ImmutableMap<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> removeDevicesHistoricalInterfaces(Collection<DeviceSerial> deviceSerials) {
    if ((deviceSerials == null) || deviceSerials.isEmpty() || ignoreRemovals) {
      return CollectionUtils.emptyImmutableMap();
    }

    lock.writeLock().lock();
    try {
      final ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> removedDevicesHistoricalInterfacesMap = new ImmutableMapBuilder<>(true);
      for (DeviceSerial deviceSerial : deviceSerials) {
        ImmutableMap<Long, HistoricalInterfaceInfo> existingDeviceInterfaces = this.deviceToIfIndexMap.remove(deviceSerial);
        if (existingDeviceInterfaces != null) {
          resetVolatileInterfacesMaps();
          this.deviceToInterfaceInfoMap.remove(deviceSerial);
          this.deviceToSelectedInterfaceInfoMap.remove(deviceSerial);
          removedDevicesHistoricalInterfacesMap.put(deviceSerial, existingDeviceInterfaces);
        }
      }

      return removedDevicesHistoricalInterfacesMap.freeze();

    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Delegated to the sorted-list helper, which holds only devices stored through the add and
   * update paths here.
   */
  public ImmutableList<HistoricalDeviceInfo2> getSortedDevicesList() {
    return this.historicalDeviceListHelper.getSortedDevicesList();
  }

  /**
   * Also delegated to the sorted-list helper, so it reflects the same set of devices as the sorted
   * device list.
   */
  public ImmutableList<DeviceId> getSortedDeviceIdList() {
    return this.historicalDeviceListHelper.getSortedDeviceIdList();
  }

  /**
   * Delegated to the sorted-list helper, whose content changes only through the add, update and
   * remove paths of this class.
   */
  public ImmutableMap<String, Integer> getDeviceNameCountsMap() {
    return this.historicalDeviceListHelper.getDeviceNameCountsMap();
  }

  /**
   * Delegated to the sorted-list helper like the getters above.
   */
  public DeviceId getModifiedDeviceId(DeviceSerial deviceSerial) {
    return this.historicalDeviceListHelper.getModifiedDeviceId(deviceSerial);
  }
}
