package com.melritix.lanet.commons.core.routing.forwardingtable;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.routing.forwardingtable.filter.DestinationAddressFilter;
import com.melritix.lanet.commons.core.routing.forwardingtable.filter.DestinationNetworkFilter;
import com.melritix.lanet.commons.core.routing.forwardingtable.filter.ForwardingTableFilter;
import com.melritix.lanet.commons.core.routing.forwardingtable.filter.OutputInterfaceFilter;
import com.melritix.lanet.commons.core.routing.forwardingtable.filter.ProtocolFilter;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers for route lookup over forwarding tables. Resolved chains, default chains, filter
 * results and output interfaces are memoized in the table's cache.
 */
public class ForwardingTableEngine {

    private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Maximum number of table lookups when following next hops for one address.
     */
    private static final int MAX_FORWARDING_ENTRY_ITERATIONS = 50;

    /**
     * Utility class.
     */
    private ForwardingTableEngine() {
        // no op
    }

    /**
     * Return a list of routes to IpAddress.
     *
     * @param forwardingTable The table to process.
     * @param ipAddress The Destination IP address.
     * @return A List of routes.
     */
    public static <EntryType extends ForwardingTableEntry>
    List<EntryType> getForwardingEntryList(
        final AbstractForwardingTable<EntryType> forwardingTable,
        final Ipv4Address ipAddress) {
        // Empty when the address cannot be resolved or the lookup limit is reached.
        List<EntryType> list = new ArrayList<>();
        doGetForwardingEntryList(forwardingTable, list, ipAddress);
        return list;
    }

    private static <EntryType extends ForwardingTableEntry>
    String getOutputInterfaceForAddress(
        final AbstractForwardingTable<EntryType> forwardingTable,
        final Ipv4Address ipAddress) {
        List<EntryType> entryList = getForwardingEntryList(forwardingTable,
            ipAddress);
        if (!entryList.isEmpty()) {
            // The walk only stops early on an entry with an outgoing interface, so the last
            // element of the chain carries the interface for the whole route.
            return entryList.get(entryList.size() - 1).getNextHopInterface();
        }
        return null;
    }

    /**
     * Returns the output interface for the default next hop of this forwarding
     * table.
     *
     * @param forwardingTable The table to be processed.
     * @return name of output interface
     */
    public static <EntryType extends ForwardingTableEntry>
    String getOutputInterfaceForDefaultNextHop(
        final AbstractForwardingTable<EntryType> forwardingTable) {
        // Null when the table has no default next hop or when the default next hop cannot be
        // resolved.
        if (forwardingTable.getDefaultNextHop() != null) {
            return getOutputInterfaceForAddress(forwardingTable,
                forwardingTable.getDefaultNextHop());
        }
        return null;
    }

    /**
     * <p>
     * Resolve the route through the candidate default route whose next hop
     * is the default next hop of the table.
     * </p>
     *
     * @param forwardingTable The table to be processed.
     * @param list The list of forwarding entries.
     * @return A list of the candidate routes.
     */
    private static <EntryType extends ForwardingTableEntry>
    List<EntryType> routeDefaultRoute(
        final AbstractForwardingTable<EntryType> forwardingTable,
        final List<EntryType> list) {
        List<EntryType> defaultEntryList = new ArrayList<>();
        Ipv4Address nextHopAddress = forwardingTable.getDefaultNextHop();
        for (EntryType e : forwardingTable.getEntries()) {
            Ipv4Address entryNextHopAddress = e.getNextHopAddress();
            if (e.isCandidateDefaultRoute() && entryNextHopAddress != null
                && entryNextHopAddress.equals(nextHopAddress)) {
                // An entry already in the chain would route back into itself, so it is skipped and
                // the next candidate is tried. If no candidate is usable, the empty list returned
                // makes the caller clear its chain.
                if (!list.contains(e)) {
                    defaultEntryList.clear();
                    defaultEntryList.add(e);
                    // The chain starts with the default entry and then resolves that entry's own
                    // next hop. If that fails, the call clears defaultEntryList, and the default
                    // chain stays uncached.
                    doGetForwardingEntryList(forwardingTable,
                        defaultEntryList, entryNextHopAddress);
                    if (!defaultEntryList.isEmpty()) {
                        forwardingTable.getCache()
                            .setDefaultEntryList(defaultEntryList);
                    }
                    // Only the first usable candidate is resolved; later candidates in the table
                    // are never considered.
                    return defaultEntryList;
                } else {
                    LOGGER.warn("Routing loop for default route "
                        + nextHopAddress.format());
                }
            }
        }
        return defaultEntryList;
    }

    private static <EntryType extends ForwardingTableEntry>
    void doGetForwardingEntryList(
        final AbstractForwardingTable<EntryType> forwardingTable,
        final List<EntryType> list,
        final Ipv4Address ipAddress) {
        // Walks the route to ipAddress one lookup at a time, appending each matched entry to list.
        // An entry without an outgoing interface is followed through its next hop address. A cache
        // hit appends the cached chain and stops. An empty list on return means the address cannot
        // be resolved. Clearing discards anything the caller put in list beforehand as well.
        if (forwardingTable == null) {
            throw new IllegalArgumentException("forwardingTable is null");
        }
        if (list == null) {
            throw new IllegalArgumentException("list is null");
        }
        if (ipAddress == null) {
            throw new IllegalArgumentException("ipAddress is null");
        }
        int iterations = 0;
        Ipv4Address address = ipAddress;
        while (address != null) {
            List<EntryType> entryList = forwardingTable
                .getCache().getResolvedEntryFromCache(address);
            if (entryList != null) {
                list.addAll(entryList);
                address = null;
                continue;
            }

            EntryType entry;
            if (forwardingTable.getIsClassless()) {
                entry = getForwardingEntryClassless(forwardingTable, address);
            } else {
                entry = getForwardingEntryClassful(forwardingTable, address);
            }

            // Reset so the loop ends unless the matched entry supplies a further next hop.
            address = null;

            if (entry != null) {
                list.add(entry);
                // An entry with an interface ends the chain. Otherwise its next hop address is
                // looked up, and a null next hop also ends the walk.
                if (!entry.hasNextHopInterface()) {
                    address = entry.getNextHopAddress();
                }
            } else if (forwardingTable.getDefaultNextHop() != null) {
                List<EntryType> defaultEntryList = forwardingTable
                    .getCache().getDefaultEntryList();
                // The default chain is computed at most once per cache and then appended for every
                // address with no specific match.
                if (defaultEntryList == null) {
                    defaultEntryList = routeDefaultRoute(forwardingTable, list);
                }
                if (defaultEntryList.isEmpty()) {
                    // With no usable default route the whole path is unresolvable, so the partial
                    // chain built so far is dropped too.
                    list.clear();
                } else {
                    list.addAll(defaultEntryList);
                }
                address = null;
            } else {
                list.clear();
            }
            iterations++;
            // Every lookup is counted, including the one that ends the walk, so a path needing 50
            // lookups is discarded even if it finished on the 50th. This cap is what stops
            // next-hop cycles, which would otherwise never leave the loop.
            if (iterations >= MAX_FORWARDING_ENTRY_ITERATIONS) {
                LOGGER.warn("exceeded max forwarding entry iterations; "
                    + "route was: " + list);
                list.clear();
                return;
            }
        }
        // Failed resolutions are never cached, so they are recomputed on every call.
        if (!list.isEmpty()) {
            forwardingTable.getCache()
                .putResolvedEntryCache(ipAddress, list);
            /*
             * Cache the sub-paths; this allows the routes to intermediate
             * routers to be more efficient (i.e. we don't have to process
             * next hops for sub-paths).
             */
            int count = list.size();
            // Each suffix of the chain is also the route to the next hop of the entry before it.
            // Example: if address D resolves to [A(next hop X), B(next hop Y), C(interface)], this
            // caches D -> [A,B,C], X -> [B,C] and Y -> [C]. The sublists are views backed by list,
            // so list must stay structurally unchanged once cached.
            for (int i = 1; i < count; i++) {
                Ipv4Address destination = list.get(i - 1).getNextHopAddress();
                List<EntryType> subList = list.subList(i, count);
                if (destination != null && subList != null) {
                    forwardingTable
                    .getCache()
                    .putResolvedEntryCache(destination, subList);
                }
            }
        }
    }

    private static <EntryType extends ForwardingTableEntry>
    EntryType getForwardingEntryClassful(
        final AbstractForwardingTable<EntryType> forwardingTable,
        final Ipv4Address ipAddress) {
        /*
         * The default route is not considered in classful forwarding.
         */
        Map<EntryType, Integer> possibleRoutes = new HashMap<>();
        boolean isRouterInClassfulNetwork = false;

        /*
         * First check to see if the requested IP address lies in the classful
         * network of any of this device's directly connected routes.
         */
        for (EntryType fte : forwardingTable.getEntries()) {
            // Every entry starts as a candidate with length 0; entries not covering the address
            // are removed below.
            possibleRoutes.put(fte, 0);
            if (fte.hasNextHopInterface()
                && fte.isAddressInClassfulNetwork(ipAddress)) {
                // Only directly connected entries, which have an outgoing interface, decide
                // whether the address is in a local classful network.
                isRouterInClassfulNetwork = true;
            }
        }
        if (isRouterInClassfulNetwork) {
            /*
             * If we are in a classful network, then we must explicitly remove
             * all supernet routes (routes with a network mask smaller than
             * their classful network mask).
             */
            Iterator<Map.Entry<EntryType, Integer>> iter
                = possibleRoutes.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<EntryType, Integer> entry = iter.next();
                if (entry.getKey().isClassfulSupernet()) {
                    iter.remove();
                }
            }
        }
        /*
         * Any route with the route destination and mask of 0.0.0.0 is a
         * default route, and is not used in a classful forwarding table.
         */
        Iterator<Map.Entry<EntryType, Integer>> iter
            = possibleRoutes.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<EntryType, Integer> entry = iter.next();
            if (entry.getKey().getRouteDestination().getValue() == 0
                && entry.getKey().getRouteMask().getValue() == 0) {
                iter.remove();
                continue;
            }
            // Survivors carry their match length so getLongestMatch can pick the longest.
            if (entry.getKey().isAddressInRange(ipAddress)) {
                entry.setValue(entry.getKey().getMatchLength(ipAddress));
                continue;
            }

            iter.remove();
        }
        return getLongestMatch(possibleRoutes);
    }

    private static <EntryType extends ForwardingTableEntry>
    EntryType getForwardingEntryClassless(
        final AbstractForwardingTable<EntryType> forwardingTable,
        final Ipv4Address ipAddress) {
        // Keyed by match length, so the greatest key is the longest prefix match. Among entries
        // with equal match length the last one in table order replaces the others. Null is
        // returned when only the default route matches; callers handle the default through the
        // table's default next hop.
        TreeMap<Integer, EntryType> possibleRoutes = new TreeMap<>();
        for (EntryType e : forwardingTable.getEntries()) {
            // Skip the default route.
            if (e.getRouteDestination().getValue() != 0
                || e.getRouteMask().getValue() != 0) {
                if (e.isAddressInRange(ipAddress)) {
                    possibleRoutes.put(e.getMatchLength(ipAddress), e);
                }
            }
        }
        return possibleRoutes.isEmpty() ? null
            : possibleRoutes.lastEntry().getValue();
    }

    private static <EntryType extends ForwardingTableEntry>
    EntryType getLongestMatch(final Map<EntryType, Integer> possibleRoutes) {
        EntryType result = null;
        // Ties go to whichever entry the map iterates first. For a HashMap that order is
        // unspecified. An empty map yields null.
        int maxMatchLength = -1;
        for (Map.Entry<EntryType, Integer> e : possibleRoutes.entrySet()) {
            if (result == null || e.getValue() > maxMatchLength) {
                result = e.getKey();
                maxMatchLength = e.getValue();
            }
        }
        return result;
    }

    /**
     * Return forwarding entries where the exit
     * interface is named interfaceName.
     *
     * @param forwardingTable The table to be processed.
     * @param interfaceName Interface name.
     * @return List of forwarding entries.
     */
    public static <EntryType extends ForwardingTableEntry>
    List<EntryType>  getForwardingEntriesForInterface(
        final AbstractForwardingTable<EntryType> forwardingTable,
        final String interfaceName) {
        ArrayList<EntryType> entries = new ArrayList<>();
        for (EntryType entry : forwardingTable.getEntries()) {
            String outputInterface = getForwardingEntryOutputInterface(
                forwardingTable, entry);
            if (outputInterface != null
                && interfaceName.equals(outputInterface)) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Handle getForwardingEntriesForInterface() for a generated full
     * forwarding table.
     *
     * @param fwdTable The table to be processed.
     * @param interfaceName Interface name.
     * @param protocol Routing protocol for filtering.
     * @return List of forwarding entries.
     */
    public static List<FullForwardingTableEntry> getForwardingEntriesForInterface(
            final FullForwardingTable fwdTable,
            final String interfaceName,
            final RoutingProtocol protocol) {
        if (fwdTable == null) {
            throw new IllegalArgumentException("forwardingTable is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        if (protocol == null) {
            throw new IllegalArgumentException("protocol is null");
        }
        ArrayList<FullForwardingTableEntry> entries = new ArrayList<>();
        ForwardingTableFilter[] filters = {
            new ProtocolFilter(new RoutingProtocol[] {protocol}),
            new OutputInterfaceFilter(fwdTable, interfaceName)
        };
        // OTHER groups the protocols returned by getEnumSetOfOtherProtocols(). It is answered as
        // the concatenation of one query per member protocol.
        if (protocol == RoutingProtocol.OTHER) {
            for (RoutingProtocol otherProtocol
                : RoutingProtocol.getEnumSetOfOtherProtocols()) {
                entries.addAll(getForwardingEntriesForInterface(fwdTable,
                    interfaceName, otherProtocol));
            }
        } else {
            entries = filterEntries(entries, fwdTable, filters);
        }
        return entries;
    }

    /**
     * Return the entries of a full forwarding table matching the filter
     * settings, limited to maxEntries.
     *
     * @param forwardingTable The table to be processed.
     * @param filterSettings Settings for filtering.
     * @param maxEntries The number of entries to return.
     * @return ImmutablePair of total number of entries, list of forwarding entries.
     */
    public static ImmutablePair<Integer, List<FullForwardingTableEntry>> getForwardingTableEntries(
            final FullForwardingTable forwardingTable,
            final RouteFilterSettings filterSettings,
            final int maxEntries) {
        if (forwardingTable == null) {
            throw new IllegalArgumentException("forwardingTable is null");
        }
        if (filterSettings == null) {
            throw new IllegalArgumentException("filterSettings is null");
        }
        List<FullForwardingTableEntry> entries
            = getForwardingTableEntries(forwardingTable, filterSettings);
        // The total count is returned even when the list is truncated. maxEntries must not be
        // negative, or subList throws.
        if (entries.size() > maxEntries) {
            return new ImmutablePair<Integer, List<FullForwardingTableEntry>>(
                entries.size(), entries.subList(0, maxEntries));
        } else {
            return new ImmutablePair<Integer, List<FullForwardingTableEntry>>(
                entries.size(), entries);
        }
    }

    /**
     * Return the entries of a full forwarding table matching the filter
     * settings.
     *
     * @param forwardingTable The table to be processed.
     * @param filterSettings Settings for filtering.
     * @return List of forwarding entries.
     */
    public static List<FullForwardingTableEntry> getForwardingTableEntries(
            final FullForwardingTable forwardingTable,
            final RouteFilterSettings filterSettings) {
        if (forwardingTable == null) {
            throw new IllegalArgumentException("forwardingTable is null");
        }
        if (filterSettings == null) {
            throw new IllegalArgumentException("filterSettings is null");
        }
        ArrayList<FullForwardingTableEntry> entries = new ArrayList<>();
        ForwardingTableFilter[] filters;
        // A destination filter is added only when destination is selected and an address or
        // network is present. The address wins when both are given.
        if (filterSettings.isDestinationSelected()
            && (filterSettings.getSelectedIpAddress() != null
                || filterSettings.getSelectedNetwork() != null)) {
            filters = new ForwardingTableFilter[2];
            filters[0] = new ProtocolFilter(filterSettings
                .getSelectedProtocols().toArray(new RoutingProtocol[0]));
            Ipv4Address selectedIpAddress
                = filterSettings.getSelectedIpAddress();
            Ipv4Subnet selectedNetwork = filterSettings.getSelectedNetwork();
            if (selectedIpAddress != null) {
                filters[1] = new DestinationAddressFilter(forwardingTable,
                    selectedIpAddress);
            } else if (selectedNetwork != null) {
                filters[1] = new DestinationNetworkFilter(forwardingTable,
                    selectedNetwork);
            } else {
                throw new RuntimeException("destination filtering selected "
                    + "with no address or network");
            }
        } else {
            filters = new ForwardingTableFilter[1];
            filters[0] = new ProtocolFilter(filterSettings
                .getSelectedProtocols().toArray(new RoutingProtocol[0]));
        }
        entries = filterEntries(entries, forwardingTable, filters);
        return entries;
    }


    /**
     * Return the FullForwardingTableEntries for an interface, grouped by
     * protocol.
     *
     * @param forwardingTable The table to be filtered.
     * @param interfaceName The interface to filter on.
     * @param protocols A Set of protocols to filter on.
     * @return Map of Protocol filtered.
     */
    public static Map<RoutingProtocol, List<FullForwardingTableEntry>>
        getForwardingEntriesForInterface(
            final FullForwardingTable forwardingTable,
            final String interfaceName,
            final Set<RoutingProtocol> protocols) {
        if (forwardingTable == null) {
            throw new IllegalArgumentException("forwardingTable is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        if (protocols == null) {
            throw new IllegalArgumentException("protocols is null");
        }
        // Every requested protocol gets a list, even if it stays empty, ordered by short display
        // name.
        Map<RoutingProtocol, List<FullForwardingTableEntry>> entries
            = new TreeMap<RoutingProtocol, List<FullForwardingTableEntry>>
            (new RoutingProtocolComparator());
        for (RoutingProtocol protocol : protocols) {
            entries.put(protocol, new ArrayList<FullForwardingTableEntry>());
        }
        ForwardingTableFilter[] filters = {
            new ProtocolFilter(protocols.toArray(new RoutingProtocol[0])),
            new OutputInterfaceFilter(forwardingTable, interfaceName)
        };
        entries = filterEntries(entries, forwardingTable.getEntries(), filters);

        return entries;
    }

    /**
     * <p>
     * Return the forwarding entries separated by protocol.
     * </p>
     *
     * @param forwardingTable The table to be sorted.
     * @param protocols The protocols to consider.
     * @return A Map of protocols to entries
     */
    public static Map<RoutingProtocol, List<FullForwardingTableEntry>> sortForwardingTableEntryByProtocol(
        final FullForwardingTable forwardingTable,
        final Set<RoutingProtocol> protocols) {
        if (forwardingTable == null) {
            throw new IllegalArgumentException("forwardingTable is null");
        }
        if (protocols == null) {
            throw new IllegalArgumentException("protocols is null");
        }
        Map<RoutingProtocol, List<FullForwardingTableEntry>> entries
            = new TreeMap<RoutingProtocol, List<FullForwardingTableEntry>>
            (new RoutingProtocolComparator());
        for (RoutingProtocol protocol : protocols) {
            entries.put(protocol, new ArrayList<FullForwardingTableEntry>());
        }
        ForwardingTableFilter[] filters = {
            new ProtocolFilter(protocols.toArray(new RoutingProtocol[0]))
        };
        entries = filterEntries(entries, forwardingTable.getEntries(), filters);

        return entries;
    }




    private static Map<RoutingProtocol, List<FullForwardingTableEntry>> filterEntries(
            Map<RoutingProtocol, List<FullForwardingTableEntry>> filteredEntries,
            FullForwardingTableEntry[] tableEntries,
            ForwardingTableFilter[] filters) {
        for (FullForwardingTableEntry entry : tableEntries) {
            boolean failed = false;
            for (ForwardingTableFilter filter : filters) {
                if (!filter.filter(entry)) {
                    failed = true;
                    break;
                }
            }
            if (!failed) {
                // Protocols in the "other" set are also counted under OTHER. OTHER must therefore
                // be a key whenever such an entry passes the filters, because get would return
                // null otherwise. If both keys exist, the entry lands in both lists.
                if (RoutingProtocol.getEnumSetOfOtherProtocols().contains(entry.getRoutingProtocol())) {
                    filteredEntries.get(RoutingProtocol.OTHER).add(entry);
                }
                if (filteredEntries.containsKey(entry.getRoutingProtocol())) {
                    filteredEntries.get(entry.getRoutingProtocol()).add(entry);
                }
            }
        }
        return filteredEntries;
    }


    /**
     * Return the forwarding table entries passing the filters, grouped by
     * output interface and protocol.
     *
     * @param forwardingTable - The table to retrieve entries from.
     * @param filters - The filters to apply to the forwarding table entries.
     * @return The grouped forwarding table entries.
     */
    private static Map<Pair<String, RoutingProtocol>, List<FullForwardingTableEntry>> filterEntriesByProtocolAndInterface(
            FullForwardingTable forwardingTable,
            ForwardingTableFilter[] filters) {
        Map<Pair<String, RoutingProtocol>, List<FullForwardingTableEntry>> filteredEntries = new HashMap<>();
        EnumSet<RoutingProtocol> otherProtocols = RoutingProtocol.getEnumSetOfOtherProtocols();
        for (FullForwardingTableEntry entry : forwardingTable.getEntries()) {
            boolean failed = false;
            for (ForwardingTableFilter filter : filters) {
                if (!filter.filter(entry)) {
                    failed = true;
                    break;
                }
            }
            if (!failed) {
                // Entries whose output interface cannot be resolved are left out of every group.
                String interfaceName = getForwardingEntryOutputInterface(forwardingTable, entry);
                if (interfaceName == null) {
                    continue;
                }
                RoutingProtocol routingProtocol = entry.getRoutingProtocol();
                Pair<String, RoutingProtocol> key;
                // Protocols in the "other" set are grouped under OTHER rather than under their own
                // protocol.
                if (otherProtocols.contains(routingProtocol)) {
                    key = new ImmutablePair<>(interfaceName, RoutingProtocol.OTHER);
                } else {
                    key = new ImmutablePair<>(interfaceName, routingProtocol);
                }
                List<FullForwardingTableEntry> entryList = filteredEntries.get(key);
                if (entryList == null) {
                    entryList = new ArrayList<>();
                    filteredEntries.put(key, entryList);
                }
                entryList.add(entry);
            }
        }
        return filteredEntries;
    }



    /**
     *Filters a list of forwarding table entries with provided filters.
     *Assumes that forwardingTable is a full forwarding table.
     *
     *@param filteredEntries The list of filtered entries.
     *@param table The table to be processed.
     *@param filters The list of filters to apply.
     *@return A list of filtered entries.
     */
    private static ArrayList<FullForwardingTableEntry> filterEntries(
        final ArrayList<FullForwardingTableEntry> filteredEntries,
        final AbstractForwardingTable<FullForwardingTableEntry> table,
        final ForwardingTableFilter[] filters) {
        if (table == null) {
            throw new IllegalArgumentException("table is null");
        }
        if (filteredEntries == null) {
            throw new IllegalArgumentException("filteredEntries is null");
        }
        if (filters == null) {
            throw new IllegalArgumentException("filters is null");
        }
        // Results are cached per filter array. Callers pass an empty list: whatever it already
        // held would be stored in the cache along with the matches.
        List<FullForwardingTableEntry> cachedList
                = table.getCache().getFilteredEntryList(filters);
        if (cachedList != null) {
            filteredEntries.addAll(cachedList);
        } else {
            for (FullForwardingTableEntry entry : table.getEntries()) {
                boolean failed = false;
                for (ForwardingTableFilter filter : filters) {
                    if (!filter.filter(entry)) {
                        failed = true;
                        break;
                    }
                }
                if (!failed) {
                    filteredEntries.add(entry);
                }
            }
            // The same list object is cached and returned, so changes the caller makes to the
            // returned list show up on later cache hits.
            table.getCache().setFilteredEntryList(filters, filteredEntries);
        }

        return filteredEntries;
    }

    /**
     * <p>
     * Get the output interface for the Next Hop of the entry of the forwarding table.
     * </p><p>
     * @param entry Forwarding table entry to query.
     *
     * @return OutputInterface for forwarding table entry.
     */
    public static <EntryType extends ForwardingTableEntry>
    String getForwardingEntryOutputInterface(
        final AbstractForwardingTable<EntryType> forwardingTable,
        final EntryType entry) {
        String inter;
        // The entry's own interface wins, then the cached answer. Only then is the next hop
        // resolved, so an entry with neither an interface nor a next hop address yields null
        // without resolution.
        if (entry.getNextHopInterface() != null) {
            return entry.getNextHopInterface();
        } else {
            inter = forwardingTable.getCache().getOutputInterface(entry);
            if (inter != null) {
                return inter;
            } else {
                List<EntryType> forwardingEntryList = entry.getNextHopAddress() == null
                        ? new ArrayList<EntryType>()
                        : getForwardingEntryList(forwardingTable, entry.getNextHopAddress());
                if (!forwardingEntryList.isEmpty()) {
                    inter = forwardingEntryList
                            .get(forwardingEntryList.size() - 1)
                            .getNextHopInterface();
                }
                // The result is stored even when null, meaning the next hop could not be resolved.
                forwardingTable.getCache().setOutputInterface(entry, inter);
            }
        }
        return inter;
    }

    /**
     * <p>
     * Return an ImmutablePair of forwarding table entries relative
     * to the specified network.  The left value of the
     * ImmutablePair is the forwarding table entry that represents
     * the longest matching supernet of the specified network.
     * If not found, this entry is null.  The right value is a
     * list of forwarding table entries that represent all the
     * subnets of the given network in the forwarding table.
     * </p>
     *
     * @param forwardingTable The table to be searched.
     * @param network The target network
     * @return longest (best) matching supernet and the subnet entries
     */
    public static <EntryType extends ForwardingTableEntry>
    ImmutablePair<EntryType, List<EntryType>> getForwardingEntriesToNetwork(
        final AbstractForwardingTable<EntryType> forwardingTable,
        final Ipv4Subnet network) {
        ArrayList<EntryType> subnetMatches = new ArrayList<>();
        Map<EntryType, Integer> supernetMatches = new HashMap<>();
        Ipv4Address defaultNextHopAddress = forwardingTable.getDefaultNextHop();

        for (EntryType entry : forwardingTable.getEntries()) {
            // Find if the entry is a subnet of the target network.
            if (network.containsAddress(
                    entry.getNetwork().getNetworkAddress())
                && entry.getNetwork().getSubnetMaskBitCount()
                    > network.getSubnetMaskBitCount()) {
                subnetMatches.add(entry);
            } else if (entry.isAddressInRange(network.getNetworkAddress())
                && (entry.getNetwork().getSubnetMaskBitCount()
                    <= network.getSubnetMaskBitCount())) {
                // Find if the entry is a supernet or match of the target network.
                supernetMatches.put(entry, entry.getNetwork()
                    .getSubnetMaskBitCount());
            }
            Ipv4Address entryNextHopAddress = entry.getNextHopAddress();
            if (entry.isCandidateDefaultRoute() && entryNextHopAddress != null
                && entryNextHopAddress.equals(defaultNextHopAddress)) {
                // A candidate default route on the table's default next hop ranks with length 0,
                // so any real supernet outranks it. This put overwrites a length stored just above
                // for the same entry.
                supernetMatches.put(entry, 0);
            }
        }
        EntryType longestSupernetMatch = getLongestMatch(supernetMatches);
        return new ImmutablePair<>(longestSupernetMatch, subnetMatches);
    }

    /**
     * Get list of network output interfaces.
     *
     * @param forwardingTable The table to be searched.
     * @return List of network output interfaces.
     */
    public static <EntryType extends ForwardingTableEntry>
    List<String> getListOfForwardingOutputInterfaces(
        final AbstractForwardingTable<EntryType> forwardingTable) {
        // Each interface is listed once, in the order of its first appearance in the table.
        List<String> outputInterfaces = new ArrayList<>();
        for (EntryType entry : forwardingTable.getEntries()) {
            String outputInterface = getForwardingEntryOutputInterface(
                forwardingTable, entry);
            if (outputInterface != null
                && !outputInterfaces.contains(outputInterface)) {
                outputInterfaces.add(outputInterface);
            }
        }
        return outputInterfaces;
    }

    private static class RoutingProtocolComparator
        implements Comparator<RoutingProtocol> {

        @Override
        public int compare(final RoutingProtocol o1, final RoutingProtocol o2) {
            // Null protocols are rejected, so the protocol-keyed TreeMaps cannot hold a null key.
            if (o1 == null) {
                throw new IllegalArgumentException("RoutingProtocol o1 is null");
            }
            if (o2 == null) {
                throw new IllegalArgumentException("RoutingProtocol o2 is null");
            }
            String o1DisplayName = RoutingProtocol.getShortDisplayNameForEnum(o1);
            String o2DisplayName = RoutingProtocol.getShortDisplayNameForEnum(o2);
            // In the TreeMaps built with this comparator, protocols whose short display names
            // compare equal share one key, so the later put replaces the earlier list.
            return PRIMARY_COLLATOR.compare(o1DisplayName, o2DisplayName);
        }
    }

    /**
     *
     * @param fwdTable Forwarding table to use for filter
     * @param filterSettings Filter settings for the table
     * @return a map of the protocols
     */
    public static Map<Pair<String, RoutingProtocol>, List<FullForwardingTableEntry>>
            getForwardingTableEntriesByProtocol(
                    FullForwardingTable fwdTable,
                    RouteFilterSettings filterSettings) {
        List<ForwardingTableFilter> filters = new ArrayList<>();
        // With null settings no filter is applied, so every entry with a resolvable interface is
        // grouped.
        if (filterSettings != null) {
            filters.add(new ProtocolFilter(filterSettings.getSelectedProtocols()
                .toArray(new RoutingProtocol[0])));
            // A destination selection with neither address nor network simply adds no destination
            // filter here.
            if (filterSettings.isDestinationSelected()) {
                if (filterSettings.getSelectedIpAddress() != null) {
                    filters.add(new DestinationAddressFilter(fwdTable, filterSettings.getSelectedIpAddress()));
                } else if (filterSettings.getSelectedNetwork() != null) {
                    filters.add(new DestinationNetworkFilter(fwdTable, filterSettings.getSelectedNetwork()));
                }
            }
        }
        return filterEntriesByProtocolAndInterface(fwdTable, filters.toArray(new ForwardingTableFilter[0]));
    }

    /**
     * Search the forwarding table for the Ipv4Address.
     *
     * @param forwardingTable The table in which to search.
     * @param destinationAddress The address to seek.
     * @return The matched routing table entry.
     */
    public static <EntryType extends ForwardingTableEntry>
    EntryType findMatchingEntry(
        final AbstractForwardingTable<EntryType> forwardingTable,
        final Ipv4Address destinationAddress) {
        if (forwardingTable == null) {
            throw new IllegalArgumentException("forwardingTable is null");
        }
        if (destinationAddress == null) {
            throw new IllegalArgumentException("destinationAddress is null");
        }
        EntryType entry;
        if (forwardingTable.getIsClassless()) {
            entry = ForwardingTableEngine.getForwardingEntryClassless(forwardingTable,
                destinationAddress);
        } else {
            entry = ForwardingTableEngine.getForwardingEntryClassful(forwardingTable,
                destinationAddress);
        }
        // Returns only the first matching entry; next hops are not followed.
        if (entry != null) {
            return entry;
        } else if (forwardingTable.getDefaultNextHop() != null) {
            // May be null when no candidate default route uses the default next hop.
            return getDefaultRouteEntry(forwardingTable);
        }
        return null;
    }

    /**
     * Return the default entry in the forwarding table.
     *
     * @return The default entry
     */
    public static <EntryType extends ForwardingTableEntry>
    EntryType getDefaultRouteEntry(
        final AbstractForwardingTable<EntryType> forwardingTable) {
        // Returns the first candidate default route whose next hop equals the table's default next
        // hop.
        Ipv4Address defaultNextHopAddress = forwardingTable.getDefaultNextHop();
        for (EntryType e : forwardingTable.getEntries()) {
            Ipv4Address entryNextHopAddress = e.getNextHopAddress();
            if (e.isCandidateDefaultRoute() && entryNextHopAddress != null
                && entryNextHopAddress.equals(defaultNextHopAddress)) {
                return e;
            }
        }
        return null;
    }

}
