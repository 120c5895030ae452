/*
 * Bundles the four query criteria (devices, interfaces, application names and VPN ids) as
 * immutable sets. CloudOnrampManager passes them unchanged to each persistence query.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;

import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class CloudOnrampDataFilter {

    private final ImmutableSet<DeviceEntityId> deviceEntityIds;
    private final ImmutableSet<InterfaceEntityId> interfaces;
    private final ImmutableSet<String> applicationNames;
    private final ImmutableSet<String> vpnIds;

    public CloudOnrampDataFilter(Set<DeviceEntityId> deviceEntityIds, Set<InterfaceEntityId> interfaces, Set<String> applicationNames, Set<String> vpnIds) {
        // If all the params are null, the filter is considered invalid.
        ValidationUtils.checkAllNull(deviceEntityIds, interfaces, applicationNames, vpnIds);
        // Individual arguments may be null; what the getters then return depends on how
        // CollectionUtils.toImmutableSet treats null.
        this.deviceEntityIds = CollectionUtils.toImmutableSet(deviceEntityIds);
        this.interfaces = CollectionUtils.toImmutableSet(interfaces);
        this.applicationNames = CollectionUtils.toImmutableSet(applicationNames);
        this.vpnIds = CollectionUtils.toImmutableSet(vpnIds);
    }


    /**
     * Each getter returns the set built in the constructor, not the caller's original set.
     */
    public ImmutableSet<InterfaceEntityId> getInterfaces() {
        return interfaces;
    }

    public ImmutableSet<String> getApplicationNames() {
        return applicationNames;
    }

    public ImmutableSet<String> getVpnIds() {
        return vpnIds;
    }

    public ImmutableSet<DeviceEntityId> getDeviceEntityIds() {
        return deviceEntityIds;
    }

}
