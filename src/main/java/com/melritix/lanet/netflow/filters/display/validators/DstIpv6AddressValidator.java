package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

import java.util.List;

/**
 * Validator for destination IPv6 address values within the NFStore filter framework.
 */
public class DstIpv6AddressValidator extends AbstractIpv6AddressValidator<NFValueObject> {
    private final List<IpAddressRange> ipv6AddressRangeFilterValues;
    private final boolean matchNoData;

    /**
     * Constructs a validator from the list of IPv6 address ranges.
     * @param ipv6AddressRangeFilterValues The set of IPv6 address ranges.
     * @throws NullPointerException If <code>ipv6AddressRangeFilterValues</code> is null.
     */
    public DstIpv6AddressValidator(List<IpAddressRange> ipv6AddressRangeFilterValues, boolean matchNoData) {
        ValidationUtils.checkNull(ipv6AddressRangeFilterValues);
        // The list is kept by reference, not copied. Later changes by the caller change which
        // addresses match.
        this.ipv6AddressRangeFilterValues = ipv6AddressRangeFilterValues;
        this.matchNoData = matchNoData;
    }

    @Override
    public List<IpAddressRange> getIpv6RangeFilterValues() {
        return this.ipv6AddressRangeFilterValues;
    }

    @Override
    public Ipv6Address getIpv6Address(NFValueObject valueObject) {
        // A null address means the record has no destination IPv6 data. For example, an IPv4 flow
        // gives null here, and matchNoData then decides the match.
        return valueObject.getDstIpv6Address();
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }

}
