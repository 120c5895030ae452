/*
 * Decides which configured custom application a flow belongs to, from its URL, NBAR id, addresses,
 * ports and protocol. The constructor gives each application its list index as priority and sorts
 * the applications into three kinds of resolver: one URL resolver, one address/port resolver for
 * applications without NBAR ids, and one address/port resolver per NBAR id. Each resolver builds
 * its lookup structures once at construction, and the lookup methods only read them.
 * resolveCustomApplication takes at most one candidate from each resolver that applies and returns
 * the least of them by PrioritizedCustomApplication's natural order. Address and port lookups use
 * Guava range maps, while URL patterns are bucketed in sorted maps by literal prefix or reversed
 * suffix and then confirmed with a WildcardMatcher.
 */
package com.melritix.lanet.commons.core.customapp;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import net.jcip.annotations.Immutable;

/**
 * All fields are assigned once in the constructor and only read afterwards; each lookup keeps its
 * candidates in a local list.
 */
@Immutable
public final class OptimizedCustomApplicationResolver implements CustomApplicationResolver {
    /**
     * Threshold on how many contiguous Guava ranges one IpAddressRange may split into and still be
     * stored in range maps; a range that splits into, say, 40 pieces exceeds 32 and is kept whole
     * in a list instead.
     */
    private final static int DEFAULT_RANGE_EXPANSION_LIMIT = 32;

    /**
     * Null when no application has a URL definition, and URL matching is then skipped.
     */
    private final CustomAppUrlResolver customAppUrlResolver;
    /**
     * Null when every classic application has NBAR ids; otherwise consulted on every lookup,
     * whatever NBAR id is passed.
     */
    private final OptimizedCustomAppAddressPortResolver noNbarIdOptimizedCustomAppAddressPortResolver;
    /**
     * An application listing several NBAR ids is placed in the resolver of each id.
     */
    private final Map<Long, OptimizedCustomAppAddressPortResolver> nbarIdToOptimizedCustomAppAddressPortResolverMap;
    /**
     * Immutable copy of the constructor's list, in its original index order.
     */
    private final ImmutableList<CustomApplication> applications;
    /**
     * The summary flags are computed once: hasUrls and hasNbarIds from the definitions,
     * hasIpAddressRanges and hasPorts as the OR of every sub-resolver's flags.
     */
    private final boolean hasUrls;
    private final boolean hasIpAddressRanges;
    private final boolean hasPorts;
    private final boolean hasNbarIds;
    /**
     * Uses the default expansion limit of 32 contiguous ranges.
     */
    public OptimizedCustomApplicationResolver(List<CustomApplication> applications) {
        this(applications, DEFAULT_RANGE_EXPANSION_LIMIT);
    }

    /**
     * A null list is rejected by ValidationUtils; rangeExpansionLimit is passed unchanged to every
     * address/port resolver.
     */
    OptimizedCustomApplicationResolver(List<CustomApplication> applications, int rangeExpansionLimit) {
        ValidationUtils.checkNull(applications);
        List<PrioritizedCustomApplication> urlCustomApplications = new ArrayList<>();
        List<PrioritizedCustomApplication> noNbarIdCustomApplications = new ArrayList<>();
        Map<Long, List<PrioritizedCustomApplication>> nbarIdToCustomApplicationListMap = new HashMap<>();
        boolean hasUrls = false;
        boolean hasIpAddressRanges = false;
        boolean hasPorts = false;
        boolean hasNbarIds = false;

        // go through the list backwards; the list index is the priority
        for (int priority = applications.size() - 1; priority >= 0; priority--) {
            // Walking from the last index down fills every bucket list highest index first; the
            // sub-resolvers depend on this, because where they overwrite or prepend, the entry
            // added last, which has the lower index, ends up on top.
            CustomApplication application = applications.get(priority);
            // URL definitions go only to the URL resolver; their classic definition is never read.
            if (application.isUrlDefinition()) {
                hasUrls = true;
                urlCustomApplications.add(new PrioritizedCustomApplication(priority, application));
            } else {
                CustomApplicationClassicDefinition classicDefinition = application.getClassicDefinition();
                Set<Long> nbarIds = classicDefinition.getNbarIds();
                // A null and an empty NBAR id set are treated the same.
                if (nbarIds == null || nbarIds.isEmpty()) {
                    noNbarIdCustomApplications.add(new PrioritizedCustomApplication(priority, application));
                } else {
                    hasNbarIds = true;
                    for (Long nbarId : nbarIds) {
                        // Each id gets its own wrapper carrying the same priority and application.
                        nbarIdToCustomApplicationListMap.computeIfAbsent(nbarId, app -> new ArrayList<>()).add(new PrioritizedCustomApplication(priority, application));
                    }
                }
            }
        }

        // Built only when there is at least one URL application, so lookups can skip URL matching
        // with a null check.
        customAppUrlResolver = urlCustomApplications.isEmpty() ? null : new CustomAppUrlResolver(urlCustomApplications);

        ImmutableMapBuilder<Long, OptimizedCustomAppAddressPortResolver> resolverMapBuilder = new ImmutableMapBuilder<>();
        for (Map.Entry<Long, List<PrioritizedCustomApplication>> entry : nbarIdToCustomApplicationListMap.entrySet()) {
            // Each id's list keeps the descending-index order built above.
            OptimizedCustomAppAddressPortResolver resolver = new OptimizedCustomAppAddressPortResolver(entry.getValue(), rangeExpansionLimit);
            resolverMapBuilder.put(entry.getKey(), resolver);
            // The flags reflect what the resolvers found in the definitions, not just whether any
            // resolver exists.
            hasIpAddressRanges |= resolver.hasIpAddressRanges();
            hasPorts |= resolver.hasPorts();
        }
        // Built only when needed; its flags are merged the same way as the per-id resolvers'.
        noNbarIdOptimizedCustomAppAddressPortResolver = noNbarIdCustomApplications.isEmpty() ? null : new OptimizedCustomAppAddressPortResolver(noNbarIdCustomApplications, rangeExpansionLimit);
        if (noNbarIdOptimizedCustomAppAddressPortResolver != null) {
            hasIpAddressRanges |= noNbarIdOptimizedCustomAppAddressPortResolver.hasIpAddressRanges();
            hasPorts |= noNbarIdOptimizedCustomAppAddressPortResolver.hasPorts();
        }
        // Frozen into an ImmutableMap so the id lookup table is fixed after construction.
        nbarIdToOptimizedCustomAppAddressPortResolverMap = resolverMapBuilder.freeze();

        this.applications = CollectionUtils.toImmutableList(applications);
        this.hasUrls = hasUrls;
        this.hasIpAddressRanges = hasIpAddressRanges;
        this.hasPorts = hasPorts;
        this.hasNbarIds = hasNbarIds;
    }

    @Override
    public List<CustomApplication> getCustomApplications() {
        return applications;
    }

    @Override
    public boolean hasUrls() {
        return hasUrls;
    }

    @Override
    public boolean hasIpAddressRanges() {
        return hasIpAddressRanges;
    }

    @Override
    public boolean hasPorts() {
        return hasPorts;
    }

    @Override
    public boolean hasNbarIds() {
        return hasNbarIds;
    }

    /**
     * Gathers at most one candidate from the URL resolver, one from the resolver for applications
     * without NBAR ids and one from the given NBAR id's resolver, then picks among them.
     */
    @Override
    public CustomApplication resolveCustomApplication(Ipv4Address sourceAddress, Ipv4Address destAddress, Integer sourcePort, Integer destPort, Integer protocol, Long nbarId, String url) {
        List<PrioritizedCustomApplication> resolvedApps = new ArrayList<>();

        // A null url skips URL matching, but address and port matching still runs.
        if (url != null && customAppUrlResolver != null) {
            PrioritizedCustomApplication resolvedApp = customAppUrlResolver.resolvePrioritizedCustomApplication(url);
            if (resolvedApp != null) {
                resolvedApps.add(resolvedApp);
            }
        }

        // Applications without NBAR ids can match any flow, with or without an NBAR id.
        if (noNbarIdOptimizedCustomAppAddressPortResolver != null) {
            PrioritizedCustomApplication resolvedApp = noNbarIdOptimizedCustomAppAddressPortResolver.resolvePrioritizedCustomApplication(sourceAddress, destAddress, sourcePort, destPort, protocol);
            if (resolvedApp != null) {
                resolvedApps.add(resolvedApp);
            }
        }

        // A null nbarId, or an id with no resolver, adds no candidate, so applications tied to
        // NBAR ids cannot match then.
        if (nbarId != null) {
            OptimizedCustomAppAddressPortResolver nbarIdOptimizedCustomAppAddressPortResolver = nbarIdToOptimizedCustomAppAddressPortResolverMap.get(nbarId);
            PrioritizedCustomApplication resolvedApp = nbarIdOptimizedCustomAppAddressPortResolver == null ? null : nbarIdOptimizedCustomAppAddressPortResolver.resolvePrioritizedCustomApplication(sourceAddress, destAddress, sourcePort, destPort, protocol);
            if (resolvedApp != null) {
                resolvedApps.add(resolvedApp);
            }
        }

        // Null when no resolver produced a candidate.
        if (resolvedApps.isEmpty()) {
            return null;
        } else if (resolvedApps.size() == 1) {
            // A single candidate is returned without any comparison.
            return resolvedApps.get(0).getCustomApp();
        } else {
            // The list holds two or three elements here, so min() always has a value and get()
            // cannot throw.
            return resolvedApps.stream().min(Comparator.naturalOrder()).get().getCustomApp();
        }
    }

    /**
     * Stores one bucket of classic applications in range maps keyed by address, by protocol and
     * port, or by both, plus lists for address ranges that split into too many pieces to expand.
     */
    @Immutable
    private static final class OptimizedCustomAppAddressPortResolver {
        private final boolean hasIpAddressRanges;
        private final boolean hasPorts;

        // custom apps with no ports
        private final RangeMap<Ipv4Address, PrioritizedCustomApplication> addressAppsMap;
        /**
         * Pairs for applications without ports whose range split into more pieces than the
         * expansion limit, ordered lowest index first.
         */
        private final ImmutableList<ImmutablePair<IpAddressRange, PrioritizedCustomApplication>> addressAppsList;

        // custom apps with ports
        private final ImmutableMap<StandardIpProtocol, RangeMap<Integer, PrioritizedCustomApplication>> protocolPortRangeMap;
        /**
         * Per protocol, port ranges mapped to address range maps, for applications with ports and
         * address ranges within the expansion limit.
         */
        private final ImmutableMap<StandardIpProtocol, RangeMap<Integer, RangeMap<Ipv4Address, PrioritizedCustomApplication>>> protocolPortRangeAddressRangeMap;
        /**
         * Per protocol, port ranges mapped to lists of unexpanded range pairs, for applications
         * with ports and address ranges beyond the limit.
         */
        private final ImmutableMap<StandardIpProtocol, RangeMap<Integer, List<ImmutablePair<IpAddressRange, PrioritizedCustomApplication>>>> protocolPortRangeAddressMap;
        /**
         * Expects its list in descending index order, as the outer constructor builds it; a null
         * list is rejected.
         */
        OptimizedCustomAppAddressPortResolver(List<PrioritizedCustomApplication> prioritizedApplications, int rangeExpansionLimit) {
            ValidationUtils.checkNull(prioritizedApplications);

            RangeMap<Ipv4Address, PrioritizedCustomApplication> addressMap = TreeRangeMap.create();
            ImmutableListBuilder<ImmutablePair<IpAddressRange, PrioritizedCustomApplication>> addressAppsList = new ImmutableListBuilder<>();
            ImmutableMapBuilder<StandardIpProtocol, RangeMap<Integer, PrioritizedCustomApplication>> protocolPortRangeMap = new ImmutableMapBuilder<>();
            ImmutableMapBuilder<StandardIpProtocol, RangeMap<Integer, RangeMap<Ipv4Address, PrioritizedCustomApplication>>> protocolPortRangeAddressRangeMap = new ImmutableMapBuilder<>();
            ImmutableMapBuilder<StandardIpProtocol, RangeMap<Integer, List<ImmutablePair<IpAddressRange, PrioritizedCustomApplication>>>> protocolPortRangeAddressMap = new ImmutableMapBuilder<>();
            boolean hasIpAddressRanges = false;
            boolean hasPorts = false;

            for (PrioritizedCustomApplication entry : prioritizedApplications) {
                // Only classic applications reach this resolver, so the classic definition is read
                // without a check.
                CustomApplicationClassicDefinition classicDefinition = entry.getCustomApp().getClassicDefinition();

                // hasIpAddressRanges needs a non-empty list, but hasPorts is set by any non-null
                // port map.
                if (classicDefinition.getIpAddressRanges() != null && !classicDefinition.getIpAddressRanges().isEmpty()) {
                    hasIpAddressRanges = true;
                }

                if (classicDefinition.getPortMap() != null) {
                    hasPorts = true;
                }

                PortMap portMap = classicDefinition.getPortMap();
                List<IpAddressRange> ipRanges = classicDefinition.getIpAddressRanges();

                // build the protocol+port map
                if (portMap != null && (ipRanges == null || ipRanges.isEmpty())) {
                    // Only applications with ports and no address ranges get here; those with both
                    // go into the combined maps below, and those with neither are stored nowhere.
                    Set<StandardIpProtocol> l4Protocols = portMap.getL4Protocols();
                    for (StandardIpProtocol l4Protocol : l4Protocols) {
                        // One port range map per protocol, created the first time the protocol is
                        // seen.
                        RangeMap<Integer, PrioritizedCustomApplication> portRangeMap = protocolPortRangeMap.get(l4Protocol);
                        if (portRangeMap == null) {
                            portRangeMap = TreeRangeMap.create();
                            protocolPortRangeMap.put(l4Protocol, portRangeMap);
                        }
                        for (PortRange portRange : portMap.getPortRanges()) {
                            Range<Integer> valueRange = portRange.getValueRange();
                            // TreeRangeMap.put replaces any overlapping span, so the application
                            // put last, the lower index, keeps the overlap; A at index 3 with
                            // ports 80 to 90 and then B at index 1 with 85 to 100 leave 80 to 84
                            // with A and 85 to 100 with B.
                            portRangeMap.put(valueRange, entry);
                        }
                    }
                }

                // build the address maps, with or without ports
                if (ipRanges != null) {
                    for (IpAddressRange range : ipRanges) {
                        // The number of contiguous pieces decides between the expanded range maps
                        // and the unexpanded lists.
                        List<Range<Ipv4Address>> contiguousRanges = range.asGuavaIpv4AddressRanges();
                        if (portMap == null) {
                            // Within the limit, every piece maps to this application, and overlaps
                            // are overwritten by lower indices as with ports.
                            if (contiguousRanges.size() <= rangeExpansionLimit) {
                                for (Range<Ipv4Address> contiguousRange : contiguousRanges) {
                                    addressMap.put(contiguousRange, entry);
                                }
                            } else {
                                // Inserting at the front reverses the descending input, so the
                                // finished list runs from the lowest index up.
                                addressAppsList.add(0, new ImmutablePair<>(range, entry));
                            }
                        } else {
                            // Each protocol of the port map gets its own copy of the address data
                            // under the same port ranges.
                            Set<StandardIpProtocol> l4Protocols = portMap.getL4Protocols();
                            for (StandardIpProtocol l4Protocol : l4Protocols) {
                                if (contiguousRanges.size() <= rangeExpansionLimit) {
                                    RangeMap<Integer, RangeMap<Ipv4Address, PrioritizedCustomApplication>> portAddressMap = protocolPortRangeAddressRangeMap.get(l4Protocol);
                                    if (portAddressMap == null) {
                                        portAddressMap = TreeRangeMap.create();
                                        protocolPortRangeAddressRangeMap.put(l4Protocol, portAddressMap);
                                    }

                                    // One address map per application, range and protocol, shared
                                    // by all of its port ranges; aggregateAddressRange copies
                                    // stored maps instead of changing them, so this instance is
                                    // not altered once stored.
                                    RangeMap<Ipv4Address, PrioritizedCustomApplication> addressRangeMap = TreeRangeMap.create();
                                    for (Range<Ipv4Address> contiguousRange : contiguousRanges) {
                                        addressRangeMap.put(contiguousRange, entry);
                                    }

                                    for (PortRange portRange : portMap.getPortRanges()) {
                                        Range<Integer> valueRange = portRange.getValueRange();
                                        // Merges this application's addresses into every port span
                                        // that overlaps valueRange.
                                        aggregateAddressRange(portAddressMap, valueRange, addressRangeMap);
                                    }
                                } else {
                                    // Beyond the limit, the range is kept whole as a pair under
                                    // each of its port ranges.
                                    RangeMap<Integer, List<ImmutablePair<IpAddressRange, PrioritizedCustomApplication>>> portUnexpandedRangeMap = protocolPortRangeAddressMap.get(l4Protocol);
                                    if (portUnexpandedRangeMap == null) {
                                        portUnexpandedRangeMap = TreeRangeMap.create();
                                        protocolPortRangeAddressMap.put(l4Protocol, portUnexpandedRangeMap);
                                    }
                                    for (PortRange portRange : portMap.getPortRanges()) {
                                        Range<Integer> valueRange = portRange.getValueRange();
                                        // Each port range gets the same pair, prepended to any
                                        // lists already stored for overlapping ports.
                                        aggregateAddressList(portUnexpandedRangeMap, valueRange, new ImmutablePair<>(range, entry));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            this.hasIpAddressRanges = hasIpAddressRanges;
            this.hasPorts = hasPorts;
            // Stays a mutable TreeRangeMap, but nothing writes to it after this point.
            this.addressAppsMap = addressMap;
            this.addressAppsList = addressAppsList.freeze();
            this.protocolPortRangeMap = protocolPortRangeMap.freeze();
            this.protocolPortRangeAddressRangeMap = protocolPortRangeAddressRangeMap.freeze();
            this.protocolPortRangeAddressMap = protocolPortRangeAddressMap.freeze();
        }

        /**
         * Splits overlapping port spans so each span lists every pair stored for it, newest first;
         * with [80..90] holding [A], adding B for [85..100] leaves [80..85) with [A], [85..90]
         * with [B, A] and (90..100] with [B].
         */
        private void aggregateAddressList(RangeMap<Integer, List<ImmutablePair<IpAddressRange, PrioritizedCustomApplication>>> portUnexpandedRangeMap, Range<Integer> valueRange, ImmutablePair<IpAddressRange, PrioritizedCustomApplication> addressRangeList) {
            // first, copy all existing ranges overlapping the new range
            RangeMap<Integer, List<ImmutablePair<IpAddressRange, PrioritizedCustomApplication>>> existingRanges = TreeRangeMap.create();
            // subRangeMap clips each overlapping entry to valueRange, so the copy holds only the
            // overlapping parts, taken before the put below replaces them.
            existingRanges.putAll(portUnexpandedRangeMap.subRangeMap(valueRange));

            // add the new range to the range map
            portUnexpandedRangeMap.put(valueRange, Collections.singletonList(addressRangeList));

            // now add the new range to all existing range lists that intersect
            for (Map.Entry<Range<Integer>, List<ImmutablePair<IpAddressRange, PrioritizedCustomApplication>>> entry : existingRanges.asMapOfRanges().entrySet()) {
                Range<Integer> key = entry.getKey();
                List<ImmutablePair<IpAddressRange, PrioritizedCustomApplication>> value = entry.getValue();
                List<ImmutablePair<IpAddressRange, PrioritizedCustomApplication>> newValues = new ArrayList<>();
                newValues.addAll(value);
                // The new pair goes first, so each list runs from the lowest index in this bucket
                // to the highest.
                newValues.add(0, addressRangeList);
                // Putting back only the overlap pieces restores the older pairs that the put above
                // overwrote with a singleton list.
                portUnexpandedRangeMap.put(key, newValues);
            }
        }

        /**
         * Same splitting as aggregateAddressList, but overlapping spans get a new address map that
         * merges the older map with the new one, leaving stored maps unchanged.
         */
        private void aggregateAddressRange(RangeMap<Integer, RangeMap<Ipv4Address, PrioritizedCustomApplication>> portAddressMap, Range<Integer> valueRange, RangeMap<Ipv4Address, PrioritizedCustomApplication> addressRangeMap) {
            // first, copy all existing ranges overlapping the new range
            RangeMap<Integer, RangeMap<Ipv4Address, PrioritizedCustomApplication>> existingRanges = TreeRangeMap.create();
            // Snapshot of the overlapping spans, clipped to valueRange, taken before the put below
            // replaces them.
            existingRanges.putAll(portAddressMap.subRangeMap(valueRange));

            // add the new range to the range map
            portAddressMap.put(valueRange, addressRangeMap);

            // now add the new range to all existing range lists that intersect
            for (Map.Entry<Range<Integer>, RangeMap<Ipv4Address, PrioritizedCustomApplication>> existingEntry : existingRanges.asMapOfRanges().entrySet()) {
                Range<Integer> key = existingEntry.getKey();
                RangeMap<Ipv4Address, PrioritizedCustomApplication> value = existingEntry.getValue();
                RangeMap<Ipv4Address, PrioritizedCustomApplication> newValues = TreeRangeMap.create();
                newValues.putAll(value);
                // The new map is applied second, so where both cover an address the newer
                // application, the lower index, wins.
                newValues.putAll(addressRangeMap);
                portAddressMap.put(key, newValues);
            }
        }

        boolean hasIpAddressRanges() {
            return hasIpAddressRanges;
        }

        boolean hasPorts() {
            return hasPorts;
        }

        /**
         * Each matcher receives the best match found so far and returns the value handed to the
         * next; source and destination ports are tried separately in every port-based step.
         */
        PrioritizedCustomApplication resolvePrioritizedCustomApplication(Ipv4Address sourceAddress, Ipv4Address destAddress, Integer sourcePortNumber, Integer destPortNumber, Integer protocol) {
            PrioritizedCustomApplication bestMatch = null;
            // Starts with the address-only range map for applications without ports.
            bestMatch = CustomApplicationResolverUtils.matchAddressRange(sourceAddress, destAddress, addressAppsMap, bestMatch);
            bestMatch = CustomApplicationResolverUtils.matchPortRange(sourcePortNumber, protocol, protocolPortRangeMap, bestMatch);
            bestMatch = CustomApplicationResolverUtils.matchPortRange(destPortNumber, protocol, protocolPortRangeMap, bestMatch);
            bestMatch = CustomApplicationResolverUtils.matchPortRangeAndAddressRange(sourcePortNumber, protocol, sourceAddress, destAddress, protocolPortRangeAddressRangeMap, bestMatch);
            bestMatch = CustomApplicationResolverUtils.matchPortRangeAndAddressRange(destPortNumber, protocol, sourceAddress, destAddress, protocolPortRangeAddressRangeMap, bestMatch);
            // The unexpanded lists are consulted after all range-map lookups.
            bestMatch = CustomApplicationResolverUtils.matchAddress(sourceAddress, destAddress, addressAppsList, bestMatch);
            bestMatch = CustomApplicationResolverUtils.matchPortRangeAndAddress(sourcePortNumber, protocol, sourceAddress, destAddress, protocolPortRangeAddressMap, bestMatch);
            bestMatch = CustomApplicationResolverUtils.matchPortRangeAndAddress(destPortNumber, protocol, sourceAddress, destAddress, protocolPortRangeAddressMap, bestMatch);
            return bestMatch;
        }
    }

    /**
     * Splits URL patterns by wildcard position so a lookup scans only sorted-map slices that could
     * match, then confirms each with its WildcardMatcher.
     */
    private static final class CustomAppUrlResolver {
        //resolver for url based apps
        private Map<String, PrioritizedCustomApplication> urlLiteralAppMap;
        /**
         * Patterns that both start and end with '*', ordered lowest index first.
         */
        private List<Pair<WildcardMatcher, PrioritizedCustomApplication>> openEnded;
        /**
         * Leading '*' and one literal part; keys are that part reversed, so a suffix search
         * becomes a prefix search.
         */
        private TreeMap<String, Pair<WildcardMatcher, PrioritizedCustomApplication>> singleWildcardOpenStart;
        /**
         * Trailing '*' and one literal part; keys are that part as is.
         */
        private TreeMap<String, Pair<WildcardMatcher, PrioritizedCustomApplication>> singleWildcardOpenEnd;
        /**
         * Leading '*' with several parts; keyed by the last part reversed, allowing several
         * patterns per key.
         */
        private TreeMap<String, List<Pair<WildcardMatcher, PrioritizedCustomApplication>>> multiWildcardOpenStart;
        /**
         * Trailing '*' with several parts; keyed by the first part.
         */
        private TreeMap<String, List<Pair<WildcardMatcher, PrioritizedCustomApplication>>> multiWildcardOpenEnd;
        /**
         * Patterns with '*' only inside: first part, then reversed last part, then every pattern
         * sharing both.
         */
        private TreeMap<String, TreeMap<String, List<Pair<WildcardMatcher, PrioritizedCustomApplication>>>> closeEndedStartThenEndAsKey;

        // initializing shortest lengths at a high number we can be sure gets compared to
        // it will be overridden for any apps that have urls with less than 255 characters
        int singleWildcardShortestEnd = 255;
        /**
         * Each shortest length cuts the lookup key to a prefix that every stored key of that kind
         * extends.
         */
        int singleWildcardShortestStart = 255;
        int multiWildcardShortestEnd = 255;
        int multiWildcardShortestStart = 255;
        int closeEndedShortestStart = 255;
        int closeEndedShortestEnd = 255;

        /**
         * Expects the list in descending index order, as the outer constructor builds it.
         */
        CustomAppUrlResolver(List<PrioritizedCustomApplication> prioritizedApplications) {
            ValidationUtils.checkNull(prioritizedApplications);
            urlLiteralAppMap = new HashMap<>();
            openEnded = new ArrayList<>();
            singleWildcardOpenEnd = new TreeMap<>();
            singleWildcardOpenStart = new TreeMap<>();
            multiWildcardOpenStart = new TreeMap<>();
            multiWildcardOpenEnd = new TreeMap<>();
            closeEndedStartThenEndAsKey = new TreeMap<>();

            for (PrioritizedCustomApplication entry : prioritizedApplications) {
                CustomApplicationUrlDefinition urlDefinition = entry.getCustomApp().getUrlDefinition();
                Set<String> urls = urlDefinition.getUrls();
                for (String url : urls) {
                    // For a duplicate literal URL the later put wins, which is the lower index.
                    if (!url.contains("*")) {
                        urlLiteralAppMap.put(url, entry);
                    } else {
                        // "*ab*cd" splits to ["", "ab", "cd"] and remove drops the one leading
                        // empty string, giving ["ab", "cd"]; split already drops trailing empties,
                        // so "ab*" gives ["ab"].
                        List<String> parts = new ArrayList<>(Arrays.asList(url.split("\\*")));
                        parts.remove("");
                        if (parts.size() > 0) { // urls made only of '*' are ignored
                            WildcardMatcher wildcardMatcher = new WildcardMatcher(url);
                            if (url.startsWith("*") && url.endsWith("*")) {
                                // Prepending leaves the list lowest index first, which the
                                // first-match break at lookup relies on.
                                openEnded.add(0, new ImmutablePair<WildcardMatcher, PrioritizedCustomApplication>(wildcardMatcher, entry));
                            } else if (url.startsWith("*")) {
                                // The last part is the literal suffix the URL must end with.
                                String key = parts.get(parts.size() - 1);
                                String reverseKey = new StringBuilder().append(key).reverse().toString(); // this way the end of url string can be searched like a start of a string
                                if (parts.size() == 1) {    //single wildcard, only 1 part after the leading '*'
                                    if (key.length() < singleWildcardShortestEnd) {
                                        singleWildcardShortestEnd = key.length();
                                    }
                                    // One pair per key: a later pattern with the same suffix
                                    // replaces the earlier one, so the lower index is kept.
                                    singleWildcardOpenStart.put(reverseKey, new ImmutablePair<WildcardMatcher, PrioritizedCustomApplication>(wildcardMatcher, entry));
                                } else {                    // multiple wildcards, multiple parts after the leading '*'
                                    if (key.length() < multiWildcardShortestEnd) {
                                        multiWildcardShortestEnd = key.length();
                                    }
                                    // getOrDefault may return a fresh list, so the put after it is
                                    // needed to store it.
                                    List<Pair<WildcardMatcher, PrioritizedCustomApplication>> pairs = multiWildcardOpenStart.getOrDefault(reverseKey, new ArrayList<>());
                                    pairs.add(new ImmutablePair<WildcardMatcher, PrioritizedCustomApplication>(wildcardMatcher, entry));
                                    multiWildcardOpenStart.put(reverseKey, pairs);
                                }
                            } else if (url.endsWith("*")) {
                                String key = parts.get(0);
                                if (parts.size() == 1) {    //single wildcard, only 1 part before the trailing '*'
                                    if (key.length() < singleWildcardShortestStart) {
                                        singleWildcardShortestStart = key.length();
                                    }
                                    // As with open-start patterns, a same-prefix pattern added
                                    // later replaces the earlier one.
                                    singleWildcardOpenEnd.put(key, new ImmutablePair<WildcardMatcher, PrioritizedCustomApplication>(wildcardMatcher, entry));
                                } else {                    // multiple wildcards, multiple parts before the trailing '*'
                                    if (key.length() < multiWildcardShortestStart) {
                                        multiWildcardShortestStart = key.length();
                                    }
                                    List<Pair<WildcardMatcher, PrioritizedCustomApplication>> pairs = multiWildcardOpenEnd.getOrDefault(key, new ArrayList<>());
                                    pairs.add(new ImmutablePair<WildcardMatcher, PrioritizedCustomApplication>(wildcardMatcher, entry));
                                    multiWildcardOpenEnd.put(key, pairs);
                                }
                            } else {        // closed ended pattern, has '*' in between the start of the string and the end of string
                                // The first part is the literal prefix, and the last part,
                                // reversed, is the literal suffix.
                                String startKey = parts.get(0);
                                if (startKey.length() < closeEndedShortestStart) {
                                    closeEndedShortestStart = startKey.length();
                                }
                                // The inner map and list may be new, so both are put back below.
                                TreeMap<String, List<Pair<WildcardMatcher, PrioritizedCustomApplication>>> endAsKey = closeEndedStartThenEndAsKey.getOrDefault(startKey, new TreeMap<>());

                                String endKey = parts.get(parts.size() - 1);
                                String reverseEndKey = new StringBuilder().append(endKey).reverse().toString();
                                if (endKey.length() < closeEndedShortestEnd) {
                                    closeEndedShortestEnd = endKey.length();
                                }
                                List<Pair<WildcardMatcher, PrioritizedCustomApplication>> startThenEndAsKey = endAsKey.getOrDefault(reverseEndKey, new ArrayList<>());
                                startThenEndAsKey.add(new ImmutablePair<WildcardMatcher, PrioritizedCustomApplication>(wildcardMatcher, entry));
                                endAsKey.put(reverseEndKey, startThenEndAsKey);
                                // Stores the possibly new inner map under its start key.
                                closeEndedStartThenEndAsKey.put(startKey, endAsKey);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Starts from the exact literal match, then lets each wildcard group offer candidates
         * through getBestMatch.
         */
        PrioritizedCustomApplication resolvePrioritizedCustomApplication(String url) {
            // Null when the URL is not a literal key.
            PrioritizedCustomApplication match = urlLiteralAppMap.get(url);
            if (!openEnded.isEmpty()) {
                for (Pair<WildcardMatcher, PrioritizedCustomApplication> pair : openEnded) {
                    if (pair.getFirst().matches(url)) {
                        match = CustomApplicationResolverUtils.getBestMatch(match, pair.getSecond());
                        // Only the first matching open-ended pattern, the lowest index, is
                        // compared.
                        break;
                    }
                }
            }
            // Reversed once so suffix keys can be range-searched as prefixes.
            String reverseUrl = new StringBuilder().append(url).reverse().toString();
            if (!singleWildcardOpenStart.isEmpty()) {
                // Keys "cb" and "cba" from "*bc" and "*abc" give a shortest length of 2; URL
                // "xabc" reverses to "cbax", so the slice runs from "cb" to "cbax" and holds both
                // keys, each then checked with matches.
                String reverseKey = reverseUrl.substring(0, (url.length() < singleWildcardShortestEnd) ? url.length() : singleWildcardShortestEnd);
                // Any key that is a prefix of reverseUrl and at least the shortest length sorts
                // between these bounds; other keys in the slice are rejected by the matcher.
                SortedMap<String, Pair<WildcardMatcher, PrioritizedCustomApplication>> openStartSubMap = singleWildcardOpenStart.subMap(reverseKey, true, reverseUrl, true);
                for (Pair<WildcardMatcher, PrioritizedCustomApplication> pair : openStartSubMap.values()) {
                    if (pair.getFirst().matches(url)) {
                        match = CustomApplicationResolverUtils.getBestMatch(match, pair.getSecond());
                    }
                }
            }
            if (!multiWildcardOpenStart.isEmpty()) {
                String reverseKey = reverseUrl.substring(0, (url.length() < multiWildcardShortestEnd) ? url.length() : multiWildcardShortestEnd);
                SortedMap<String, List<Pair<WildcardMatcher, PrioritizedCustomApplication>>> subMap = multiWildcardOpenStart.subMap(reverseKey, true, reverseUrl, true);
                for (List<Pair<WildcardMatcher, PrioritizedCustomApplication>> list : subMap.values()) {
                    for (Pair<WildcardMatcher, PrioritizedCustomApplication> pair : list) {
                        if (pair.getFirst().matches(url)) {
                            match = CustomApplicationResolverUtils.getBestMatch(match, pair.getSecond());
                        }
                    }
                }
            }
            if (!singleWildcardOpenEnd.isEmpty()) {
                // Same slicing on the plain URL: key "ab" from "ab*" is found for URL "abz" in the
                // slice from "ab" to "abz".
                String key = url.substring(0, (url.length() < singleWildcardShortestStart) ? url.length() : singleWildcardShortestStart);
                SortedMap<String, Pair<WildcardMatcher, PrioritizedCustomApplication>> openEndSubMap = singleWildcardOpenEnd.subMap(key, true, url, true);
                for (Pair<WildcardMatcher, PrioritizedCustomApplication> pair : openEndSubMap.values()) {
                    if (pair.getFirst().matches(url)) {
                        match = CustomApplicationResolverUtils.getBestMatch(match, pair.getSecond());
                    }
                }
            }
            if (!multiWildcardOpenEnd.isEmpty()) {
                String key = url.substring(0, (url.length() < multiWildcardShortestStart) ? url.length() : multiWildcardShortestStart);
                SortedMap<String, List<Pair<WildcardMatcher, PrioritizedCustomApplication>>> subMap = multiWildcardOpenEnd.subMap(key, true, url, true);
                for (List<Pair<WildcardMatcher, PrioritizedCustomApplication>> list : subMap.values()) {
                    for (Pair<WildcardMatcher, PrioritizedCustomApplication> pair : list) {
                        if (pair.getFirst().matches(url)) {
                            match = CustomApplicationResolverUtils.getBestMatch(match, pair.getSecond());
                        }
                    }
                }
            }
            if (!closeEndedStartThenEndAsKey.isEmpty()) {
                // Slices first by prefix, then within each start key by reversed suffix.
                String startKey = url.substring(0, (url.length() < closeEndedShortestStart) ? url.length() : closeEndedShortestStart);
                SortedMap<String, TreeMap<String, List<Pair<WildcardMatcher, PrioritizedCustomApplication>>>> startKeyMatched = closeEndedStartThenEndAsKey.subMap(startKey, true, url, true);
                for (TreeMap<String, List<Pair<WildcardMatcher, PrioritizedCustomApplication>>> endKeyMap : startKeyMatched.values()) {
                    // The suffix key depends only on the URL, so it is the same for every start
                    // key.
                    String endKey = reverseUrl.substring(0, (url.length() < closeEndedShortestEnd) ? url.length() : closeEndedShortestEnd);
                    SortedMap<String, List<Pair<WildcardMatcher, PrioritizedCustomApplication>>> endKeyMatched = endKeyMap.subMap(endKey, true, reverseUrl, true);
                    for (List<Pair<WildcardMatcher, PrioritizedCustomApplication>> list : endKeyMatched.values()) {
                        for (Pair<WildcardMatcher, PrioritizedCustomApplication> pair : list) {
                            if (pair.getFirst().matches(url)) {
                                match = CustomApplicationResolverUtils.getBestMatch(match, pair.getSecond());
                            }
                        }
                    }
                }
            }
            // Null when neither a literal nor any wildcard pattern matched.
            return match;
        }
    }
}
