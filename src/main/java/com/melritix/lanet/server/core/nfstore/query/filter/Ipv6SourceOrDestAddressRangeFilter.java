/*
 * Selects flow records by IPv6 address range using one IpAddressRangeFilter built with both the
 * source-IPv6 and destination-IPv6 extractors, in that order. accept, equality and hashing all
 * defer to that single wrapped filter.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

/**
 * Accepts {@link FlexDataRecord}s whose ipv6SrcAddr OR ipv6DstAddr is IN the specified address range.
 */
public class Ipv6SourceOrDestAddressRangeFilter implements Filter {

    private final IpAddressRangeFilter ipAddressRangeFilter;

    public Ipv6SourceOrDestAddressRangeFilter(IpAddressRange addressRange) {
        // A null range is rejected here, before the wrapped filter is built.
        ValidationUtils.checkNull(addressRange);

        this.ipAddressRangeFilter =
                new IpAddressRangeFilter(addressRange,
                        IpAddressFilterExtractor.SOURCE_IPV6_ADDRESS,
                        IpAddressFilterExtractor.DEST_IPV6_ADDRESS);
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

        if (o == null || getClass() != o.getClass()) {
            // Exact class comparison means an object of any other class, including a subclass,
            // never equals this one, whatever range it wraps.
            return false;
        }

        Ipv6SourceOrDestAddressRangeFilter that = (Ipv6SourceOrDestAddressRangeFilter) o;

        return ipAddressRangeFilter.equals(that.ipAddressRangeFilter);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal filters hash alike.
        return ipAddressRangeFilter.hashCode();
    }

}
