/*
 * Feeds the IPv4 base validator the configured address ranges, the record's source IPv4 address
 * and the matchNoData flag, so flows can be kept or dropped by where they came from.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

public class SrcIpv4AddressValidator extends AbstractIpv4AddressValidator<NFValueObject> {

    private final List<IpAddressRange> ipv4AddressRangeFilterValues;
    private final boolean matchNoData;

    public SrcIpv4AddressValidator(List<IpAddressRange> ipv4AddressRangeFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(ipv4AddressRangeFilterValues);
        // Held by reference; the same list object is returned by getIpv4RangeFilterValues.
        this.ipv4AddressRangeFilterValues = ipv4AddressRangeFilterValues;
        this.matchNoData = matchNoData;
    }

    @Override
    public List<IpAddressRange> getIpv4RangeFilterValues() {
        return ipv4AddressRangeFilterValues;
    }

    @Override
    public Ipv4Address getIpv4Address(NFValueObject valueObject) {
        // Returned as the record holds it, so a record without an IPv4 source yields null.
        return valueObject.getSrcIpv4Address();
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }
}
