package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;

/**
 * A {@link Filter} that selects flows containing an IPv4 source OR destination address equal to the
 * given IP address within a specific time range (start inclusive, end exclusive).
 */
public class Ipv4AddressTimeRangeFilter implements Filter {
    private final Ipv4Address ipAddr;
    private final long startTimeMillis;
    private final long endTimeMillis;

    public Ipv4AddressTimeRangeFilter(Ipv4Address ipAddr, long startTimeMillis, long endTimeMillis) {
        ValidationUtils.checkNull(ipAddr);

        this.ipAddr = ipAddr;
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {

        // A record must fall inside the time window and have the address as either source or
        // destination. A missing address counts as no match. For a window of 1000 to 2000, a time
        // of 1999 is accepted and 2000 is not. If the end is not after the start, no record is
        // accepted.
        return
                flexDataRecord.getTimeMillis() >= startTimeMillis
                        && flexDataRecord.getTimeMillis() < endTimeMillis
                        && (UserLogonFilter.readIpv4SourceAddress(flexDataRecord).map(ipAddr::equals).orElse(false)
                        || UserLogonFilter.readIpv4DestAddress(flexDataRecord).map(ipAddr::equals).orElse(false));

    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
        // nothing
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
