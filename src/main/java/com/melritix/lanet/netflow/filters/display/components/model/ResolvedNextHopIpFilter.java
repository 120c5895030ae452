/*
 * Holds a next-hop address values filter rebuilt as either an IPv4 or an IPv6 filter by parsing
 * its values text. The factories pick the parser from an argument type, an explicit version or the
 * first parsed value. Getters and equality read the inner filter.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress.IpAddressVersion;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class ResolvedNextHopIpFilter implements ResolvedValuesFilter<IpAddressRange>, Serializable {

    /**
     * Inner IPv4 or IPv6 filter that every getter reads.
     */
    private final ValuesFilter<IpAddressRange> settings;

    private ResolvedNextHopIpFilter(ValuesFilter<IpAddressRange> nextHopIpFilter) {
        this.settings = nextHopIpFilter;
    }

    public static ResolvedNextHopIpFilter newInstance(Ipv4AddressFilter nextHopIpv4AddressFilter) {
        ValidationUtils.checkNull(nextHopIpv4AddressFilter);
        // Only the argument's text is used, and it is re-parsed into a new IPv4 filter.
        Ipv4AddressFilter copy = Ipv4AddressFilter.newInstance(nextHopIpv4AddressFilter.getValuesString());
        return new ResolvedNextHopIpFilter(copy);
    }

    public static ResolvedNextHopIpFilter newInstance(Ipv6AddressFilter nextHopIpv6AddressFilter) {
        ValidationUtils.checkNull(nextHopIpv6AddressFilter);
        // Only the argument's text is used, and it is re-parsed into a new IPv6 filter.
        Ipv6AddressFilter copy = Ipv6AddressFilter.newInstance(nextHopIpv6AddressFilter.getValuesString());
        return new ResolvedNextHopIpFilter(copy);
    }

    public static ResolvedNextHopIpFilter newInstance(IpAddressVersion ipVersion, String valuesString) {
        ValidationUtils.checkNull(ipVersion);
        ValidationUtils.checkNull(valuesString);

        ValuesFilter<IpAddressRange> copy;
        // Only IPV6 selects the IPv6 parser; any other version parses as IPv4.
        if (ipVersion.equals(IpAddressVersion.IPV6)) {
            copy = Ipv6AddressFilter.newInstance(valuesString);
        } else {
            copy = Ipv4AddressFilter.newInstance(valuesString);
        }
        return new ResolvedNextHopIpFilter(copy);
    }

    public static ResolvedNextHopIpFilter newInstance(ValuesFilter<IpAddressRange> ipAddressFilter) {
        ValidationUtils.checkNull(ipAddressFilter);

        ValuesFilter<IpAddressRange> copy;
        // The version comes from the first value only. An empty list, or a first value that is not
        // IPv6, sends the whole text to the IPv4 parser.
        if (ipAddressFilter.getValuesList().size() > 0 && ipAddressFilter.getValuesList().get(0).getIpVersion().equals(IpAddressVersion.IPV6)) {
            copy = Ipv6AddressFilter.newInstance(ipAddressFilter.getValuesString());
        } else {
            copy = Ipv4AddressFilter.newInstance(ipAddressFilter.getValuesString());
        }
        return new ResolvedNextHopIpFilter(copy);
    }

    @Override
    public List<IpAddressRange> getValuesList() {
        return settings.getValuesList();
    }

    @Override
    public String getValuesString() {
        return settings.getValuesString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        final ResolvedNextHopIpFilter other = (ResolvedNextHopIpFilter) obj;
        // Equality is by the address range lists, in order.
        return this.getValuesList().equals(other.getValuesList());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The hash comes only from the inner filter's hashCode.
        hash = 67 * hash + (this.settings != null ? this.settings.hashCode() : 0);
        return hash;
    }

}
