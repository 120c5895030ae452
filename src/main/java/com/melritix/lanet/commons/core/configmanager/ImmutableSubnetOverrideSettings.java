/*
 * Holds a read-only snapshot of subnet override settings: a global on/off flag plus, per device
 * serial, the set of interfaces given an override. The constructor turns a null map into an empty
 * one, so the map getter never returns null, and getSubnetOverrideInterfaces falls back to an
 * empty set for an unknown device. hasSubnetOverride lets the global flag win over the map. equals
 * and hashCode both use the flag and the map, and the hash is cached because neither field changes
 * after construction.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class ImmutableSubnetOverrideSettings implements SubnetOverrideSettings, Serializable {
    /**
     * Shared empty snapshot with the flag off and no devices; emptyInstance returns this same
     * object on each call.
     */
    private static final ImmutableSubnetOverrideSettings EMPTY_INSTANCE = new ImmutableSubnetOverrideSettings(false, CollectionUtils.emptyImmutableMap());

    private final boolean enableGlobalOverride;
    private final ImmutableMap<DeviceSerial, ImmutableSet<InterfaceId>> subnetOverrideInterfacesMap;

    /**
     * Lazily filled hash cache where 0 means not computed yet, so a settings object whose real
     * hash is 0 computes it again on each call.
     */
    private volatile int hashCode = 0;

    public ImmutableSubnetOverrideSettings(boolean enableGlobalOverride, ImmutableMap<DeviceSerial, ImmutableSet<InterfaceId>> subnetOverrideInterfacesMap) {
        this.enableGlobalOverride = enableGlobalOverride;
        if (subnetOverrideInterfacesMap != null) {
            this.subnetOverrideInterfacesMap = subnetOverrideInterfacesMap;
        } else {
            this.subnetOverrideInterfacesMap = CollectionUtils.emptyImmutableMap();
        }
    }

    public static ImmutableSubnetOverrideSettings emptyInstance() {
        return EMPTY_INSTANCE;
    }

    @Override
    public boolean isGlobalSubnetOverrideEnabled() {
        return enableGlobalOverride;
    }

    @Override
    public ImmutableMap<DeviceSerial, ImmutableSet<InterfaceId>> getSubnetOverrideInterfacesMap() {
        return subnetOverrideInterfacesMap;
    }

    @Override
    public ImmutableSet<InterfaceId> getSubnetOverrideInterfaces(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        ImmutableSet<InterfaceId> subnetOverrideInterfaces = subnetOverrideInterfacesMap.get(deviceSerial);
        if (subnetOverrideInterfaces != null) {
            return subnetOverrideInterfaces;
        }
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public boolean hasSubnetOverride(InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);
        // The global flag short-circuits the lookup: with it on, any interface counts as
        // overridden whatever the map holds.
        if (enableGlobalOverride) {
            return true;
        }
        if (interfaceId != null) {
            DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
            // The set is looked up under the interface's own device serial, so an id filed under a
            // different device key is not found.
            Set<InterfaceId> subnetOverrideInterfaces = getSubnetOverrideInterfaces(deviceSerial);
            if (subnetOverrideInterfaces != null) {
                return subnetOverrideInterfaces.contains(interfaceId);
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Accepts any SubnetOverrideSettings implementation and compares through the getters, so
        // two implementations with the same flag and an equal map are equal.
        if (obj == null || !(obj instanceof SubnetOverrideSettings)) {
            return false;
        }
        SubnetOverrideSettings other = (SubnetOverrideSettings) obj;

        return isGlobalSubnetOverrideEnabled() == other.isGlobalSubnetOverrideEnabled() &&
                Objects.equals(getSubnetOverrideInterfacesMap(), other.getSubnetOverrideInterfacesMap());
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            int hash = 7;
            // Worked example: with the flag on, 53 * (53 * 7 + 1) gives 19716 before the map's
            // hash is added; with the flag off it gives 19663.
            hash = 53 * hash + (enableGlobalOverride ? 1 : 0);
            hash = 53 * hash + Objects.hashCode(subnetOverrideInterfacesMap);
            hashCode = hash;
        }
        return hashCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' +
                "enableGlobalOverride=" + isGlobalSubnetOverrideEnabled() +
                ", subnetOverrideInterfacesMap=" + getSubnetOverrideInterfacesMap() + "]";
    }
}
