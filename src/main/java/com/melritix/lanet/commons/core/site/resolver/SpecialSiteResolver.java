/*
 * Classifies an address without any site data. Addresses in IpUtils' private address set map to
 * the unknown-site lookup and all others map to the internet-site lookup, for sources and
 * destinations alike. The exporter and next-hop arguments are ignored.
 */
package com.melritix.lanet.commons.core.site.resolver;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.domain.ip.IpUtils;

public final class SpecialSiteResolver implements SiteResolver {

    @Override
    public SiteAddressLookup resolveSourceSite(final Ipv4Address sourceAddress, final DeviceSerial exporter
    ) {

        // Only the address must be non-null. A null exporter, as passed by the SiteResolver
        // defaults, is accepted.
        ValidationUtils.checkNull(sourceAddress);

        return IpUtils.getPrivateIpAddressSet().contains(sourceAddress)
            ? SiteHelperUtils.UNKNOWN_SITE_ADDRESS_LOOKUP
            : SiteHelperUtils.INTERNET_SITE_ADDRESS_LOOKUP;
    }

    @Override
    public SiteAddressLookup resolveDestSite(Ipv4Address destAddress, Ipv4Address nextHopAddress) {

        // As with sources, the result depends only on whether the address is private, never on the
        // next hop.
        ValidationUtils.checkNull(destAddress);

        return IpUtils.getPrivateIpAddressSet().contains(destAddress)
                ? SiteHelperUtils.UNKNOWN_SITE_ADDRESS_LOOKUP
                : SiteHelperUtils.INTERNET_SITE_ADDRESS_LOOKUP;

    }
}
