/*
 * Holds an immutable snapshot of the topology elements hidden inside collapsed groups. It keeps
 * sets of collapsed devices, devices with external subnets, subnets and generic network object
 * ids, plus a map from each element to its group. The constructor copies every argument, so later
 * changes to the caller's collections never show through. The getters hand back the same
 * unmodifiable views on every call.
 */
package com.melritix.lanet.client.ui.topology.groups;

import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class CollapsedTopologyElements {
    
    private final Set<DeviceSerial> collapsedDevices;
    private final Set<DeviceSerial> collapsedDevicesWithExternalSubnets;
    private final Set<Ipv4Subnet> collapsedSubnets;
    private final Set<GenericNetworkObjectId> collapsedGnoIds;
    /**
     * Keys are plain Objects, so a lookup depends on the key's own equals and hashCode.
     */
    private final Map<Object, GroupIdentifier> elementToGroupMap;
    
    public CollapsedTopologyElements(
            Set<DeviceSerial> collapsedDevices,
            Set<DeviceSerial> collapsedDevicesWithExternalSubnets,
            Set<Ipv4Subnet> collapsedSubnets,
            Set<GenericNetworkObjectId> collapsedGnoIds,
            Map<Object, GroupIdentifier> elementToGroupMap) {
        // A null or empty input becomes the shared empty set, so callers never receive null. The
        // same rule is applied to each of the other collections below.
        if (collapsedDevices == null || collapsedDevices.isEmpty()) {
            this.collapsedDevices = Collections.emptySet();
        } else {
            // Copying into a LinkedHashSet keeps the caller's iteration order and drops
            // duplicates. Only the collection is copied, not the elements.
            this.collapsedDevices = Collections.unmodifiableSet(new LinkedHashSet<DeviceSerial>(collapsedDevices));
        }
        if (collapsedDevicesWithExternalSubnets == null || collapsedDevicesWithExternalSubnets.isEmpty()) {
            this.collapsedDevicesWithExternalSubnets = Collections.emptySet();
        } else {
            this.collapsedDevicesWithExternalSubnets = Collections.unmodifiableSet(new LinkedHashSet<DeviceSerial>(collapsedDevicesWithExternalSubnets));
        }
        if (collapsedSubnets == null || collapsedSubnets.isEmpty()) {
            this.collapsedSubnets = Collections.emptySet();
        } else {
            this.collapsedSubnets = Collections.unmodifiableSet(new LinkedHashSet<Ipv4Subnet>(collapsedSubnets));
        }
        if (collapsedGnoIds == null || collapsedGnoIds.isEmpty()) {
            this.collapsedGnoIds = Collections.emptySet();
        } else {
            this.collapsedGnoIds = Collections.unmodifiableSet(new LinkedHashSet<GenericNetworkObjectId>(collapsedGnoIds));
        }
        if (elementToGroupMap == null || elementToGroupMap.isEmpty()) {
            this.elementToGroupMap = Collections.emptyMap();
        } else {
            // HashMap copy does not keep the source map's iteration order.
            this.elementToGroupMap = Collections.unmodifiableMap(new HashMap<Object, GroupIdentifier>(elementToGroupMap));
        }
    }

    /**
     * Returns an unmodifiable view, so any attempt to change it throws
     * UnsupportedOperationException. The same holds for every getter in this class.
     */
    public Set<DeviceSerial> getCollapsedDevices() {
        return collapsedDevices;
    }
    
    public Set<DeviceSerial> getCollapsedDevicesWithExternalSubnets() {
        return collapsedDevicesWithExternalSubnets;
    }

    public Set<Ipv4Subnet> getCollapsedSubnets() {
        return collapsedSubnets;
    }
    
    public Set<GenericNetworkObjectId> getCollapsedGnoIds() {
        return collapsedGnoIds;
    }

    public Map<Object, GroupIdentifier> getElementToGroupMap() {
        return elementToGroupMap;
    }
}
