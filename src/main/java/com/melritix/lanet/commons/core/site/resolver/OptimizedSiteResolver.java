/*
 * Resolves addresses to sites through structures built once in the constructor. These are a range
 * map from contiguous address pieces to the winning site range, per-data-center maps keyed by
 * exporter device or WAN address, and two lists of ranges too fragmented to expand. Sites are
 * ranked by case-insensitive name, and the lower priority number wins. Each lookup first tries the
 * data-center structures for the given exporter or next hop, then falls back to the general ones.
 * The lists are sorted by priority, so scans stop at the first entry that cannot beat the current
 * best.
 */
package com.melritix.lanet.commons.core.site.resolver;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class OptimizedSiteResolver implements SiteResolver {
    /**
     * The largest number of contiguous pieces a range may split into and still be put into the
     * range maps. Ranges with more pieces are kept for linear scanning.
     */
    private static final int DEFAULT_RANGE_EXPANSION_LIMIT = 32;

    /**
     * Each contiguous piece maps to the highest-priority expanded range covering it, because the
     * constructor's later puts overwrite earlier ones.
     */
    private final RangeMap<Ipv4Address, SiteAddressRange> addressToSiteMap;
    /**
     * Holds entries only for data-center sites that list devices and have at least one expanded
     * range. resolveSourceSite consults it with the exporter.
     */
    private final ImmutableMap<DeviceSerial, SiteAddressRangeMap> deviceToDataCenterSiteAddressRangeMap;
    /**
     * Built like the device map but keyed by WAN address. resolveDestSite consults it with the
     * next hop.
     */
    private final ImmutableMap<Ipv4Address, SiteAddressRangeMap> wanAddressToDataCenterSiteAddressRangeMap;
    /**
     * Ranges that split into more pieces than the expansion limit, ordered by ascending priority
     * number so scans can break early.
     */
    private final ImmutableList<SiteAddressRange> unexpandedRanges;
    /**
     * The data-center subset of unexpandedRanges, in the same order. Entries are added for every
     * data-center site, whatever its devices or WAN addresses.
     */
    private final ImmutableList<SiteAddressRange> unexpandedDataCenterRanges;

    public OptimizedSiteResolver(List<SiteInfo> sites) {
        this(sites, DEFAULT_RANGE_EXPANSION_LIMIT);
    }

    OptimizedSiteResolver(List<SiteInfo> sites, int rangeExpansionLimit) {
        ValidationUtils.checkNull(sites);

        // Sorting a copy leaves the caller's list untouched. Each site's index in the sorted list
        // becomes its priority, with 0 the strongest.
        List<SiteInfo> sortedSites = new ArrayList<>(sites);
        //order by siteName
        sortedSites.sort(Comparator.comparing(SiteInfo::getSiteName, String.CASE_INSENSITIVE_ORDER));

        final RangeMap<Ipv4Address, SiteAddressRange> addressToSiteMap = TreeRangeMap.create();
        final ImmutableMapBuilder<DeviceSerial, SiteAddressRangeMap> deviceToDataCenterSiteAddressRangesMap = new ImmutableMapBuilder<>();
        final ImmutableMapBuilder<Ipv4Address, SiteAddressRangeMap> wanAddressToDataCenterSiteAddressRangesMap = new ImmutableMapBuilder<>();
        final ImmutableListBuilder<SiteAddressRange> unexpandedRanges = new ImmutableListBuilder<>();
        final ImmutableListBuilder<SiteAddressRange> unexpandedDataCenterRanges = new ImmutableListBuilder<>();

        // Walking from the weakest site to the strongest lets each stronger site's put overwrite
        // overlapping pieces already in the range maps. Example: Alpha (priority 0) covers a wide
        // range and Beta (priority 1) a narrower range inside it. Beta is put first and Alpha's
        // put then replaces it, so addresses in the narrow range map to Alpha.
        for (int priority = sortedSites.size() - 1; priority >= 0; priority--) {
            SiteInfo site = sortedSites.get(priority);

            // A per-site map is needed only when the site can be selected by an exporter device or
            // a next-hop WAN address.
            RangeMap<Ipv4Address, IpAddressRange> dataCenterAddressRangeMap =
                (site.isDataCenter()
                    && (!site.getDevices().isEmpty() || !site.getWanAddresses().isEmpty()))
                    ? TreeRangeMap.create() : null;

            for (IpAddressRange range : site.getAddressRanges()) {
                List<Range<Ipv4Address>> contiguousRanges = range.asGuavaIpv4AddressRanges();

                // Ranges with few contiguous pieces go into the tree-based range maps. Other
                // ranges are kept whole and checked with contains during each lookup.
                if (contiguousRanges.size() <= rangeExpansionLimit) { // TODO Does this test make sense??
                    for (Range<Ipv4Address> contiguousRange : contiguousRanges) {
                        addressToSiteMap.put(contiguousRange, new SiteAddressRange(site, range, priority));


                        if (dataCenterAddressRangeMap != null) {
                            // Maps each piece back to its original range, so a lookup reports the
                            // range as configured.
                            dataCenterAddressRangeMap.put(contiguousRange, range);
                        }
                    }
                } else {
                    SiteAddressRange siteAddressRange = new SiteAddressRange(site, range, priority);
                    // Prepending while priority falls leaves the list in ascending priority order,
                    // which the early break in the scans depends on.
                    unexpandedRanges.add(0, siteAddressRange);

                    if (site.isDataCenter()) {
                        unexpandedDataCenterRanges.add(0, siteAddressRange);
                    }
                }
            }

            // A data-center site whose ranges were all unexpanded gets no per-site map. It is
            // reached only through unexpandedDataCenterRanges.
            if (dataCenterAddressRangeMap != null && !dataCenterAddressRangeMap.asMapOfRanges().isEmpty()) {
                // One map object serves every device and WAN address of the site.
                SiteAddressRangeMap siteAddressRangeMap = new SiteAddressRangeMap(site, dataCenterAddressRangeMap, priority);

                for (DeviceSerial device : site.getDevices()) {
                    deviceToDataCenterSiteAddressRangesMap.put(device, siteAddressRangeMap);
                }

                for (Ipv4Address wanAddress : site.getWanAddresses()) {
                    wanAddressToDataCenterSiteAddressRangesMap.put(wanAddress, siteAddressRangeMap);
                }
            }
        }


        this.addressToSiteMap = addressToSiteMap;
        this.deviceToDataCenterSiteAddressRangeMap = deviceToDataCenterSiteAddressRangesMap.freeze();
        this.wanAddressToDataCenterSiteAddressRangeMap = wanAddressToDataCenterSiteAddressRangesMap.freeze();
        this.unexpandedRanges = unexpandedRanges.freeze();
        this.unexpandedDataCenterRanges = unexpandedDataCenterRanges.freeze();
    }

    /**
     * Prefers a data-center site that lists the exporter, taking the best priority among its
     * expanded and unexpanded ranges. Only when no such site contains the address does it fall
     * back to all sites. A data-center match is returned even when a site that is not a data
     * center has a better priority.
     */
    @Override
    public SiteAddressLookup resolveSourceSite(Ipv4Address sourceAddress, DeviceSerial exporter) {
        ValidationUtils.checkNull(sourceAddress);

        SiteAddressRange bestMatch = null;

        if (exporter != null) {
            SiteAddressRangeMap siteAddressRangeMap = this.deviceToDataCenterSiteAddressRangeMap.get(exporter);

            // TODO. If two site have the same address range and are bound to the same device, which one will match ?.
            IpAddressRange addressRange;
            if (siteAddressRangeMap != null && (addressRange = siteAddressRangeMap.getAddressRangeMap().get(sourceAddress)) != null) {
                bestMatch = new SiteAddressRange(siteAddressRangeMap.getSiteInfo(), addressRange, siteAddressRangeMap.getPriority());
            }
        }

        int bestPriority = (bestMatch != null)
            ? bestMatch.getPriority()
            : Integer.MAX_VALUE;

        if (exporter != null) {
            for (SiteAddressRange entry : unexpandedDataCenterRanges) {
                // See if we already have a better match and exit early.
                if (entry.getPriority() >= bestPriority) {
                    break;
                }

                // Unexpanded data-center ranges are not grouped by device, so the exporter's
                // membership in the site is checked for each entry.
                if (entry.getSiteInfo().getDevices().contains(exporter) && entry.getAddressRange().contains(sourceAddress)) {
                    bestMatch = entry;
                    break;
                }
            }
        }

        // Reached when there is no exporter, or when no data-center site lists the exporter and
        // contains the address.
        if (bestMatch == null) {
            // Yields the strongest expanded range. The scan below replaces it only with an
            // unexpanded range of strictly better priority.
            bestMatch = this.addressToSiteMap.get(sourceAddress);

            bestPriority = (bestMatch != null)
                ? bestMatch.getPriority()
                : Integer.MAX_VALUE;

            for (SiteAddressRange entry : unexpandedRanges) {
                // See if we already have a better match and exit early.
                if (entry.getPriority() >= bestPriority) {
                    break;
                }

                if (entry.getAddressRange().contains(sourceAddress)) {
                    bestMatch = entry;
                    break;
                }
            }
        }

        return (bestMatch != null)
            ? new SiteAddressLookup(bestMatch.getSiteName(), bestMatch.getAddressRange())
            : null;
    }

    /**
     * Mirrors resolveSourceSite, except that the next hop selects data-center sites by WAN
     * address. It adds a fallback for internet destinations when nothing matched.
     */
    @Override
    public SiteAddressLookup resolveDestSite(Ipv4Address destAddress, Ipv4Address nextHopAddress) {
        ValidationUtils.checkNull(destAddress);

        SiteAddressRange bestMatch = null;

        if (nextHopAddress != null) {
            SiteAddressRangeMap siteAddressRangeMap = this.wanAddressToDataCenterSiteAddressRangeMap.get(nextHopAddress);

            // TODO. If two site have the same address range and are bound to the same device, which one will match ?.
            IpAddressRange addressRange;
            if (siteAddressRangeMap != null && (addressRange = siteAddressRangeMap.getAddressRangeMap().get(destAddress)) != null) {
                bestMatch = new SiteAddressRange(siteAddressRangeMap.getSiteInfo(), addressRange, siteAddressRangeMap.getPriority());
            }
        }

        int bestPriority = (bestMatch != null)
            ? bestMatch.getPriority()
            : Integer.MAX_VALUE;

        if (nextHopAddress != null) {
            for (SiteAddressRange entry : unexpandedDataCenterRanges) {
                // See if we already have a better match and exit early.
                if (entry.getPriority() >= bestPriority) {
                    break;
                }

                if (entry.getSiteInfo().getWanAddresses().contains(nextHopAddress) && entry.getAddressRange().contains(destAddress)) {
                    bestMatch = entry;
                    break;
                }
            }
        }

        if (bestMatch == null) {
            bestMatch = this.addressToSiteMap.get(destAddress);

            bestPriority = (bestMatch != null)
                ? bestMatch.getPriority()
                : Integer.MAX_VALUE;

            for (SiteAddressRange entry : unexpandedRanges) {
                // See if we already have a better match and exit early.
                if (entry.getPriority() >= bestPriority) {
                    break;
                }

                if (entry.getAddressRange().contains(destAddress)) {
                    bestMatch = entry;
                    break;
                }
            }
        }

        // If all searches have failed, we fallback to searching for an "Internet" site
        if (bestMatch == null && nextHopAddress != null && SiteHelperUtils.isInternetSite(destAddress)) {
            // The lookup returned here carries no address range. A null name from
            // resolveDestSiteName, inherited from SiteResolver, yields no lookup at all.
            String siteName = resolveDestSiteName(nextHopAddress);
            return (siteName != null) ? new SiteAddressLookup(siteName, null) : null;
        }

        // Else, we returns whatever data is available
        return (bestMatch != null)
            ? new SiteAddressLookup(bestMatch.getSiteName(), bestMatch.getAddressRange())
            : null;
    }

    /**
     * A site paired with one configured range and the site's priority. It is the value type stored
     * in the range map and in the unexpanded lists.
     */
    @Immutable
    private static class SiteAddressRange {
        private final SiteInfo siteInfo;
        private final IpAddressRange addressRange;
        private final int priority;

        public SiteAddressRange(SiteInfo siteInfo, IpAddressRange addressRange, int priority) {
            ValidationUtils.checkNull(siteInfo);
            ValidationUtils.checkNull(addressRange);

            this.priority = priority;
            this.siteInfo = siteInfo;
            this.addressRange = addressRange;
        }

        public String getSiteName() {
            return this.siteInfo.getSiteName();
        }

        public SiteInfo getSiteInfo() {
            return this.siteInfo;
        }

        public IpAddressRange getAddressRange() {
            return this.addressRange;
        }

        public int getPriority() {
            return this.priority;
        }
    }

    /**
     * A data-center site paired with its own map from contiguous pieces to configured ranges. The
     * site's devices and WAN addresses all share this one object.
     */
    @Immutable
    private static class SiteAddressRangeMap {
        private final SiteInfo siteInfo;
        private final RangeMap<Ipv4Address, IpAddressRange> addressRangeMap;
        private final int priority;

        public SiteAddressRangeMap(SiteInfo siteInfo, RangeMap<Ipv4Address, IpAddressRange> addressRangeMap, int priority) {
            ValidationUtils.checkNull(siteInfo);
            ValidationUtils.checkNull(addressRangeMap);

            this.priority = priority;
            this.siteInfo = siteInfo;
            this.addressRangeMap = addressRangeMap;
        }

        public String getSiteName() {
            return this.siteInfo.getSiteName();
        }

        public SiteInfo getSiteInfo() {
            return this.siteInfo;
        }

        public RangeMap<Ipv4Address, IpAddressRange> getAddressRangeMap() {
            return this.addressRangeMap;
        }

        public int getPriority() {
            return this.priority;
        }
    }
}
