/*
 * Change operation that carries the addresses it applies to, as an immutable list built from a
 * single address or from a given list. A null argument throws IllegalArgumentException.
 */
package com.melritix.lanet.commons.core.ip.properties;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.util.Arrays;
import java.util.List;

public class IpAddressAddBlacklistOp implements IpAddressPropertyChangeOp {

    private final ImmutableList<MappingAddress> mappingAddresses;

    public IpAddressAddBlacklistOp(MappingAddress mappingAddress) {
        if (mappingAddress == null) {
            throw new IllegalArgumentException("mappingAddress is null");
        }
        // A single address becomes a one-element list, so readers handle both constructors the
        // same way.
        mappingAddresses = CollectionUtils.toImmutableList(Arrays.asList(mappingAddress));
    }

    public IpAddressAddBlacklistOp(List<MappingAddress> mappingAddresses) {
        if (mappingAddresses == null) {
            throw new IllegalArgumentException("mappingAddresses is null");
        }
        // Only the list itself is checked for null, not its elements.
        this.mappingAddresses = CollectionUtils.toImmutableList(mappingAddresses);
    }
    
    public List<MappingAddress> getMappingAddresses() {
        return mappingAddresses;
    }
    
}
