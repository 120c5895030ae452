package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

/**
 * Validator for destination IPv4 address values within the NFStore filter framework.
 */
public class DstIpv4AddressValidator extends AbstractIpv4AddressValidator<NFValueObject> {
    private final List<IpAddressRange> ipv4AddressRangeFilterValues;
    private final boolean matchNoData;

    /**
     * Constructs a validator from the list of IPv4 address ranges.
     * @param ipv4AddressRangeFilterValues The set of IPv4 address ranges.
     * @throws NullPointerException If <code>ipv4AddressRangeFilterValues</code> is null.
     */
    public DstIpv4AddressValidator(List<IpAddressRange> ipv4AddressRangeFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(ipv4AddressRangeFilterValues);
        // The list is kept by reference, not copied. Later changes by the caller change which
        // addresses match.
        this.ipv4AddressRangeFilterValues = ipv4AddressRangeFilterValues;
        this.matchNoData = matchNoData;
    }

    @Override
    public List<IpAddressRange> getIpv4RangeFilterValues() {
        return this.ipv4AddressRangeFilterValues;
    }

    @Override
    public Ipv4Address getIpv4Address(NFValueObject valueObject) {
        // A null address means the record has no destination IPv4 data. For example, an IPv6 flow
        // gives null here, and matchNoData then decides the match.
        return valueObject.getDstIpv4Address();
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }

}
