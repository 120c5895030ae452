/*
 * Resolves a site by scanning every site's ranges in case-insensitive name order on each call,
 * with no precomputed index. A data-center site that contains the address and lists the exporter
 * or next hop is returned at once. Otherwise the first site in name order that contains the
 * address wins. Destination lookups add a fallback for internet addresses, resolved by next hop
 * alone.
 */
package com.melritix.lanet.commons.core.site.resolver;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.Comparator;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Simple site resolver implemented using iterative address range comparison loops.
 */
@Immutable
public final class SimpleSiteResolver implements SiteResolver {
    private final ImmutableList<SiteInfo> sites;

    public SimpleSiteResolver(List<SiteInfo> sites) {
        ValidationUtils.checkNull(sites);

        // TODO. Is this ordering really useful?.

        ImmutableListBuilder<SiteInfo> sorted = new ImmutableListBuilder<>(sites);

        // Name order decides which site wins when several contain the address and none is a
        // data-center match for the given device or next hop.
        sorted.sort(Comparator.comparing(SiteInfo::getSiteName, String.CASE_INSENSITIVE_ORDER));

        this.sites = sorted.freeze();
    }

    /**
     * Example: Alpha, not a data center, has a wide range, and Beta, a data center listing device
     * D, has a range inside it. An address in both resolves to Beta when exported by D and to
     * Alpha otherwise.
     */
    @Override
    public SiteAddressLookup resolveSourceSite(Ipv4Address sourceAddress, DeviceSerial exporter) {
        ValidationUtils.checkNull(sourceAddress);

        String firstSiteMatchingAddressRange = null;
        IpAddressRange firstMatchedAddressRange = null;

        for (SiteInfo site : sites) {
            IpAddressRange matchedAddressRange = null;

            // Only the site's first containing range is kept, so the lookup reports that range
            // even if a later range of the same site also contains the address.
            for (IpAddressRange addressRange : site.getAddressRanges()) {
                if (addressRange.contains(sourceAddress)) {
                    matchedAddressRange = addressRange;
                    break;
                }
            }

            if (matchedAddressRange != null) {
                if (site.isDataCenter() && exporter != null && site.getDevices().contains(exporter)) {
                    return new SiteAddressLookup(site.getSiteName(), matchedAddressRange);
                } else if (firstSiteMatchingAddressRange == null) {
                    // Only the first ordinary match is kept. The loop still continues, because a
                    // later data-center site may match the exporter.
                    firstSiteMatchingAddressRange = site.getSiteName();
                    firstMatchedAddressRange = matchedAddressRange;
                }
            }
        }

        return (firstSiteMatchingAddressRange != null)
            ? new SiteAddressLookup(firstSiteMatchingAddressRange, firstMatchedAddressRange)
            : null;
    }

    @Override
    public SiteAddressLookup resolveDestSite(Ipv4Address destAddress, Ipv4Address nextHopAddress) {
        ValidationUtils.checkNull(destAddress);

        String firstSiteMatchingAddressRange = null;
        IpAddressRange firstMatchedAddressRange = null;

        for (SiteInfo site : sites) {
            IpAddressRange matchedAddressRange = null;

            for (IpAddressRange addressRange : site.getAddressRanges()) {
                if (addressRange.contains(destAddress)) {
                    matchedAddressRange = addressRange;
                    break;
                }
            }

            if (matchedAddressRange != null) {
                if (site.isDataCenter() && nextHopAddress != null && site.getWanAddresses().contains(nextHopAddress)) {
                    return new SiteAddressLookup(site.getSiteName(), matchedAddressRange);
                } else if (firstSiteMatchingAddressRange == null) {
                    firstSiteMatchingAddressRange = site.getSiteName();
                    firstMatchedAddressRange = matchedAddressRange;
                }
            }
        }

        // Runs only when no site contained the destination. The lookup carries the name from
        // resolveDestSiteName, inherited from SiteResolver, and no range.
        if (firstSiteMatchingAddressRange == null && nextHopAddress != null && SiteHelperUtils.isInternetSite(destAddress)) {
            String siteName = resolveDestSiteName(nextHopAddress);
            return (siteName != null) ? new SiteAddressLookup(siteName,null) : null;
        }


        return (firstSiteMatchingAddressRange != null)
            ? new SiteAddressLookup(firstSiteMatchingAddressRange, firstMatchedAddressRange)
            : null;
    }
}
