/*
 * Immutable pairing of two views of XCon interfaces: a map from each IPv4 address to the interface
 * entity that carries it, and a set of interface entities with no address held. Both are checked
 * with ValidationUtils.checkNull when constructed and returned unchanged by the getters.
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
public final class XConInterfaceData {
    private final ImmutableMap<Ipv4Address, InterfaceEntityId> ipToXConInterfaceIdMap;
    private final ImmutableSet<InterfaceEntityId> xConInterfaceWithNoIpSet;

    /**
     * One shared empty instance, built once at class initialization; getEmptyInstance hands out
     * this same object on every call, which is fine because no instance ever changes its state.
     */
    private static final XConInterfaceData EMPTY_INSTANCE = new XConInterfaceData(CollectionUtils.<Ipv4Address, InterfaceEntityId> emptyImmutableMap(),
            CollectionUtils.<InterfaceEntityId> emptyImmutableSet());

    public XConInterfaceData(ImmutableMap<Ipv4Address, InterfaceEntityId> ipToXConInterfaceIdMap,
            ImmutableSet<InterfaceEntityId> xConInterfaceWithNoIpSet) {
        ValidationUtils.checkNull(ipToXConInterfaceIdMap);
        ValidationUtils.checkNull(xConInterfaceWithNoIpSet);

        this.ipToXConInterfaceIdMap = ipToXConInterfaceIdMap;
        this.xConInterfaceWithNoIpSet = xConInterfaceWithNoIpSet;
    }

    public static XConInterfaceData getEmptyInstance() {
        return EMPTY_INSTANCE;
    }

    public ImmutableMap<Ipv4Address, InterfaceEntityId> getIpToXConInterfaceIdMap() {
        return ipToXConInterfaceIdMap;
    }

    public ImmutableSet<InterfaceEntityId> getXConInterfaceWithNoIpSet() {
        return xConInterfaceWithNoIpSet;
    }

}
