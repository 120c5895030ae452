/*
 * Rebuilds an IP address source/destination filter from a match type and two value texts, so the
 * inner filter is always a freshly parsed IPv4 or IPv6 filter picked by the version. Every public
 * factory funnels into the private constructor, which first merges the texts for
 * SOURCE_OR_DESTINATION and then parses. All getters read the inner filter. The two list getters
 * also drop repeated ranges but keep the order in which each range first appears.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress.IpAddressVersion;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class ResolvedIpAddressSourceDestinationFilter implements ResolvedSourceDestinationMatchingFilter<IpAddressRange>, Serializable {

    /**
     * Parsed inner filter that every getter and equals reads; set once in the constructor and not
     * replaced.
     */
    private final ResolvedSourceDestinationMatchingFilter<IpAddressRange> settings;
    /**
     * Version requested by the caller; it selects the parser and is returned by getIpVersion, but
     * equals and hashCode ignore it.
     */
    private final IpAddressVersion ipVersion;

    private ResolvedIpAddressSourceDestinationFilter(SourceDestinationMatchType sourceDestinationMatchType, IpAddressVersion ipVersion, String sourceIpString, String destIpString) {
        ValidationUtils.checkNull(sourceDestinationMatchType);
        ValidationUtils.checkNull(ipVersion);
        ValidationUtils.checkNull(sourceIpString);
        ValidationUtils.checkNull(destIpString);

        if (sourceDestinationMatchType == SourceDestinationMatchType.SOURCE_OR_DESTINATION) {
            sourceIpString = sourceIpString + " " + destIpString;
            destIpString = "";
        }

        this.ipVersion = ipVersion;
        // Any version other than IPV6 reaches the IPv4 parser through the default branch.
        switch (ipVersion) {
            case IPV6:
                this.settings = Ipv6AddressSourceDestinationFilter.newInstance(sourceDestinationMatchType, sourceIpString, destIpString);
                break;
            case IPV4:
            default:
                this.settings = Ipv4AddressSourceDestinationFilter.newInstance(sourceDestinationMatchType, sourceIpString, destIpString);
        }
    }

    public static ResolvedIpAddressSourceDestinationFilter newInstance(SourceDestinationMatchType sourceDestinationMatchType, IpAddressVersion ipVersion, String sourceIpString, String destIpString) {
        return new ResolvedIpAddressSourceDestinationFilter(sourceDestinationMatchType, ipVersion, sourceIpString, destIpString);
    }

    /**
     * Only the given filter's match type and texts are used, and IPV4 is fixed; the argument
     * object itself is not kept.
     */
    public static ResolvedIpAddressSourceDestinationFilter newInstance(Ipv4AddressSourceDestinationFilter ipv4AddressSourceDestinationFilter) {
        ValidationUtils.checkNull(ipv4AddressSourceDestinationFilter);
        return new ResolvedIpAddressSourceDestinationFilter(
                ipv4AddressSourceDestinationFilter.getMatchType(),
                IpAddressVersion.IPV4,
                ipv4AddressSourceDestinationFilter.getSourceValuesString(),
                ipv4AddressSourceDestinationFilter.getDestinationValuesString()
        );
    }

    /**
     * Same as the IPv4 overload but with IPV6 fixed, so the texts are re-parsed as IPv6.
     */
    public static ResolvedIpAddressSourceDestinationFilter newInstance(Ipv6AddressSourceDestinationFilter ipv6AddressSourceDestinationFilter) {
        ValidationUtils.checkNull(ipv6AddressSourceDestinationFilter);
        return new ResolvedIpAddressSourceDestinationFilter(
                ipv6AddressSourceDestinationFilter.getMatchType(),
                IpAddressVersion.IPV6,
                ipv6AddressSourceDestinationFilter.getSourceValuesString(),
                ipv6AddressSourceDestinationFilter.getDestinationValuesString()
        );
    }

    /**
     * The version comes from the first source range, else the first destination range, else IPV4.
     * For example, with an empty source list and a first destination range of IPv6, the result is
     * IPV6. Only that one element is checked before both texts are parsed under the chosen
     * version.
     */
    public static ResolvedIpAddressSourceDestinationFilter newInstance(SourceDestinationMatchingFilter<IpAddressRange> ipAddressSourceDestinationFilter) {
        ValidationUtils.checkNull(ipAddressSourceDestinationFilter);
        IpAddressVersion ipAddressVersion = IpAddressVersion.IPV4;
        if (ipAddressSourceDestinationFilter.getSourceValuesList().size() > 0) {
            ipAddressVersion = ipAddressSourceDestinationFilter.getSourceValuesList().get(0).getIpVersion();
        } else if (ipAddressSourceDestinationFilter.getDestinationValuesList().size() > 0) {
            ipAddressVersion = ipAddressSourceDestinationFilter.getDestinationValuesList().get(0).getIpVersion();
        }
        return new ResolvedIpAddressSourceDestinationFilter(
                ipAddressSourceDestinationFilter.getMatchType(),
                ipAddressVersion,
                ipAddressSourceDestinationFilter.getSourceValuesString(),
                ipAddressSourceDestinationFilter.getDestinationValuesString()
        );
    }

    @Override
    public SourceDestinationMatchType getMatchType() {
        return settings.getMatchType();
    }

    @Override
    public List<IpAddressRange> getSourceValuesList() {
        // A LinkedHashSet removes repeats and keeps first-seen order, so [A, B, A] becomes [A, B].
        // An empty list is returned as given, without a copy.
        List<IpAddressRange> sourceValuesList = settings.getSourceValuesList();
        if (!sourceValuesList.isEmpty()) {
            Set<IpAddressRange> sourceValuesSet = new LinkedHashSet<>(sourceValuesList);
            sourceValuesList = new ArrayList<>(sourceValuesSet);
        }
        return sourceValuesList;
    }

    @Override
    public List<IpAddressRange> getDestinationValuesList() {
        // Same duplicate removal as the source list, applied to the destination ranges.
        List<IpAddressRange> destinationValuesList = settings.getDestinationValuesList();
        if (!destinationValuesList.isEmpty()) {
            Set<IpAddressRange> destinationValuesSet = new LinkedHashSet<>(destinationValuesList);
            destinationValuesList = new ArrayList<>(destinationValuesSet);
        }
        return destinationValuesList;
    }

    @Override
    public String getSourceValuesString() {
        return settings.getSourceValuesString();
    }

    @Override
    public String getDestinationValuesString() {
        return settings.getDestinationValuesString();
    }

    public IpAddressVersion getIpVersion() {
        return ipVersion;
    }

    /**
     * Compares the match type and the inner filters' raw lists, which are not deduplicated here,
     * so order and repeats both count. The IP version is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        final ResolvedIpAddressSourceDestinationFilter other = (ResolvedIpAddressSourceDestinationFilter) obj;
        return settings.getMatchType().equals(other.getMatchType()) &&
                settings.getSourceValuesList().equals(other.settings.getSourceValuesList()) &&
                settings.getDestinationValuesList().equals(other.settings.getDestinationValuesList());
    }

    @Override
    public int hashCode() {
        // The hash is taken only from the inner filter's own hashCode.
        int hash = 3;
        hash = 47 * hash + (this.settings != null ? this.settings.hashCode() : 0);
        return hash;
    }

}
