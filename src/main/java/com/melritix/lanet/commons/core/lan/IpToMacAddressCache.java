/*
 * Indexes IP-to-MAC mapping entries reported by devices so they can be looked up by device, by IP,
 * by MAC, by the other side of a pairing, and by when they were last inserted. addDeviceMappings
 * replaces one device's whole set of entries, removeDevice drops it, and expireMappings drops
 * entries older than a cutoff. All three go through addMapping and removeMapping, which keep the
 * seven maps and the wrappers' link sets consistent with one another. Every map is read and
 * written only inside synchronized (LOCK). The query methods copy results into new sets before the
 * lock is released.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class IpToMacAddressCache {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Single monitor for all seven maps and the link sets inside the wrappers; no map guards
     * itself, so any new access to them must also hold this lock.
     */
    private final Object LOCK = new Object();

    @GuardedBy("LOCK")
    private final Map<Long, Set<IpToMacMappingEntry>> insertionTimeToMappingEntryMap = new ConcurrentSkipListMap<>();
    @GuardedBy("LOCK")
    private final Map<IpToMacMappingEntry, Long> mappingEntryToInsertionTimeMap = new HashMap<>();
    @GuardedBy("LOCK")
    private final Map<DeviceSerial, Set<IpToMacMappingEntry>> deviceEntriesMap = new HashMap<>();
    @GuardedBy("LOCK")
    private final Map<IpAddress, AggregateValueIpAddressWrapper> ipAddressEntriesMap = new HashMap<>();
    @GuardedBy("LOCK")
    private final Map<MacAddress, AggregateValueMacAddressWrapper> macAddressEntriesMap = new HashMap<>();
    @GuardedBy("LOCK")
    private final Map<IpAddress, Set<AggregateValueMacAddressWrapper>> ipToMacMap = new HashMap<>();
    @GuardedBy("LOCK")
    private final Map<MacAddress, Set<AggregateValueIpAddressWrapper>> macToIpMap = new HashMap<>();

    /**
     * Called only under LOCK. Re-adding an existing entry moves it from its old time bucket to the
     * new one, which is how a repeated report refreshes its age; for example, an entry added at
     * 1000 and again at 2000 leaves bucket 1000 (dropped if now empty) and lands in bucket 2000.
     * The remaining steps find or create the IP wrapper, the MAC wrapper and the link sets in both
     * directions.
     */
    private void addMapping(final long insertionTime, final IpToMacMappingEntry entry) {
        // add to insertion time map, leaving any earlier bucket that held this entry
        final Long previousInsertionTime = mappingEntryToInsertionTimeMap.get(entry);
        // Skipped when the time is unchanged, because the entry is already in the right bucket and
        // adding it again below leaves the set as it is.
        if (previousInsertionTime != null && previousInsertionTime.longValue() != insertionTime) {
            final Set<IpToMacMappingEntry> previousInsertionTimeEntries = insertionTimeToMappingEntryMap.get(previousInsertionTime);
            if (previousInsertionTimeEntries != null) {
                previousInsertionTimeEntries.remove(entry);
                if (previousInsertionTimeEntries.isEmpty()) {
                    insertionTimeToMappingEntryMap.remove(previousInsertionTime);
                }
            }
        }

        Set<IpToMacMappingEntry> insertionTimeEntries = insertionTimeToMappingEntryMap.get(insertionTime);
        if (insertionTimeEntries == null) {
            insertionTimeEntries = new LinkedHashSet<>();
            insertionTimeToMappingEntryMap.put(insertionTime, insertionTimeEntries);
        }

        insertionTimeEntries.add(entry);

        // add to mapping entry time map
        mappingEntryToInsertionTimeMap.put(entry, insertionTime);

        // add to IP Address map
        AggregateValueIpAddressWrapper ipAddressMappingWrapper = ipAddressEntriesMap.get(entry.getIpAddress());
        if (ipAddressMappingWrapper == null) {
            ipAddressMappingWrapper = new AggregateValueIpAddressWrapper(entry.getIpAddress());
            ipAddressEntriesMap.put(entry.getIpAddress(), ipAddressMappingWrapper);
        }

        ipAddressMappingWrapper.addAggregateValue(entry);

        // add to MAC to IP map
        Set<AggregateValueIpAddressWrapper> ipAddressMappingSet = macToIpMap.get(entry.getMacAddress());
        if (ipAddressMappingSet == null) {
            ipAddressMappingSet = new LinkedHashSet<>();
            macToIpMap.put(entry.getMacAddress(), ipAddressMappingSet);
        }

        ipAddressMappingSet.add(ipAddressMappingWrapper);
        // Recording the MAC on the IP wrapper lets removeMapping, once this wrapper empties, take
        // it out of each macToIpMap set it was put in.
        ipAddressMappingWrapper.linkedMacAddresses.add(entry.getMacAddress());

        // add to MAC Address map
        AggregateValueMacAddressWrapper macAddressMappingWrapper = macAddressEntriesMap.get(entry.getMacAddress());
        if (macAddressMappingWrapper == null) {
            macAddressMappingWrapper = new AggregateValueMacAddressWrapper(entry.getMacAddress());
            macAddressEntriesMap.put(entry.getMacAddress(), macAddressMappingWrapper);
        }

        macAddressMappingWrapper.addAggregateValue(entry);

        // add to IP to MAC map
        Set<AggregateValueMacAddressWrapper> macAddressMappingSet = ipToMacMap.get(entry.getIpAddress());
        if (macAddressMappingSet == null) {
            macAddressMappingSet = new LinkedHashSet<>();
            ipToMacMap.put(entry.getIpAddress(), macAddressMappingSet);
        }

        macAddressMappingSet.add(macAddressMappingWrapper);
        macAddressMappingWrapper.linkedIpAddresses.add(entry.getIpAddress());
    }

    /**
     * Called only under LOCK; undoes addMapping for one entry, and an entry that is not indexed
     * passes through harmlessly because every lookup is null-checked. A wrapper, and its links in
     * the opposite-direction map, go away only when no entry with its address is left in it.
     */
    private void removeMapping(final IpToMacMappingEntry entry) {
        // remove from insertion time map
        final Long existingInsertionTime = mappingEntryToInsertionTimeMap.remove(entry);
        if (existingInsertionTime != null) {
            final Set<IpToMacMappingEntry> existingInsertionTimeEntries = insertionTimeToMappingEntryMap.get(existingInsertionTime);
            if (existingInsertionTimeEntries != null) {
                existingInsertionTimeEntries.remove(entry);
                if (existingInsertionTimeEntries.isEmpty()) {
                    insertionTimeToMappingEntryMap.remove(existingInsertionTime);
                }
            }
        }

        // remove from IP Address map
        AggregateValueIpAddressWrapper ipAddressMappingWrapper = ipAddressEntriesMap.get(entry.getIpAddress());
        if (ipAddressMappingWrapper != null) {
            ipAddressMappingWrapper.removeAggregateValue(entry);

            if (ipAddressMappingWrapper.isEmpty()) {
                ipAddressEntriesMap.remove(entry.getIpAddress());

                // remove the wrapper from the MAC to IP map, under every MAC it was linked to

                for (MacAddress macAddress : ipAddressMappingWrapper.linkedMacAddresses) {
                    Set<AggregateValueIpAddressWrapper> ipAddressMappingSet = macToIpMap.get(macAddress);
                    // remove returns true only if the wrapper was in the set, so the emptiness
                    // check runs only when this call changed it; emptied sets are dropped so the
                    // map never holds an empty value.
                    if (ipAddressMappingSet != null && ipAddressMappingSet.remove(ipAddressMappingWrapper) && ipAddressMappingSet.isEmpty()) {
                        macToIpMap.remove(macAddress);
                    }
                }
            }
        }

        AggregateValueMacAddressWrapper macAddressMappingWrapper = macAddressEntriesMap.get(entry.getMacAddress());
        if (macAddressMappingWrapper != null) {
            macAddressMappingWrapper.removeAggregateValue(entry);

            if (macAddressMappingWrapper.isEmpty()) {
                macAddressEntriesMap.remove(entry.getMacAddress());

                // remove the wrapper from the IP to MAC map, under every IP it was linked to

                for (IpAddress ipAddress : macAddressMappingWrapper.linkedIpAddresses) {
                    Set<AggregateValueMacAddressWrapper> macAddressMappingSet = ipToMacMap.get(ipAddress);
                    if (macAddressMappingSet != null && macAddressMappingSet.remove(macAddressMappingWrapper) && macAddressMappingSet.isEmpty()) {
                        ipToMacMap.remove(ipAddress);
                    }
                }
            }
        }
    }

    /**
     * Must run under LOCK. True when a device still in deviceEntriesMap reports the entry.
     */
    private boolean isHeldByAnyDevice(final IpToMacMappingEntry entry) {
        // Scans every device, so the callers, which call this once per old entry, cost roughly
        // devices times entries.
        for (Set<IpToMacMappingEntry> deviceEntries : deviceEntriesMap.values()) {
            if (deviceEntries.contains(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The de-duplicated copy is what deviceEntriesMap stores, so the caller may change its own
     * collection afterwards without affecting the cache.
     */
    public void addDeviceMappings(final DeviceSerial deviceSerial, final Collection<IpToMacMappingEntry> ipToMacAddressMappings) {
        ValidationUtils.checkNull(ipToMacAddressMappings);

        // create a linked hash set to ensure that there are no duplicate entries
        final Set<IpToMacMappingEntry> macToIpAddressMappingsCopy = new LinkedHashSet<>(ipToMacAddressMappings);

        // Read before taking the lock, so every entry from one call shares one time bucket, even
        // if the call waits for the lock.
        final long insertionTime = System.currentTimeMillis();

        // Old entries no other device reports are removed before the new ones are added. An entry
        // present in both is re-added with the new timestamp, which keeps it from expiring.
        synchronized (LOCK) {
            // remove all existing device entries
            Set<IpToMacMappingEntry> existingDeviceEntries = deviceEntriesMap.remove(deviceSerial);
            // The device was already removed from deviceEntriesMap, so isHeldByAnyDevice counts
            // only other devices: if D1 and D2 both report entry E and D1 reports again without E,
            // E stays indexed because D2 still lists it.
            if (existingDeviceEntries != null) {
                for (IpToMacMappingEntry entry : existingDeviceEntries) {
                    if (!isHeldByAnyDevice(entry)) {
                        removeMapping(entry);
                    }
                }
            }

            // add new entries
            deviceEntriesMap.put(deviceSerial, macToIpAddressMappingsCopy);
            for (IpToMacMappingEntry entry : macToIpAddressMappingsCopy) {
                addMapping(insertionTime, entry);
            }
        }
    }

    /**
     * Same removal as the first half of addDeviceMappings; an unknown serial changes nothing.
     */
    public void removeDevice(final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (LOCK) {
            // remove all existing device entries
            Set<IpToMacMappingEntry> existingDeviceEntries = deviceEntriesMap.remove(deviceSerial);
            if (existingDeviceEntries != null) {
                for (IpToMacMappingEntry entry : existingDeviceEntries) {
                    if (!isHeldByAnyDevice(entry)) {
                        removeMapping(entry);
                    }
                }
            }
        }
    }

    /**
     * Empties all seven maps in one locked step so no map keeps entries or wrappers that another
     * has already dropped.
     */
    public void clear() {
        synchronized (LOCK) {
            insertionTimeToMappingEntryMap.clear();
            mappingEntryToInsertionTimeMap.clear();
            deviceEntriesMap.clear();
            ipAddressEntriesMap.clear();
            macAddressEntriesMap.clear();
            ipToMacMap.clear();
            macToIpMap.clear();
        }
    }

    /**
     * Removes every entry whose last insertion time is strictly below the cutoff; deviceEntriesMap
     * is not touched. With buckets at 1000, 2000 and 3000 and a cutoff of 2500, the first two
     * buckets go and the loop stops at 3000.
     */
    public void expireMappings(final long expirationTimeInMillis) {
        synchronized (LOCK) {
            // Entries are collected first and removed afterwards, because removeMapping deletes
            // buckets from the very map being walked here.
            Set<IpToMacMappingEntry> entriesToRemove = new LinkedHashSet<>();

            final Iterator<Map.Entry<Long, Set<IpToMacMappingEntry>>> iterator = insertionTimeToMappingEntryMap.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<Long, Set<IpToMacMappingEntry>> entry = iterator.next();
                if (entry.getKey() >= expirationTimeInMillis) {
                    break;
                }

                entriesToRemove.addAll(entry.getValue());
            }

            for (IpToMacMappingEntry entry : entriesToRemove) {
                removeMapping(entry);
            }
        }
    }

    /**
     * The result is a new set, empty for an unknown IP, so the caller may modify it freely.
     */
    public Set<IpToMacMappingEntry> getIpAddressMappings(final IpAddress ipAddress) {
        ValidationUtils.checkNull(ipAddress);

        final Set<IpToMacMappingEntry> mappings = new LinkedHashSet<>();

        synchronized (LOCK) {
            AggregateValueIpAddressWrapper ipAddressMappingWrapper = ipAddressEntriesMap.get(ipAddress);
            if (ipAddressMappingWrapper != null) {
                mappings.addAll(ipAddressMappingWrapper.getAggregateValues());
            }
        }

        return mappings;
    }

    public Set<IpToMacMappingEntry> getMacAddressMappings(final MacAddress macAddress) {
        ValidationUtils.checkNull(macAddress);

        final Set<IpToMacMappingEntry> mappings = new LinkedHashSet<>();

        synchronized (LOCK) {
            AggregateValueMacAddressWrapper macAddressMappingWrapper = macAddressEntriesMap.get(macAddress);
            if (macAddressMappingWrapper != null) {
                mappings.addAll(macAddressMappingWrapper.getAggregateValues());
            }
        }

        return mappings;
    }

    /**
     * Goes through every MAC linked to the IP and returns all of that MAC's entries, which can
     * include other IPs: with entries (ip1, macA) and (ip2, macA), asking for ip1 returns both.
     */
    public Set<IpToMacMappingEntry> getMacAddressMappings(final IpAddress ipAddress) {
        ValidationUtils.checkNull(ipAddress);

        final Set<IpToMacMappingEntry> mappings = new LinkedHashSet<>();

        synchronized (LOCK) {
            Set<AggregateValueMacAddressWrapper> macAddressMappingSet = ipToMacMap.get(ipAddress);
            if (macAddressMappingSet != null) {
                for (AggregateValueMacAddressWrapper mapping : macAddressMappingSet) {
                    mappings.addAll(mapping.getAggregateValues());
                }
            }
        }

        return mappings;
    }

    /**
     * Mirror of the IP-keyed overload: with entries (ip1, macA) and (ip1, macB), asking for macA
     * returns both, because both share ip1's wrapper.
     */
    public Set<IpToMacMappingEntry> getIpAddressMappings(final MacAddress macAddress) {
        ValidationUtils.checkNull(macAddress);

        final Set<IpToMacMappingEntry> mappings = new LinkedHashSet<>();

        synchronized (LOCK) {
            Set<AggregateValueIpAddressWrapper> ipAddressMappingSet = macToIpMap.get(macAddress);
            if (ipAddressMappingSet != null) {
                for (AggregateValueIpAddressWrapper mapping : ipAddressMappingSet) {
                    mappings.addAll(mapping.getAggregateValues());
                }
            }
        }

        return mappings;
    }

    /**
     * Returns a copy of the device's last reported set in the order it was reported, or an empty
     * set for an unknown serial.
     */
    public Set<IpToMacMappingEntry> getDeviceMappings(final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        final Set<IpToMacMappingEntry> mappings = new LinkedHashSet<>();

        synchronized (LOCK) {
            final Set<IpToMacMappingEntry> mappingSet = deviceEntriesMap.get(deviceSerial);
            if (mappingSet != null) {
                mappings.addAll(mappingSet);
            }
        }

        return mappings;
    }

    /**
     * Supplies the entry's IP as the value this wrapper groups on, and adds the MAC link set that
     * removeMapping walks.
     */
    private static class AggregateValueIpAddressWrapper extends AggregateValueSingleValueWrapper<IpToMacMappingEntry, IpAddress> {
        /** Guarded by the cache's LOCK: every MAC in macToIpMap whose set links this wrapper. */
        private final Set<MacAddress> linkedMacAddresses = new HashSet<>();

        public AggregateValueIpAddressWrapper(final IpAddress value) {
            super(value);
        }

        @Override
        public IpAddress getValue(final IpToMacMappingEntry aggregateValue) {
            return aggregateValue.getIpAddress();
        }
    }

    /**
     * Supplies the entry's MAC as the value this wrapper groups on, and adds the IP link set that
     * removeMapping walks.
     */
    private static class AggregateValueMacAddressWrapper extends AggregateValueSingleValueWrapper<IpToMacMappingEntry, MacAddress> {
        /** Guarded by the cache's LOCK: every IP in ipToMacMap whose set links this wrapper. */
        private final Set<IpAddress> linkedIpAddresses = new HashSet<>();

        public AggregateValueMacAddressWrapper(final MacAddress value) {
            super(value);
        }

        @Override
        public MacAddress getValue(final IpToMacMappingEntry aggregateValue) {
            return aggregateValue.getMacAddress();
        }
    }
}
