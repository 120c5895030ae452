/*
 * Keeps an in-memory index of MAC forwarding entries reported by devices, reachable both by MAC
 * address and by device serial. addDeviceEntries replaces one device's entries and keeps the MAC
 * index in step, removeDevice drops them, and clear empties both indexes. The query methods copy a
 * snapshot under the shared lock, then filter by status, VLAN or interface index outside it, so
 * callers get fresh lists that later updates do not change. An empty status filter means no status
 * filtering.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.MacAddressForwardingEntry.ForwardingEntryStatus;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class MacForwardingTableCache {

  /**
   * Guards both maps together, so a reader never sees one index updated and the other not.
   */
  private final Object LOCK = new Object();
  @GuardedBy("LOCK")
  private final Map<MacAddress, Set<MacAddressForwardingEntry>> macForwardingMap = new LinkedHashMap<>();
  @GuardedBy("LOCK")
  private final Map<DeviceSerial, Set<MacAddressForwardingEntry>> deviceForwardingMap = new HashMap<>();

  /**
   * Clears all cached forwarding data.
   */
  public void clear() {
    // Both maps are cleared inside one lock so no query can see entries in one index that are gone
    // from the other.
    synchronized (LOCK) {
      this.macForwardingMap.clear();
      this.deviceForwardingMap.clear();
    }
  }

  /**
   * Replaces the device's entries with the given list rather than merging, so an empty list leaves
   * the device mapped to an empty set.
   */
  public void addDeviceEntries(DeviceSerial deviceSerial, List<MacAddressForwardingEntry> entries) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(entries);

    // Copying before taking the lock drops duplicates by equals while keeping list order, e.g. [a,
    // b, a] becomes [a, b], and later changes to the caller's list do not reach the cache.
    Set<MacAddressForwardingEntry> entriesCopy = new LinkedHashSet<>(entries);
    synchronized (LOCK) {
      Set<MacAddressForwardingEntry> deviceEntries = this.deviceForwardingMap.remove(deviceSerial);
      if (deviceEntries != null) {
        Iterator<Map.Entry<MacAddress, Set<MacAddressForwardingEntry>>> mapIterator = this.macForwardingMap.entrySet().iterator();
        while (mapIterator.hasNext()) {
          Map.Entry<MacAddress, Set<MacAddressForwardingEntry>> macIteratorEntry = mapIterator.next();
          Set<MacAddressForwardingEntry> macEntries = macIteratorEntry.getValue();
          Iterator<MacAddressForwardingEntry> macEntryIterator = macEntries.iterator();
          while (macEntryIterator.hasNext()) {
            MacAddressForwardingEntry macEntry = macEntryIterator.next();
            // Only entries that were in the device's old set and are absent from the new list are
            // removed; entries kept across the update stay, and the add below leaves them
            // unchanged because the MAC sets ignore duplicates.
            if (deviceEntries.contains(macEntry) && !entries.contains(macEntry)) {
              macEntryIterator.remove();
            }
          }
        }
      }
      this.deviceForwardingMap.put(deviceSerial, entriesCopy);
      for (MacAddressForwardingEntry entry : entriesCopy) {
        MacAddress macAddress = entry.getMacAddress();
        Set<MacAddressForwardingEntry> macEntries = this.macForwardingMap.get(macAddress);
        if (macEntries == null) {
          macEntries = new LinkedHashSet<>();
          this.macForwardingMap.put(macAddress, macEntries);
        }
        macEntries.add(entry);
      }
    }
  }

  /**
   * Removes all cached data related to the supplied device.
   *
   * @param deviceSerial the serial of the device to remove
   */
  public void removeDevice(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    synchronized (LOCK) {
      // Every MAC set is scanned, not only those for the device's MACs, and entries are matched by
      // equals against the removed set.
      Set<MacAddressForwardingEntry> deviceEntries = this.deviceForwardingMap.remove(deviceSerial);
      if (deviceEntries != null) {
        Iterator<Map.Entry<MacAddress, Set<MacAddressForwardingEntry>>> mapIterator = this.macForwardingMap.entrySet().iterator();
        while (mapIterator.hasNext()) {
          Map.Entry<MacAddress, Set<MacAddressForwardingEntry>> macIteratorEntry = mapIterator.next();
          Set<MacAddressForwardingEntry> macEntries = macIteratorEntry.getValue();
          Iterator<MacAddressForwardingEntry> macEntryIterator = macEntries.iterator();
          while (macEntryIterator.hasNext()) {
            MacAddressForwardingEntry macEntry = macEntryIterator.next();
            if (deviceEntries.contains(macEntry)) {
              macEntryIterator.remove();
            }
          }
        }
      }
    }
  }

  /**
   * An empty filter returns entries of every status.
   */
  public List<MacAddressForwardingEntry> getForwardingEntries(MacAddress macAddress) {
    return this.getForwardingEntries(macAddress, EnumSet.noneOf(ForwardingEntryStatus.class));
  }

  public List<MacAddressForwardingEntry> getForwardingEntries(MacAddress macAddress, Set<ForwardingEntryStatus> statusFilter) {
    ValidationUtils.checkNull(macAddress);
    ValidationUtils.checkNull(statusFilter);

    List<MacAddressForwardingEntry> entries;
    synchronized (LOCK) {
      Set<MacAddressForwardingEntry> entriesSet = this.macForwardingMap.get(macAddress);
      if (entriesSet != null) {
        entries = new ArrayList<>(entriesSet);
      }
      else {
        entries = Collections.emptyList();
      }
    }

    // Filtering runs on the copy outside the lock; the empty-list case never reaches remove
    // because it has no elements.
    Iterator<MacAddressForwardingEntry> iterator = entries.listIterator();
    while (iterator.hasNext()) {
      MacAddressForwardingEntry entry = iterator.next();
      if (!statusFilter.isEmpty() && !statusFilter.contains(entry.getStatus())) {
        iterator.remove();
      }
    }

    // Unlike the device queries, this result cannot be modified by the caller.
    return Collections.unmodifiableList(entries);
  }

  public List<MacAddressForwardingEntry> getAllDeviceForwardingEntries(DeviceSerial deviceSerial) {
    return this.getAllDeviceForwardingEntries(deviceSerial, EnumSet.noneOf(ForwardingEntryStatus.class));
  }

  public List<MacAddressForwardingEntry> getAllDeviceForwardingEntries(DeviceSerial deviceSerial, Set<ForwardingEntryStatus> statusFilter) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(statusFilter);

    Set<MacAddressForwardingEntry> entries = null;
    synchronized (LOCK) {
      entries = this.deviceForwardingMap.get(deviceSerial);
      if (entries != null) {
        // Copying into a new LinkedHashSet lets filtering run outside the lock without touching
        // the cached set, and keeps the device's entry order.
        entries = new LinkedHashSet<>(entries);
      }
      else {
        entries = new LinkedHashSet<>();
      }
    }

    Iterator<MacAddressForwardingEntry> iterator = entries.iterator();
    while (iterator.hasNext()) {
      MacAddressForwardingEntry entry = iterator.next();
      if (!statusFilter.isEmpty() && !statusFilter.contains(entry.getStatus())) {
        iterator.remove();
      }
    }

    // Returns a new modifiable list; the VLAN and interface queries rely on this to remove from it
    // in place.
    return new ArrayList<>(entries);
  }

  public List<MacAddressForwardingEntry> getDeviceForwardingEntriesForVlan(DeviceSerial deviceSerial, int vlanIndex) {
    return this.getDeviceForwardingEntriesForVlan(deviceSerial, vlanIndex, EnumSet.noneOf(ForwardingEntryStatus.class));
  }

  public List<MacAddressForwardingEntry> getDeviceForwardingEntriesForVlan(DeviceSerial deviceSerial, int vlanIndex, Set<ForwardingEntryStatus> statusFilter) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(statusFilter);

    // Takes the unfiltered list and applies the status and VLAN tests together; with filter {X}
    // and vlanIndex 10, only entries both of status X and on VLAN 10 remain.
    List<MacAddressForwardingEntry> entries = this.getAllDeviceForwardingEntries(deviceSerial);
    Iterator<MacAddressForwardingEntry> iterator = entries.iterator();
    while (iterator.hasNext()) {
      MacAddressForwardingEntry entry = iterator.next();
      if ((!statusFilter.isEmpty() && !statusFilter.contains(entry.getStatus())) ||
          (vlanIndex != entry.getVlanIndex())) {
        iterator.remove();
      }
    }

    return new ArrayList<>(entries);
  }

  public List<MacAddressForwardingEntry> getInterfaceIndexIdForwardingEntries(InterfaceIndexId interfaceIndexId) {
    return this.getInterfaceIndexIdForwardingEntries(interfaceIndexId, EnumSet.noneOf(ForwardingEntryStatus.class));
  }

  public List<MacAddressForwardingEntry> getInterfaceIndexIdForwardingEntries(InterfaceIndexId interfaceIndexId, Set<ForwardingEntryStatus> statusFilter) {
    ValidationUtils.checkNull(interfaceIndexId);
    ValidationUtils.checkNull(statusFilter);

    DeviceSerial deviceSerial = interfaceIndexId.getDeviceSerial();
    long interfaceIndex = interfaceIndexId.getInterfaceIndex();

    List<MacAddressForwardingEntry> entries = this.getAllDeviceForwardingEntries(deviceSerial);
    Iterator<MacAddressForwardingEntry> iterator = entries.iterator();
    while (iterator.hasNext()) {
      MacAddressForwardingEntry entry = iterator.next();
      // Entries match on the interface index number alone; the device is already fixed because
      // only this device's entries were fetched.
      if ((!statusFilter.isEmpty() && !statusFilter.contains(entry.getStatus())) ||
          (interfaceIndex != entry.getForwardingInterfaceIndexId().getInterfaceIndex())) {
        iterator.remove();
      }
    }

    return new ArrayList<>(entries);
  }

  public List<MacAddress> getAllForwardedMacAddresses() {
    synchronized (LOCK) {
      // Copied under the lock so callers can iterate without racing updates; order is that of each
      // MAC's first insertion.
      return new ArrayList<>(this.macForwardingMap.keySet());
    }
  }
}
