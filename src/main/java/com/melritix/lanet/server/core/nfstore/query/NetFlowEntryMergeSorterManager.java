/*
 * Merges a stream of NetFlow entries into per-key NetFlowEntryMergeSorter instances and keeps one
 * global cut-off across all of them. put routes each entry to the sorter for an equal key,
 * creating one on first sight. processExpireState then reads the state set the sorter returns and
 * adjusts sortedCount, the priority queue of each sorter's minimum expired entry, and
 * globalThreshold, which every later sorter call receives. Whenever the sorter count is a multiple
 * of the timeout threshold, every staging area is expired against the latest last-switched time.
 * publishAllSorters flushes the remaining staging areas and returns every sorter's expired
 * entries.
 */
package com.melritix.lanet.server.core.nfstore.query;

import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.server.core.nfstore.query.comparator.ByteCountComparator;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class NetFlowEntryMergeSorterManager {

    /*
     * A logical capacity specifies how many entries are to be logically held
     */
    private int capacity = 0;
    /**
     * Running count of entries held in the sorters' expired collections. It goes up on
     * SAE_EXPIRE_ADDED_TO_COLLECTION and down on INTERNAL_PURGE and on each global purge, and it
     * is compared against capacity to form the hitCapacity flag.
     */
    private long sortedCount = 0;

    /**
     * Last-switched value of the most recently put entry; the periodic sweep expires staging areas
     * against this time.
     */
    private long globalLastSwitchTime;

    private long globalTimeOutCountThreshold;

    /**
     * Out-bytes value of the queue head, passed to every sorter call. It starts at the extreme
     * value for the sort direction and goes back to it when an addition leaves the queue empty.
     */
    private long globalThreshold = 0;
    /**
     * Holds sorters' minimum expired entries in comparator order, so the head sets globalThreshold
     * and is the first target of a global purge.
     */
    private PriorityQueue<NetFlowEntry> orderedMinimumNetFlowEntries;
    /**
     * Keyed by the entry's equals/hashCode, so entries equal under that contract share one sorter.
     * The global purge path also looks up a sorter by an expired entry, which relies on that entry
     * matching the key.
     */
    private HashMap<NetFlowEntry, NetFlowEntryMergeSorter> entryMap = new HashMap<>();


    private Filter filter;
    private ByteCountComparator comparator;
    /**
     * Default modulus for the periodic staging sweep in put.
     */
    private static final long GLOBAL_TIMEOUT_COUNT_THRESHOLD = 20_000;


    private long totalPut = 0;


    // Ignored state statistics
    private long totalIgnored = -1;
    /**
     * Per-state counts for the states in expirerStatesToCount. They are summed lazily into
     * totalIgnored, where -1 marks the cached sum as stale.
     */
    private HashMap<NetFlowEntryMergeSorter.ExpirerState, Long> expirerStateCountMap
            = new HashMap<>();

    /**
     * Only these states are tallied as ignored; the other states drive bookkeeping and are not
     * counted.
     */
    private static Set<NetFlowEntryMergeSorter.ExpirerState> expirerStatesToCount = new HashSet<>();
    static {
        expirerStatesToCount.add(NetFlowEntryMergeSorter.ExpirerState.ENTRY_IGNORED_TIME);
        expirerStatesToCount.add(NetFlowEntryMergeSorter.ExpirerState.ENTRY_IGNORED_DUPLICATE);
        expirerStatesToCount.add(NetFlowEntryMergeSorter.ExpirerState.ENTRY_MERGED_IN_STAGING);
        expirerStatesToCount.add(NetFlowEntryMergeSorter.ExpirerState.SAE_EXPIRE_IGNORED_FILTER);
    }

    public NetFlowEntryMergeSorterManager(final ByteCountComparator comparator, final int capacity, final Filter filter) {
        this(comparator, capacity, filter, GLOBAL_TIMEOUT_COUNT_THRESHOLD);
    }

    /**
     * The timeout threshold is used as a modulus in put, so it must be nonzero or put throws
     * ArithmeticException.
     */
    public NetFlowEntryMergeSorterManager(final ByteCountComparator comparator, final int capacity, final Filter filter,
            final long timeOutCountThreshold) {
        super();
        this.capacity = capacity;
        this.comparator = comparator;
        this.orderedMinimumNetFlowEntries = new PriorityQueue<>(10, this.comparator);
        this.filter = filter;
        this.globalTimeOutCountThreshold = timeOutCountThreshold;
        if (this.comparator.isDescending()) {
            this.globalThreshold = Long.MAX_VALUE;
        } else {
            this.globalThreshold = Long.MIN_VALUE;
        }
    }

    /**
     * Routes the entry to its sorter, applies the resulting states, then possibly sweeps every
     * sorter. With a threshold of 20000, the sweep runs once the sorter count after this put is
     * 20000 or 40000. It also runs when the count falls to 0, because 0 modulo anything is 0.
     */
    public void put(final NetFlowEntry entry) {
        totalPut = totalPut + 1;

        // find sorter
        NetFlowEntryMergeSorter sorter = entryMap.get(entry);
        // Computed once and reused for the whole periodic sweep below, even if sortedCount changes
        // during that sweep.
        final boolean hitCapacity = sortedCount >= capacity;

        Set<NetFlowEntryMergeSorter.ExpirerState> expirerState;
        // add
        if (sorter != null) {
            expirerState = sorter.put(entry, globalThreshold, hitCapacity);
        } else {
            sorter = new NetFlowEntryMergeSorter(comparator, filter);
            expirerState = sorter.put(entry, globalThreshold, hitCapacity);
            // The new sorter is registered after its first put; processExpireState may remove it
            // again at once if nothing is left staged or expired.
            entryMap.put(entry, sorter);
        }
        processExpireState(entry, sorter, expirerState);

        // intValue() keeps only the low 32 bits of the raw value before it is widened back to
        // long.
        globalLastSwitchTime = entry.getLastSwitched().getRawValue().intValue();


        // periodically expire the staging areas of all sorters
        if ((size() % globalTimeOutCountThreshold) == 0) {
            // The entry set is copied first because processExpireState can remove sorters from
            // entryMap, and iterating the live view would then throw
            // ConcurrentModificationException.
            List<Map.Entry<NetFlowEntry, NetFlowEntryMergeSorter>> timeExpireSorterList
                    = new ArrayList<>(entryMap
                    .entrySet());
            for (Map.Entry<NetFlowEntry, NetFlowEntryMergeSorter> timeExpireSorter
                    : timeExpireSorterList) {
                expirerState = timeExpireSorter.getValue()
                        .expireStagingArea(globalLastSwitchTime, globalThreshold, hitCapacity);
                processExpireState(timeExpireSorter.getKey(), timeExpireSorter.getValue(), expirerState);
            }
        }

    }

    /**
     * Applies one sorter's state set to the shared bookkeeping. Several states can be present at
     * once; the branches run in this fixed order, and statistics are updated last.
     */
    private void processExpireState(final NetFlowEntry entry,
            final NetFlowEntryMergeSorter sorter,
            final Set<NetFlowEntryMergeSorter.ExpirerState> expirerState) {
        if (expirerState.contains(NetFlowEntryMergeSorter.ExpirerState.SAE_EXPIRE_ADDED_TO_COLLECTION)) {

            NetFlowEntry orderedMinimumEntry = sorter.getExpiredNetFlowEntriesMinimum();
            if (orderedMinimumEntry != null) {
                // Removing the sorter's expired entries before adding its minimum keeps older
                // copies of that sorter's entries out of the queue, so the queue holds its current
                // minimum.
                orderedMinimumNetFlowEntries.removeAll(sorter.getExpiredNetFlowEntries());
                orderedMinimumNetFlowEntries.add(orderedMinimumEntry);
            }
            if (orderedMinimumNetFlowEntries.peek() != null) {
                globalThreshold = orderedMinimumNetFlowEntries.peek().getOutBytes().getRawValue();
            } else {
                if (this.comparator.isDescending()) {
                    this.globalThreshold = Long.MAX_VALUE;
                } else {
                    this.globalThreshold = Long.MIN_VALUE;
                }
            }
            sortedCount = sortedCount + 1;
        }
        if (expirerState.contains(NetFlowEntryMergeSorter.ExpirerState.INTERNAL_PURGE)) {
            sortedCount = sortedCount - 1;

        }
        if (expirerState.contains(NetFlowEntryMergeSorter.ExpirerState.GLOBAL_PURGE_REQUIRED)) {
            // remove cheapest SAE
            final NetFlowEntry minimum = orderedMinimumNetFlowEntries.peek();
            if (minimum != null) {
                final NetFlowEntryMergeSorter minimumSorter = entryMap.get(minimum);
                if (minimumSorter.purge(globalThreshold)) {
                    orderedMinimumNetFlowEntries.poll();
                } else {
                    minimumSorter.forcePurge();
                    orderedMinimumNetFlowEntries.poll();
                }
                sortedCount = sortedCount - 1;
                if (minimumSorter.getExpiredNetFlowEntriesMinimum() != null) {
                    orderedMinimumNetFlowEntries.add(minimumSorter.getExpiredNetFlowEntriesMinimum());
                }
            }
            // Unlike the addition branch, an empty queue here leaves globalThreshold at its
            // previous value.
            if (orderedMinimumNetFlowEntries.peek() != null) {
                globalThreshold = orderedMinimumNetFlowEntries.peek().getOutBytes().getRawValue();
            }
        }
        // A sorter with no staging entry and no expired entries is dropped from the map, so size()
        // counts only sorters still holding data.
        if (expirerState.contains(NetFlowEntryMergeSorter.ExpirerState.SAE_SET_NULL)) {
            if (sorter.getStagingAreaEntry() == null) {
                if ((sorter.getExpiredNetFlowEntries() != null
                        && sorter.getExpiredNetFlowEntries().size() == 0) || sorter.getExpiredNetFlowEntries() == null) {
                    entryMap.remove(entry);
                }
            }
        }
        // Update statistics
        for (NetFlowEntryMergeSorter.ExpirerState state : expirerStatesToCount) {
            if (expirerState.contains(state)) {
                Long count = expirerStateCountMap.get(state);
                if (count == null) {
                    count = Long.valueOf(0);
                }
                expirerStateCountMap.put(state, count + 1);
                // Marks the cached total as stale so getTotalIgnored recomputes it.
                totalIgnored = -1;
            }
        }
    }

    /**
     * Re-sums the per-state counts only after invalidation. One entry can contribute to several
     * states, so this counts state occurrences, not distinct entries.
     */
    public long getTotalIgnored() {
        if (totalIgnored == -1) {
            totalIgnored = 0;
            for (Long values : expirerStateCountMap.values()) {
                totalIgnored = totalIgnored + values;
            }
        }
        return totalIgnored;
    }

    public long getTotalPut() {
        return totalPut;
    }

    public long sortedCount() {
        return sortedCount;
    }

    public long size() {
        return entryMap.size();
    }

    public long getGlobalThreshold() {
        return globalThreshold;
    }

    public NetFlowEntry getOrderedMinimum() {
        return orderedMinimumNetFlowEntries.peek();
    }

    /**
     * Returns the live queue, so a caller that changes it also changes the manager's minimum
     * tracking and threshold source.
     */
    public Collection<NetFlowEntry> getOrderedMinimumNetFlowEntries() {
        return orderedMinimumNetFlowEntries;
    }

    /**
     * Flushes each sorter's staging area with the same bookkeeping as processExpireState, except
     * that sortedCount is raised before the queue update. No sorter is removed here, so the live
     * values view is iterated directly. The returned list joins each sorter's expired entries in
     * HashMap iteration order and is not sorted across sorters.
     */
    public List<NetFlowEntry> publishAllSorters() {
        for (NetFlowEntryMergeSorter sorter : entryMap.values()) {
            // Recomputed for each sorter, so earlier publishes in this loop can switch later
            // sorters into at-capacity mode.
            final boolean hitCapacity = sortedCount >= capacity;
            final Set<NetFlowEntryMergeSorter.ExpirerState> expirerState
                    = sorter.publishStagingArea(globalThreshold, hitCapacity);
            if (expirerState.contains(NetFlowEntryMergeSorter.ExpirerState.SAE_EXPIRE_ADDED_TO_COLLECTION)) {
                sortedCount = sortedCount + 1;
                final NetFlowEntry orderedMinimumEntry = sorter.getExpiredNetFlowEntriesMinimum();
                if (orderedMinimumEntry != null) {
                    orderedMinimumNetFlowEntries.removeAll(sorter.getExpiredNetFlowEntries());
                    orderedMinimumNetFlowEntries.add(orderedMinimumEntry);
                }
                if (orderedMinimumNetFlowEntries.peek() != null) {
                    globalThreshold = orderedMinimumNetFlowEntries.peek().getOutBytes().getRawValue();

                } else {
                    if (this.comparator.isDescending()) {
                        this.globalThreshold = Long.MAX_VALUE;
                    } else {
                        this.globalThreshold = Long.MIN_VALUE;
                    }
                }
            }
            if (expirerState.contains(NetFlowEntryMergeSorter.ExpirerState.INTERNAL_PURGE)) {
                sortedCount = sortedCount - 1;
            }
            if (expirerState.contains(NetFlowEntryMergeSorter.ExpirerState.GLOBAL_PURGE_REQUIRED)) {
                final NetFlowEntry minimum = orderedMinimumNetFlowEntries.peek();
                if (minimum != null) {
                    final NetFlowEntryMergeSorter minimumSorter = entryMap.get(minimum);
                    if (minimumSorter.purge(globalThreshold)) {

                        orderedMinimumNetFlowEntries.poll();
                    } else {
                        minimumSorter.forcePurge();
                        orderedMinimumNetFlowEntries.poll();
                    }
                    sortedCount = sortedCount - 1;
                    if (minimumSorter.getExpiredNetFlowEntriesMinimum() != null) {
                        orderedMinimumNetFlowEntries.add(minimumSorter.getExpiredNetFlowEntriesMinimum());
                    }
                }
                if (orderedMinimumNetFlowEntries.peek() != null) {
                    globalThreshold = orderedMinimumNetFlowEntries.peek().getOutBytes().getRawValue();
                }
            }

            // Gather stats
            for (NetFlowEntryMergeSorter.ExpirerState state : expirerStatesToCount) {
                if (expirerState.contains(state)) {
                    Long count = expirerStateCountMap.get(state);
                    if (count == null) {
                        count = Long.valueOf(0);
                    }
                    expirerStateCountMap.put(state, count + 1);
                    totalIgnored = -1;
                }
            }
        }
        List<NetFlowEntry> collection = new ArrayList<>();
        for (NetFlowEntryMergeSorter sorter : entryMap.values()) {
            collection.addAll(sorter.getExpiredNetFlowEntries());
        }
        return collection;
    }
}
