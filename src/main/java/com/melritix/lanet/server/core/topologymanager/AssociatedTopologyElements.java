/*
 * Holds a read-only snapshot of devices, interfaces and subnets, with subnets split into exclusive
 * and non-exclusive groups and each subnet mapped to its interface-and-bandwidth wrappers. The
 * constructor copies every input into insertion-ordered unmodifiable collections and turns null or
 * empty inputs into empty ones. It then builds one combined set of all exclusive elements from the
 * copied fields. Getters return these collections directly, and equals, hashCode and toString are
 * computed from them.
 */
package com.melritix.lanet.server.core.topologymanager;

import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class AssociatedTopologyElements {

    /**
     * Built from four nulls, so every collection in it is empty; getEmptyInstance hands out this
     * one shared object instead of creating a new one.
     */
    private static final AssociatedTopologyElements EMPTY_INSTANCE = new AssociatedTopologyElements(null, null, null, null);

    private final Set<DeviceSerial> devices;
    private final Set<InterfaceId> interfaces;
    /**
     * Kept in the caller's iteration order; a value may be null, because the constructor keeps
     * null value sets for this map.
     */
    private final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetsMap;
    /**
     * Every value here is a non-null copied set, unlike in the exclusive map.
     */
    private final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMap;
    /**
     * Union of devices, interfaces and exclusive subnet keys, inserted in that order;
     * non-exclusive subnets are never added.
     */
    private final Set<Object> allExclusiveElements;

    public AssociatedTopologyElements(Collection<DeviceSerial> devices,
                                      Collection<InterfaceId> interfaces,
                                      Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetsMap,
                                      Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMap) {
        // Null and empty both become the empty set, so later code needs no null checks; otherwise
        // the LinkedHashSet copy drops duplicates and keeps first-seen order.
        if ((devices == null) || devices.isEmpty()) {
            this.devices = Collections.emptySet();
        } else {
            this.devices = Collections.unmodifiableSet(new LinkedHashSet<>(devices));
        }

        if ((interfaces == null) || interfaces.isEmpty()) {
            this.interfaces = Collections.emptySet();
        } else {
            this.interfaces = Collections.unmodifiableSet(new LinkedHashSet<>(interfaces));
        }

        if ((exclusiveSubnetsMap == null) || exclusiveSubnetsMap.isEmpty()) {
            this.exclusiveSubnetsMap = Collections.emptyMap();
        } else {
            // Each value set is copied as well, so later changes to the caller's sets do not show
            // here. A null value set is kept as null.
            final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetsMapCopy = new LinkedHashMap<>(exclusiveSubnetsMap.size());
            for (Map.Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> entry : exclusiveSubnetsMap.entrySet()) {
                final Set<InterfaceIdBandwidthWrapper> ifIdBwWrappers = entry.getValue();
                exclusiveSubnetsMapCopy.put(entry.getKey(), (ifIdBwWrappers == null) ? null : Collections.unmodifiableSet(new LinkedHashSet<>(ifIdBwWrappers)));
            }
            this.exclusiveSubnetsMap = Collections.unmodifiableMap(exclusiveSubnetsMapCopy);
        }

        if ((nonExclusiveSubnetsMap == null) || nonExclusiveSubnetsMap.isEmpty()) {
            this.nonExclusiveSubnetsMap = Collections.emptyMap();
        } else {
            final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMapCopy = new LinkedHashMap<>(nonExclusiveSubnetsMap.size());
            for (Map.Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> entry : nonExclusiveSubnetsMap.entrySet()) {
                final Ipv4Subnet subnet = entry.getKey();
                final Set<InterfaceIdBandwidthWrapper> ifIdBwWrappers = entry.getValue();
                // The LinkedHashSet copy constructor throws NullPointerException on a null set, so
                // each subnet here must map to a set.
                nonExclusiveSubnetsMapCopy.put(subnet, Collections.unmodifiableSet(new LinkedHashSet<>(ifIdBwWrappers)));
            }
            this.nonExclusiveSubnetsMap = Collections.unmodifiableMap(nonExclusiveSubnetsMapCopy);
        }

        // Runs after all four fields are assigned because it reads the normalized fields, not the
        // possibly null arguments. The sum only sizes the set: 2 devices, 1 interface and 3
        // exclusive subnets give capacity 6, and the set ends smaller if elements of different
        // kinds are equal.
        final int size = this.devices.size() + this.interfaces.size() + this.exclusiveSubnetsMap.size();
        if (size > 0) {
            final Set<Object> allExclusiveElementsSet = new LinkedHashSet<>(size);
            allExclusiveElementsSet.addAll(this.devices);
            allExclusiveElementsSet.addAll(this.interfaces);
            for (Ipv4Subnet k : this.exclusiveSubnetsMap.keySet()) {
                allExclusiveElementsSet.add(k);
            }
            this.allExclusiveElements = Collections.unmodifiableSet(allExclusiveElementsSet);
        } else {
            this.allExclusiveElements = Collections.emptySet();
        }
    }

    /**
     * Equals any instance built from null or empty arguments, since those arguments normalize to
     * the same empty collections.
     */
    public static AssociatedTopologyElements getEmptyInstance() {
        return EMPTY_INSTANCE;
    }

    public Set<DeviceSerial> getDevices() {
        return devices;
    }

    public Set<InterfaceId> getInterfaces() {
        return interfaces;
    }

    /**
     * Key view of an unmodifiable map, so it cannot be changed through this set either.
     */
    public Set<Ipv4Subnet> getExclusiveSubnets() {
        return exclusiveSubnetsMap.keySet();
    }

    public Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> getExclusiveSubnetsAndInterfacesMap() {
        return exclusiveSubnetsMap;
    }

    public Set<Ipv4Subnet> getNonExclusiveSubnets() {
        return nonExclusiveSubnetsMap.keySet();
    }

    public Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> getNonExclusiveSubnetsAndInterfacesMap() {
        return nonExclusiveSubnetsMap;
    }

    /**
     * Built once in the constructor, so each call returns the same set.
     */
    public Set<Object> getAllExclusiveElements() {
        return allExclusiveElements;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        // Comparing getClass means a subclass instance never equals an instance of this class,
        // even with equal contents.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final AssociatedTopologyElements other = (AssociatedTopologyElements) obj;
        // Sets compare by elements and maps by entries, so the insertion order kept by the copies
        // does not affect the result.
        return getDevices().equals(other.getDevices())
               && getInterfaces().equals(other.getInterfaces())
               && getExclusiveSubnetsAndInterfacesMap().equals(other.getExclusiveSubnetsAndInterfacesMap())
               && getNonExclusiveSubnetsAndInterfacesMap().equals(other.getNonExclusiveSubnetsAndInterfacesMap())
               && getAllExclusiveElements().equals(other.getAllExclusiveElements());
    }

    @Override
    public int hashCode() {
        // With all five collections empty, each term adds 0, so the result is 7 multiplied by 59
        // five times: 5004470093, which wraps in int arithmetic to 709502797.
        int hash = 7;
        hash = 59 * hash + Objects.hashCode(this.devices);
        hash = 59 * hash + Objects.hashCode(this.interfaces);
        hash = 59 * hash + Objects.hashCode(this.exclusiveSubnetsMap);
        hash = 59 * hash + Objects.hashCode(this.nonExclusiveSubnetsMap);
        hash = 59 * hash + Objects.hashCode(this.allExclusiveElements);
        return hash;
    }

    @Override
    public String toString() {
        // Prints exclusive subnets as keys only and non-exclusive subnets as subnet=set entries,
        // and leaves out allExclusiveElements; with devices A and B the text starts
        // AssociatedTopologyElements[devices="A,B".
        final StringBuilder string = new StringBuilder("AssociatedTopologyElements[devices=\"");

        for (Iterator<DeviceSerial> iterator = getDevices().iterator(); iterator.hasNext(); ) {
            final DeviceSerial deviceSerial = iterator.next();
            string.append(deviceSerial);
            // Commas go only between items, so a single item gets none and an empty set leaves an
            // empty quoted value.
            if (iterator.hasNext()) {
                string.append(",");
            }
        }

        string.append("\", interfaces=\"");

        for (Iterator<InterfaceId> iterator = getInterfaces().iterator(); iterator.hasNext(); ) {
            final InterfaceId interfaceId = iterator.next();
            string.append(interfaceId);
            if (iterator.hasNext()) {
                string.append(",");
            }
        }

        string.append("\", exclusiveSubnets=\"");

        for (Iterator<Ipv4Subnet> iterator = getExclusiveSubnets().iterator(); iterator.hasNext(); ) {
            final Ipv4Subnet subnet = iterator.next();
            string.append(subnet);
            if (iterator.hasNext()) {
                string.append(",");
            }
        }

        string.append("\", nonExclusiveSubnetsAndInterfaces=\"");

        for (Iterator<Map.Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>>> iterator = getNonExclusiveSubnetsAndInterfacesMap().entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> entry = iterator.next();
            string.append(entry);
            if (iterator.hasNext()) {
                string.append(",");
            }
        }

        string.append("\"]");
        return string.toString();
    }
}
