/*
 * Supplies the next-hop IPv4 side of an address range check. The configured ranges, the record's
 * next-hop IPv4 address and the no-data flag go to AbstractIpv4AddressValidator.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

public class NextHopIpv4AddressValidator extends AbstractIpv4AddressValidator<NFValueObject> {

    private final List<IpAddressRange> ipv4AddressRangeFilterValues;

    private final boolean matchNoData;

    public NextHopIpv4AddressValidator(List<IpAddressRange> ipv4AddressRangeFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(ipv4AddressRangeFilterValues);
        // The range list is stored by reference, so any change the caller makes to it afterwards
        // is seen here.
        this.ipv4AddressRangeFilterValues = ipv4AddressRangeFilterValues;
        this.matchNoData = matchNoData;
    }

    @Override
    public List<IpAddressRange> getIpv4RangeFilterValues() {
        return ipv4AddressRangeFilterValues;
    }

    @Override
    public Ipv4Address getIpv4Address(NFValueObject valueObject) {
        // There is no null check on the record, so a null record throws NullPointerException at
        // this call.
        return valueObject.getNextHopIpv4Address();
    }

    @Override
    public boolean matchNoData() {
        return this.matchNoData;
    }
}
