/*
 * Immutable pairing of two views of WAN interfaces: a map from each IPv4 address to the interface
 * entity that carries it, and a set of interface entities for which no address is held. Both
 * collections are checked by ValidationUtils.checkNull on construction and handed back unchanged
 * by the getters.
 */
package com.melritix.lanet.commons.core.wan;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;

import net.jcip.annotations.Immutable;

@Immutable
public final class WanInterfaceData {
    private final ImmutableMap<Ipv4Address, InterfaceEntityId> ipToWanInterfaceIdMap;
    private final ImmutableSet<InterfaceEntityId> wanInterfaceWithNoIpSet;

    public WanInterfaceData(ImmutableMap<Ipv4Address, InterfaceEntityId> ipToWanInterfaceIdMap,
            ImmutableSet<InterfaceEntityId> wanInterfaceWithNoIpSet) {
        ValidationUtils.checkNull(ipToWanInterfaceIdMap);
        ValidationUtils.checkNull(wanInterfaceWithNoIpSet);

        this.ipToWanInterfaceIdMap = ipToWanInterfaceIdMap;
        this.wanInterfaceWithNoIpSet = wanInterfaceWithNoIpSet;
    }

    /**
     * Builds a fresh instance over empty collections on each call, so callers get a distinct
     * object every time rather than a shared constant.
     */
    public static WanInterfaceData newEmptyInstance() {
        return new WanInterfaceData(CollectionUtils.<Ipv4Address, InterfaceEntityId> emptyImmutableMap(),
                CollectionUtils.<InterfaceEntityId> emptyImmutableSet());
    }

    public ImmutableMap<Ipv4Address, InterfaceEntityId> getIpToWanInterfaceIdMap() {
        return ipToWanInterfaceIdMap;
    }

    public ImmutableSet<InterfaceEntityId> getWanInterfaceWithNoIpSet() {
        return wanInterfaceWithNoIpSet;
    }

}
