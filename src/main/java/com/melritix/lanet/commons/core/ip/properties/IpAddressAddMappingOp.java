/*
 * Change operation that holds a common name and the addresses it maps to. Null arguments throw
 * IllegalArgumentException, and the addresses are kept as an immutable list.
 */
package com.melritix.lanet.commons.core.ip.properties;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.util.Arrays;
import java.util.List;

public class IpAddressAddMappingOp implements IpAddressPropertyChangeOp {

    private final String commonName;
    private final ImmutableList<MappingAddress> mappingAddresses;

    public IpAddressAddMappingOp(String commonName, MappingAddress mappingAddress) {
        if (commonName == null) {
            throw new IllegalArgumentException("commonName is null");
        }
        if (mappingAddress == null) {
            throw new IllegalArgumentException("mappingAddress is null");
        }
        // String.matches requires the whole name to fit the shared pattern. This check runs after
        // the null checks, so it never sees null.
        if (!commonName.matches(IpMappingNameRegex.IP_MAPPING_NAME_REGEX)) {
            throw new IllegalArgumentException("not a valid common name: " + commonName);
        }
        this.commonName = commonName;
        // One address becomes a one-element list, the same shape the list constructor produces.
        mappingAddresses = CollectionUtils.toImmutableList(Arrays.asList(mappingAddress));
    }

    /**
     * The list form rejects only nulls; commonName is stored without the pattern check that the
     * single-address form applies.
     */
    public IpAddressAddMappingOp(String commonName, List<MappingAddress> mappingAddresses) {
        if (commonName == null) {
            throw new IllegalArgumentException("commonName is null");
        }
        if (mappingAddresses == null) {
            throw new IllegalArgumentException("mappingAddresses is null");
        }
        this.commonName = commonName;
        this.mappingAddresses = CollectionUtils.toImmutableList(mappingAddresses);
    }

    public String getCommonName() {
        return commonName;
    }

    public List<MappingAddress> getMappingAddresses() {
        return mappingAddresses;
    }

}
