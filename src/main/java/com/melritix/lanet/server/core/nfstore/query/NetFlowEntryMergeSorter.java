/*
 * Merges consecutive NetFlow entries of one flow and collects the finished ones into a queue
 * ordered by a byte-count comparator. Each incoming entry goes through put, which merges it into
 * the single staging entry, ignores it, or pushes the staged entry out and stages the new one;
 * expireStagingArea and publishStagingArea push the staged entry out without a new arrival. An
 * entry leaving staging is dropped when it fails the threshold while hitMax is set or when the
 * filter rejects it; otherwise it joins the queue, whose head may then be purged. Every
 * state-changing method reports what happened through one reused set of ExpirerState flags.
 */
package com.melritix.lanet.server.core.nfstore.query;

import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.server.core.nfstore.query.comparator.ByteCountComparator;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.Collection;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;

public class NetFlowEntryMergeSorter {

    /**
     * Largest gap between the staged entry's last switch and a new entry's first switch that still
     * lets the two merge into one flow.
     */
    public static final long ACTIVEFLOW_MERGE_THRESHOLD = 1000L;
    /**
     * The staged entry expires once it trails the global last switch time by more than 1,800,000
     * (30*60*1000) in the units of the switch times.
     */
    private static long COLLECTOR_EXPIRE_THRESHOLD = 30 * 60 * 1000;

    /**
     * Holds at most one entry: the flow currently being extended by merges.
     */
    private NetFlowEntry stagingAreaEntry;
    /**
     * Head polled by the most recent internal purge; put and publishStagingArea reset it to null
     * before doing anything else.
     */
    private NetFlowEntry purgedEntry;

    /**
     * Ordered by the comparator, so peek and poll act on the entry it ranks first.
     */
    private PriorityQueue<NetFlowEntry> expiredNetFlowEntries;
    private ByteCountComparator comparator;
    /**
     * Each method clears this set and returns this same instance, so callers must read the flags
     * before making the next call.
     */
    private Set<ExpirerState> expirerState = new HashSet<>(4);
    private Filter filter;

    public static enum ExpirerState {
        SAE_SET_NULL, SAE_EXPIRE_IGNORED_SIZE, SAE_EXPIRE_IGNORED_FILTER, SAE_EXPIRE_ADDED_TO_COLLECTION, SAE_NO_OP,

        ENTRY_ADDED_TO_STAGING, ENTRY_MERGED_IN_STAGING, ENTRY_IGNORED_TIME, ENTRY_IGNORED_DUPLICATE,

        INTERNAL_PURGE, GLOBAL_PURGE_REQUIRED
    }

    public NetFlowEntryMergeSorter(final ByteCountComparator comparator, final Filter filter) {

        if (comparator == null) {
            throw new IllegalArgumentException("comparator is null");
        } else {
            this.comparator = comparator;
        }

        // The capacity of 10 only sizes the initial heap; the queue grows with every accepted
        // entry.
        expiredNetFlowEntries = new PriorityQueue<NetFlowEntry>(10, this.comparator);
        this.filter = filter;
    }

    /**
     * Removes the head of the expired entries if it does not exceed the global threshold.
     *
     * @param globalThreshold the global threshold to compare the head with
     * @return true if an entry was removed
     */
    public boolean purge(long globalThreshold) {
        // Only the head is tested, so at most one entry is removed per call.
        boolean overThreshold = isThresholdExceeded(comparator, expiredNetFlowEntries.peek(), globalThreshold);

        if (overThreshold) {
            expiredNetFlowEntries.poll();
            return true;
        } else {
            return false;
        }
    }

    public boolean forcePurge() {
        // Removes the head regardless of any threshold; returns false only when the queue was
        // already empty.
        return expiredNetFlowEntries.poll() != null;
    }

    public Set<ExpirerState> expireStagingArea(long globalLastSwitchTime, long globalThreshold, boolean hitMax) {
        expirerState.clear();
        // Example: a global time of 2,000,000 and a staged last switch of 100,000 give a gap of
        // 1,900,000, above 1,800,000, so the entry expires; a smaller gap or an empty staging area
        // yields only SAE_NO_OP.
        if ((stagingAreaEntry != null)
                && ((globalLastSwitchTime - stagingAreaEntry.getLastSwitched().getRawValue().intValue()) > COLLECTOR_EXPIRE_THRESHOLD)) {
            return expireStagingArea(globalThreshold, hitMax);
        } else {
            expirerState.add(ExpirerState.SAE_NO_OP);
            return expirerState;
        }
    }

    public Set<ExpirerState> expireStagingArea(long globalThreshold, boolean hitMax) {
        expirerState.clear();
        // Staging is emptied first, so the next put starts a new flow whatever happens to the old
        // entry.
        NetFlowEntry entryToAddToQueue = stagingAreaEntry;
        stagingAreaEntry = null;
        expirerState.add(ExpirerState.SAE_SET_NULL);

        // An entry at or below the threshold is dropped only when hitMax is set; without hitMax it
        // can still be queued.
        if (isThresholdExceeded(comparator, entryToAddToQueue, globalThreshold) && hitMax) {
            expirerState.add(ExpirerState.SAE_EXPIRE_IGNORED_SIZE);
        } else if (!isMatch(filter, entryToAddToQueue)) {
            expirerState.add(ExpirerState.SAE_EXPIRE_IGNORED_FILTER);
            return expirerState;
        } else {
            if (hitMax) {
                expiredNetFlowEntries.add(entryToAddToQueue);
                expirerState.add(ExpirerState.SAE_EXPIRE_ADDED_TO_COLLECTION);
                // The head, possibly the entry just added, is polled into purgedEntry when it is
                // at or below the threshold; otherwise the caller is told a global purge is
                // needed.
                if (isThresholdExceeded(comparator, expiredNetFlowEntries.peek(), globalThreshold)) {
                    purgedEntry = expiredNetFlowEntries.poll();
                    expirerState.add(ExpirerState.INTERNAL_PURGE);
                } else {
                    expirerState.add(ExpirerState.GLOBAL_PURGE_REQUIRED);
                }
            } else {
                expiredNetFlowEntries.add(entryToAddToQueue);
                expirerState.add(ExpirerState.SAE_EXPIRE_ADDED_TO_COLLECTION);
            }
        }
        return expirerState;
    }

    public Set<ExpirerState> put(NetFlowEntry entry, long globalThreshold, boolean hitMax) {
        expirerState.clear();
        purgedEntry = null;
        if (stagingAreaEntry == null) {
            stagingAreaEntry = entry;
            expirerState.add(ExpirerState.ENTRY_ADDED_TO_STAGING);
        } else if (stagingAreaEntry.getLastSwitched().getRawValue().intValue() == entry.getLastSwitched().getRawValue().intValue()) {
            expirerState.add(ExpirerState.ENTRY_IGNORED_DUPLICATE);
            return expirerState;
        } else if (stagingAreaEntry.getLastSwitched().getRawValue().intValue() > entry.getFirstSwitched().getRawValue().intValue()) {
            expirerState.add(ExpirerState.ENTRY_IGNORED_TIME);
            return expirerState;
        } else // See if updating staging area is possible before directly putting the entry in the expiring set.
        if ((entry.getFirstSwitched().getRawValue().intValue() - stagingAreaEntry.getLastSwitched().getRawValue().intValue()) <= ACTIVEFLOW_MERGE_THRESHOLD) {
            // Duration is only extended when the staged entry already has one, and the new entry's
            // span is computed from its switch times, not its own duration field.
            if (stagingAreaEntry.getDuration() != null) {
                long mergedDuration = stagingAreaEntry.getDuration();
                long entryDuration = entry.getLastSwitched().getRawValue().intValue() - entry.getFirstSwitched().getRawValue().intValue();
                stagingAreaEntry.setDuration(mergedDuration + entryDuration);
            }
            stagingAreaEntry.setLastSwitch(entry.getLastSwitched().getRawValue());
            // Only out bytes and packets are summed; the first switch keeps the staged entry's
            // value.
            stagingAreaEntry.setOutBytes(entry.getOutBytes().getRawValue() + stagingAreaEntry.getOutBytes().getRawValue());
            stagingAreaEntry.setPackets(entry.getPackets().getRawValue() + stagingAreaEntry.getPackets().getRawValue());
            if (entry.getTcpFlags() != null) {
                stagingAreaEntry.mergeTcpFlags(entry.getTcpFlags().getRawValue());
            }
            expirerState.add(ExpirerState.ENTRY_MERGED_IN_STAGING);
            // If merged increment the merge counter
            stagingAreaEntry.incFlowRecordCount();
        } else {
            // The old staged entry goes through the same expiry steps as expireStagingArea, while
            // the new entry takes its place in staging.
            NetFlowEntry entryToAddToQueue = stagingAreaEntry;
            stagingAreaEntry = entry;
            expirerState.add(ExpirerState.ENTRY_ADDED_TO_STAGING);
            if (isThresholdExceeded(comparator, entryToAddToQueue, globalThreshold) && hitMax) {
                expirerState.add(ExpirerState.SAE_EXPIRE_IGNORED_SIZE);
            } else if (!isMatch(filter, entryToAddToQueue)) {
                expirerState.add(ExpirerState.SAE_EXPIRE_IGNORED_FILTER);
                return expirerState;
            } else {
                if (hitMax) {
                    expiredNetFlowEntries.add(entryToAddToQueue);
                    expirerState.add(ExpirerState.SAE_EXPIRE_ADDED_TO_COLLECTION);
                    if (isThresholdExceeded(comparator, expiredNetFlowEntries.peek(), globalThreshold)) {
                        purgedEntry = expiredNetFlowEntries.poll();
                        expirerState.add(ExpirerState.INTERNAL_PURGE);
                    } else {
                        expirerState.add(ExpirerState.GLOBAL_PURGE_REQUIRED);
                    }
                } else {
                    expiredNetFlowEntries.add(entryToAddToQueue);
                    expirerState.add(ExpirerState.SAE_EXPIRE_ADDED_TO_COLLECTION);
                }
            }
        }
        return expirerState;
    }

    public static boolean isThresholdExceeded(final ByteCountComparator comparator, final NetFlowEntry entry, final long globalThreshold) {
        // Both sort directions reduce to the same test: true when comparator.compare(entry,
        // globalThreshold) is zero or negative.
        return comparator.isDescending() && comparator.compare(entry, globalThreshold) <= 0
                || !comparator.isDescending() && comparator.compare(entry, globalThreshold) <= 0;

    }

    /**
     * Sends the staged entry out with no age check and, unlike expireStagingArea, answers
     * SAE_NO_OP when staging is empty.
     */
    public Set<ExpirerState> publishStagingArea(long globalThreshold, boolean hitMax) {
        expirerState.clear();
        purgedEntry = null;
        if (stagingAreaEntry == null) {
            expirerState.add(ExpirerState.SAE_NO_OP);
            return expirerState;
        }

        NetFlowEntry entryToAddToQueue = stagingAreaEntry;
        stagingAreaEntry = null;

        if (isThresholdExceeded(comparator, entryToAddToQueue, globalThreshold) && hitMax) {
            expirerState.add(ExpirerState.SAE_EXPIRE_IGNORED_SIZE);
        } else if (!isMatch(filter, entryToAddToQueue)) {
            expirerState.add(ExpirerState.SAE_EXPIRE_IGNORED_FILTER);
            return expirerState;
        } else {
            if (hitMax) {
                expiredNetFlowEntries.add(entryToAddToQueue);
                expirerState.add(ExpirerState.SAE_EXPIRE_ADDED_TO_COLLECTION);
                if (isThresholdExceeded(comparator, expiredNetFlowEntries.peek(), globalThreshold)) {
                    purgedEntry = expiredNetFlowEntries.poll();
                    expirerState.add(ExpirerState.INTERNAL_PURGE);
                } else {
                    expirerState.add(ExpirerState.GLOBAL_PURGE_REQUIRED);
                }
            } else {
                expiredNetFlowEntries.add(entryToAddToQueue);
                expirerState.add(ExpirerState.SAE_EXPIRE_ADDED_TO_COLLECTION);
            }
        }
        return expirerState;
    }

    private static boolean isMatch(Filter netFlowFilter, NetFlowEntry netFlowEntry) {
        // The filter sees the entry's flex data record, not the entry itself.
        return netFlowFilter.accept(netFlowEntry.getFlexDataRecord());
    }

    /**
     * Retrieves Unsorted Collection of elements.
     *
     * @return Unsorted Collection of NetFlowEntries
     */
    public Collection<NetFlowEntry> getExpiredNetFlowEntries() {
        // Returns the live queue: iteration follows heap order, not sorted order, and changes made
        // through it alter this sorter's state.
        return expiredNetFlowEntries;
    }

    public NetFlowEntry getStagingAreaEntry() {
        return stagingAreaEntry;
    }

    public NetFlowEntry getPurgedEntry() {
        return purgedEntry;
    }

    public long getExpiredNetFlowEntriesMinimumOutBytes() {
        NetFlowEntry entry = getExpiredNetFlowEntriesMinimum();
        if (entry == null) {
            // Long.MAX_VALUE stands for an empty queue, so it is larger than any real out-byte
            // count.
            return Long.MAX_VALUE;
        } else {
            return entry.getOutBytes().getRawValue();
        }
    }

    public NetFlowEntry getExpiredNetFlowEntriesMinimum() {
        // The entry the comparator ranks first, or null when the queue is empty.
        return expiredNetFlowEntries.peek();
    }

}
