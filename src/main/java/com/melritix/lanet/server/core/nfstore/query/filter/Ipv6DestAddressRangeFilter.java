/*
 * Selects flow records whose IPv6 destination address falls in a given range. It does this by
 * wrapping an IpAddressRangeFilter built with the destination-IPv6 extractor, and accept, equality
 * and hashing all defer to that wrapped filter.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

/**
 * Accepts {@link FlexDataRecord}s whose ipv6DstAddr is IN the specified address range.
 */
public class Ipv6DestAddressRangeFilter implements Filter {

    private final IpAddressRangeFilter ipAddressRangeFilter;

    public Ipv6DestAddressRangeFilter(IpAddressRange addressRange) {
        // A null range is rejected here, before the wrapped filter is built.
        ValidationUtils.checkNull(addressRange);

        this.ipAddressRangeFilter =
                new IpAddressRangeFilter(addressRange, IpAddressFilterExtractor.DEST_IPV6_ADDRESS);
    }

    public IpAddressRange getIpAddressRange() {
        return ipAddressRangeFilter.getIpAddressRange();
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        return ipAddressRangeFilter.accept(flexDataRecord);
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
        // nothing
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Exact class comparison means an object of any other class, including a subclass, never
        // equals this one, whatever range it wraps.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Ipv6DestAddressRangeFilter that = (Ipv6DestAddressRangeFilter) o;

        return ipAddressRangeFilter.equals(that.ipAddressRangeFilter);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal filters hash alike.
        return ipAddressRangeFilter.hashCode();
    }

}
