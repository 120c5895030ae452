/*
 * Declares how the site of an IPv4 address is found, separately for flow sources (optionally
 * qualified by the exporting device) and for destinations (optionally qualified by a next-hop
 * address). Implementers supply only resolveSourceSite and resolveDestSite. The name-returning
 * defaults delegate to those two methods and turn a null lookup into a null name.
 */
package com.melritix.lanet.commons.core.site.resolver;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface SiteResolver {

    /**
     * Attempts to resolve the source site name for the specified address.
     */
    default String resolveSourceSiteName(final Ipv4Address sourceAddress) {
        // Passes a null exporter, so implementations of resolveSourceSite must accept null for
        // that argument.
        return resolveSourceSiteName(sourceAddress, null);
    }

    default String resolveSourceSiteName(final Ipv4Address sourceAddress, final DeviceSerial exporter) {
        SiteAddressLookup siteAddressLookup = resolveSourceSite(sourceAddress, exporter);
        return siteAddressLookup != null ? siteAddressLookup.getSiteName() : null;
    }

    SiteAddressLookup resolveSourceSite(Ipv4Address sourceAddress, DeviceSerial exporter);

    /**
     * Attempts to resolve the destination site name for the specified address.
     */
    default String resolveDestSiteName(final Ipv4Address destAddress) {
        // Passes a null next hop, so resolveDestSite must tolerate null for that argument.
        return resolveDestSiteName(destAddress, null);
    }

    default String resolveDestSiteName(final Ipv4Address destAddress, final Ipv4Address nextHopAddress) {
        SiteAddressLookup siteAddressLookup = resolveDestSite(destAddress, nextHopAddress);
        return siteAddressLookup != null ? siteAddressLookup.getSiteName() : null;
    }

    SiteAddressLookup resolveDestSite(Ipv4Address destAddress, Ipv4Address nextHopAddress);
}
