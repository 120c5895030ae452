/*
 * Immutable pair of a MappingAddress and the IpNameUtils.IpMappingType it goes with. Both are
 * fixed at construction and are checked with ValidationUtils.checkNull first.
 */
package com.melritix.lanet.client.core.netflow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import net.jcip.annotations.Immutable;

@Immutable
public class MappingAddressSourceWrapper {
    private final MappingAddress mappingAddress;
    private final IpNameUtils.IpMappingType ipMappingType;

    public MappingAddressSourceWrapper(final MappingAddress mappingAddress, final IpNameUtils.IpMappingType ipMappingType){
        ValidationUtils.checkNull(mappingAddress);
        ValidationUtils.checkNull(ipMappingType);

        this.mappingAddress = mappingAddress;
        this.ipMappingType = ipMappingType;
    }

    public MappingAddress getMappingAddress() {
        return mappingAddress;
    }

    public IpNameUtils.IpMappingType getIpMappingType() {
        return ipMappingType;
    }
}
