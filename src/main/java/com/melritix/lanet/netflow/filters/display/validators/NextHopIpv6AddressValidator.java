/*
 * Supplies the next-hop IPv6 side of an address range check. The configured ranges, the record's
 * next-hop IPv6 address and the no-data flag go to AbstractIpv6AddressValidator.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

public class NextHopIpv6AddressValidator extends AbstractIpv6AddressValidator<NFValueObject> {

    private final List<IpAddressRange> ipv6AddressRangeFilterValues;

    private final boolean matchNoData;

    public NextHopIpv6AddressValidator(List<IpAddressRange> ipv6AddressRangeFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(ipv6AddressRangeFilterValues);
        // The range list is kept by reference rather than copied, so later edits by the caller
        // affect matching.
        this.ipv6AddressRangeFilterValues = ipv6AddressRangeFilterValues;
        this.matchNoData = matchNoData;
    }

    @Override
    public List<IpAddressRange> getIpv6RangeFilterValues() {
        return ipv6AddressRangeFilterValues;
    }

    @Override
    public Ipv6Address getIpv6Address(NFValueObject valueObject) {
        // A null record throws NullPointerException here, since the record is not checked first.
        return valueObject.getNextHopIpv6Address();
    }

    @Override
    public boolean matchNoData() {
        return this.matchNoData;
    }
}
