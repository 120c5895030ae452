/*
 * Feeds the IPv6 base validator the configured address ranges, the record's source IPv6 address
 * and the matchNoData flag, so flows can be filtered on their IPv6 origin.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

public class SrcIpv6AddressValidator extends AbstractIpv6AddressValidator<NFValueObject> {

    private final List<IpAddressRange> ipv6AddressRangeFilterValues;
    private final boolean matchNoData;

    public SrcIpv6AddressValidator(List<IpAddressRange> ipv6AddressRangeFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(ipv6AddressRangeFilterValues);
        // Held by reference; the same list object is returned by getIpv6RangeFilterValues.
        this.ipv6AddressRangeFilterValues = ipv6AddressRangeFilterValues;
        this.matchNoData = matchNoData;
    }

    @Override
    public List<IpAddressRange> getIpv6RangeFilterValues() {
        return ipv6AddressRangeFilterValues;
    }

    @Override
    public Ipv6Address getIpv6Address(NFValueObject valueObject) {
        // Returned as the record holds it, so a record without an IPv6 source yields null.
        return valueObject.getSrcIpv6Address();
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }
}
