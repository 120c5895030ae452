/*
 * Computes the k records with the largest combined field value across several nodes, where a data
 * handler extracts each record's key and value and merges records that share a key. Phase 1 asks
 * every node for phase1RequestSize records and keeps the value of the last record each node
 * returns as that node's bound on unseen records. It then splits the k-th combined value into
 * per-node thresholds. Phase 2 fetches further records above those thresholds, and phase 3 asks
 * each node for surviving keys that other nodes reported but it did not. Per-node maps of returned
 * records, a shared key-to-aggregate map and the per-node bound array carry state across phases,
 * and every phase queries the nodes in parallel. Each aggregate pairs the merged record with a
 * NodeSet, a bit set of the nodes that have contributed to it.
 */
package com.melritix.lanet.reporting.distributed_topk;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.concurrent.parallel.KeyedResult;
import com.melritix.commons.concurrent.parallel.Parallel;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 3-phase distributed top-k algorithm.
 */
public final class TpotTopKCoordinator implements TopKCoordinator {

    private static final Logger LOGGER = LogManager.getLogger();

    /*
     * Parameter that determines the size of the request (k) for phase 1.
     */
    private static final double PHASE1_REQUEST_SIZE_MULTIPLIER = 1.0;

    /*
     * Parameter that scales the per-node threshold used for the phase 2 request.
     */
    private static final double PHASE2_REQUEST_SIZE_MULTIPLIER = 1.0;

    /**
     * When set, logs per-phase and per-node detail: records retrieved, bottoms, thresholds,
     * skipped nodes and pruned counts.
     */
    private final boolean enableDetailedLogging;
    /**
     * When set, or when detailed logging is on, logs the single retrieved/total summary line at
     * the end.
     */
    private final boolean enableSummaryLogging;

    public TpotTopKCoordinator(boolean enableDetailedLogging, boolean enableSummaryLogging) {
        this.enableDetailedLogging = enableDetailedLogging;
        this.enableSummaryLogging = enableSummaryLogging;
    }

    /**
     * The null and negative-k checks run before the try block, so their failures propagate
     * unwrapped rather than as TopKException.
     */
    @Override
    public <R extends Serializable, K extends Serializable> List<R> getTopKRecords(TopKDataHandler<R, K> dataHandler,
                                                                                   List<? extends TopKNode<R, K>> nodes,
                                                                                   int k)
            throws TopKException {

        ValidationUtils.checkNull(dataHandler);
        ValidationUtils.checkNull(nodes);

        if (k < 0) {
            throw new IllegalArgumentException("k is negative: " + k);
        }

        try {

            final int nNodes = nodes.size();

            // A k of 0 or an empty node list yields an empty list without contacting any node.
            if (k == 0 || nNodes == 0) {
                return CollectionUtils.emptyImmutableList();
            }

            // With one node, that node's own top-k is already exact, so no aggregation, positivity
            // check, duplicate check or record-count pass is done.
            if (nNodes == 1) {

                // early exit

                final List<R> records =
                        nodes.get(0).getTopKRecords(k);

                if (enableDetailedLogging) {
                    LOGGER.printf(Level.INFO, "retrieved %,d records from node %d",
                            records.size(),
                            0);
                }

                // The node's list is returned as it is, not collected into an immutable list like
                // the multi-node result.
                return records;
            }

            /*
             * Local records retrieved from each node, one map per node.
             */
            final List<Map<K, R>> retrievedRecords = new ArrayList<>();
            // Indexed by node; each map holds everything that node has returned across all phases.
            // It drives the duplicate checks, the phase 2 buffer test and the phase 3 key
            // difference.
            for (int i = 0; i < nNodes; i++) {
                retrievedRecords.add(new HashMap<>());
            }

            /*
             * Aggregated records, by key.
             */
            final Map<K, AggregatedRecord<R>> aggregatedMap = new HashMap<>();

            /*
             * For sorting aggregated records by field value, in reverse order.
             */
            Comparator<AggregatedRecord<R>> recordComparator =
                    Comparator.comparing(aggRecord -> dataHandler.extractFieldValue(aggRecord.record));
            // Reversed so that sorting puts the largest combined value first, which makes index
            // k-1 the k-th best candidate.
            recordComparator = recordComparator.reversed();

            // Counts the phases actually run; it is used only in the summary log.
            int phaseCount = 0;

            /*
             * Maps node indices to upper bounds on reported field values.
             */
            final double[] nodeUpperBounds = new double[nNodes];

            // ---- phase 1 ----

            phaseCount++;

            /*
             * Get top-k records from each node.
             */
            final int phase1RequestSize =
                    (int) (k * PHASE1_REQUEST_SIZE_MULTIPLIER);

            // With the multiplier at 1.0 the cast gives exactly k; the guard rejects any
            // multiplier that would request fewer than k records per node.
            if (phase1RequestSize < k) {
                throw new RuntimeException("phase1RequestSize must be >= k");
            }

            // Results carry their node index, so each one updates the right per-node map and bound
            // whatever order the results arrive in.
            for (final var result : Parallel.runWithIndex(nodes, (nodeIndex, node) ->
                    FunctionUtils.unchecked(() -> node.getTopKRecords(phase1RequestSize)))) {

                final int nodeIndex = result.getKey();

                final List<R> records = result.get();

                if (enableDetailedLogging) {
                    LOGGER.printf(Level.INFO, "phase 1:  retrieved %,d records from node %d",
                            records.size(),
                            nodeIndex);
                }

                final Map<K, R> recordMap = retrievedRecords.get(nodeIndex);

                for (final R record : records) {

                    final double value = dataHandler.extractFieldValue(record);

                    // Values must be strictly positive, because the bound arithmetic below uses 0
                    // to mean that a node can add nothing more.
                    if (value <= 0.0) {
                        throw new IllegalArgumentException("node returned record having zero or negative field value: " + value);
                    }

                    // Overwritten for every record, so it ends as the value of the last record
                    // returned. Upper bounds treat this as the most that an unreturned record from
                    // this node can add. A node that returns nothing keeps 0.0.
                    nodeUpperBounds[nodeIndex] = value;

                    final K key = dataHandler.extractKey(record);

                    // A node that reports the same key twice, in this phase or any later one,
                    // fails the whole call, so nodes must never resend a key.
                    final R oldRecord =
                            recordMap.put(key, record);

                    if (oldRecord != null) {
                        throw new IllegalArgumentException("duplicate record");
                    }

                    // The first report of a key creates an aggregate that this node owns alone.
                    // Reports from other nodes then merge the records through the data handler and
                    // union the node sets.
                    aggregatedMap.merge(key,
                            new AggregatedRecord<>(record, nodeIndex, nNodes),
                            (r1, r2) -> r1.aggregate(r2, dataHandler));
                }
            }

            // Stays false when phase 1 returns nothing; phases 2 and 3 are then skipped and the
            // result is empty.
            boolean hasTopK = false;

            // Every node returned an empty list.
            if (aggregatedMap.isEmpty()) {

                if (enableDetailedLogging) {
                    LOGGER.info("phase 1 produced no records");
                }

            } else {

                /*
                 * Bottom of the top.
                 */
                List<AggregatedRecord<R>> sortedRecords =
                        new ArrayList<>(aggregatedMap.values());
                sortedRecords.sort(recordComparator);

                // Value of the k-th best aggregate so far, or of the last one when fewer than k
                // keys were seen. This is the total that the thresholds below divide up.
                final double bottom1 =
                        dataHandler.extractFieldValue(sortedRecords.get(Math.min(k, sortedRecords.size()) - 1).record);

                /*
                 * Calculate a threshold for each node.  Each threshold is
                 * based on an equal division of residual weight.
                 */
                final double thresholds1[] = new double[nNodes];

                {
                    // Splits bottom1 evenly over the nodes that are not yet full, caps each node
                    // at its phase 1 bound and spreads any excess over the rest. Example: bottom1
                    // 30 with bounds 5, 20, 20 gives shares of 10. Node 0 is capped at 5, leaving
                    // 5, which the next round splits 2.5 each, ending at 5, 12.5, 12.5. The loop
                    // stops when nothing is left or every node is full, and any remainder is then
                    // dropped.
                    double undistributed = bottom1;
                    int nonFullNodes = nNodes;
                    boolean isNodeFull[] = new boolean[nNodes];  // default => false
                    while (undistributed > 0 && nonFullNodes > 0) {
                        double perNodeShare = undistributed / nonFullNodes;
                        undistributed = 0;
                        for (int nodeIndex = 0; nodeIndex < nNodes; nodeIndex++) {
                            if (!isNodeFull[nodeIndex]) {
                                // A node that returned nothing has bound 0 and so capacity 0; it
                                // is marked full with threshold 0 in the first round.
                                final double nodeCapacity = nodeUpperBounds[nodeIndex] - thresholds1[nodeIndex];
                                if (perNodeShare > nodeCapacity) {
                                    thresholds1[nodeIndex] += nodeCapacity;
                                    undistributed += (perNodeShare - nodeCapacity);
                                    isNodeFull[nodeIndex] = true;
                                    nonFullNodes--;
                                } else {
                                    thresholds1[nodeIndex] += perNodeShare;
                                }
                            }
                        }
                    }
                }

                if (enableDetailedLogging) {
                    LOGGER.printf(Level.INFO, "phase 1 bottom: %,f; phase 1 thresholds: %s",
                            bottom1,
                            Arrays.stream(thresholds1)
                                    .mapToObj(d -> (Double) d)
                                    .collect(Collectors.toList()));
                }

                /*
                 * Consider whether we can now terminate the algorithm.
                 */
                if (phase1RequestSize == k) {

                    // With the request size equal to k, phase 1 resolves only when every candidate
                    // has been reported by all nodes, so each aggregate already holds every node's
                    // part.
                    hasTopK = aggregatedMap.values().stream().allMatch(record -> record.isTrueSum());

                } else {

                    /*
                     * Partition into true sums and partial sums.
                     */
                    final Map<Boolean, List<AggregatedRecord<R>>> partition =
                            aggregatedMap.values().stream()
                                    .collect(Collectors.partitioningBy(record -> record.isTrueSum()));
                    // Used when more than k records were requested. There, a partial aggregate is
                    // ruled out when its value plus the bounds of its missing nodes cannot exceed
                    // the true sum at index k-1.
                    final List<AggregatedRecord<R>> trueSums = partition.get(true);
                    final List<AggregatedRecord<R>> partialSums = partition.get(false);

                    if (partialSums.isEmpty()) {

                        hasTopK = true;   // all records are true sums

                    } else if (trueSums.size() >= k) {

                        // see if any partial sums are "too big"
                        final double kthTrueSum = dataHandler.extractFieldValue(trueSums.get(k - 1).record);

                        if (partialSums.stream()
                                .allMatch(record -> record.getUpperBound(nodeUpperBounds, dataHandler) <= kthTrueSum)) {

                            hasTopK = true;
                        }
                    }
                }

                if (hasTopK) {

                    if (enableDetailedLogging) {
                        LOGGER.info("able to resolve top-k after phase 1; later phases will be skipped");
                    }

                } else {

                    // ---- phase 2 ----

                    phaseCount++;

                    /*
                     * Retrieve additional records from each node using thresholds
                     * computed in the prior step.
                     */
                    for (final var result : Parallel.runWithIndex(nodes, (nodeIndex, node) ->
                            FunctionUtils.unchecked(() -> {

                                final Map<K, R> recordMap = retrievedRecords.get(nodeIndex);

                                final double threshold = thresholds1[nodeIndex];

                                // A node that returned fewer records than asked has nothing left,
                                // and a zero threshold asks for nothing. Either way its bound
                                // drops to 0, so missing entries from it add nothing to upper
                                // bounds.
                                if (recordMap.size() < phase1RequestSize ||
                                        threshold <= 0.0) {

                                    // node didn't exhaust its buffer in phase 1 or has no
                                    // positive threshold;  skip it

                                    nodeUpperBounds[nodeIndex] = 0.0;
                                    return null;

                                } else {

                                    final double phase2RequestThreshold = threshold * PHASE2_REQUEST_SIZE_MULTIPLIER;

                                    // Written from inside the parallel task, but only at this
                                    // node's index. From here on, unseen records at this node are
                                    // bounded by the threshold instead of the phase 1 last value.
                                    nodeUpperBounds[nodeIndex] = phase2RequestThreshold;

                                    // Any returned record whose key this node already sent in
                                    // phase 1 triggers the duplicate error below.
                                    return node.getRecordsExceeding(phase2RequestThreshold, phase1RequestSize);
                                }
                            }))) {

                        final int nodeIndex = result.getKey();

                        final List<R> records = result.get();

                        // null is the skip marker from the task above, not an empty result.
                        if (records == null) {

                            if (enableDetailedLogging) {
                                LOGGER.info("phase 2:  skipped node {}", nodeIndex);
                            }

                            continue;
                        }

                        if (enableDetailedLogging) {
                            LOGGER.printf(Level.INFO, "phase 2:  retrieved %,d records from node %d",
                                    records.size(),
                                    nodeIndex);
                        }

                        final Map<K, R> recordMap = retrievedRecords.get(nodeIndex);

                        for (final R record : records) {

                            final double value = dataHandler.extractFieldValue(record);

                            if (value <= 0.0) {
                                throw new IllegalArgumentException("node returned record having zero or negative field value: " + value);
                            }

                            final K key = dataHandler.extractKey(record);

                            final R oldRecord =
                                    recordMap.put(key, record);

                            if (oldRecord != null) {
                                throw new IllegalArgumentException("duplicate record");
                            }

                            aggregatedMap.merge(key,
                                    new AggregatedRecord<>(record, nodeIndex, nNodes),
                                    (r1, r2) -> r1.aggregate(r2, dataHandler));
                        }
                    }

                    /*
                     * Check whether we can now finish.
                     */

                    // re-sort aggregated records
                    sortedRecords = new ArrayList<>(aggregatedMap.values());
                    sortedRecords.sort(recordComparator);

                    // Recomputed after the phase 2 merges; it is used for logging and as the
                    // pruning cutoff below.
                    final double bottom2 =
                            dataHandler.extractFieldValue(sortedRecords.get(Math.min(k, sortedRecords.size()) - 1).record);

                    if (enableDetailedLogging) {
                        LOGGER.printf(Level.INFO, "phase 2 bottom: %,f",
                                bottom2);
                    }

                    // Partitioning the sorted list keeps each half in descending order, so index
                    // k-1 of the true sums is the k-th largest complete total.
                    final Map<Boolean, List<AggregatedRecord<R>>> partition2 =
                            sortedRecords.stream().collect(Collectors.partitioningBy(record -> record.isTrueSum()));
                    final List<AggregatedRecord<R>> trueSums2 = partition2.get(true);
                    final List<AggregatedRecord<R>> partialSums2 = partition2.get(false);

                    if (partialSums2.isEmpty()) {

                        hasTopK = true;   // all records are true sums

                    } else if (trueSums2.size() >= k) {

                        // see if any partial sums are "too big"
                        final double kthTrueSum2 = dataHandler.extractFieldValue(trueSums2.get(k - 1).record);

                        // Done when no partial candidate can exceed that k-th complete total, even
                        // if every node missing from it adds its full bound.
                        if (partialSums2.stream()
                                .allMatch(record -> record.getUpperBound(nodeUpperBounds, dataHandler) <= kthTrueSum2)) {

                            hasTopK = true;
                        }
                    }

                    if (hasTopK) {

                        if (enableDetailedLogging) {
                            LOGGER.info("able to resolve top-k after phase 2; later phases will be skipped");
                        }

                    } else {

                        /*
                         * Prune candidate records whose upper bound is below the
                         * phase 2 bottom.
                         */
                        int prunedCount = 0;
                        // Removing through the values iterator deletes the entry from
                        // aggregatedMap itself.
                        for (final Iterator<AggregatedRecord<R>> iter = aggregatedMap.values().iterator(); iter.hasNext(); ) {
                            final AggregatedRecord<R> aggRecord = iter.next();

                            // A candidate whose largest possible total is below bottom2 is dropped
                            // here, which also keeps its key out of the phase 3 requests.
                            if (aggRecord.getUpperBound(nodeUpperBounds, dataHandler) < bottom2) {
                                iter.remove();
                                prunedCount++;
                            }
                        }

                        if (enableDetailedLogging && prunedCount > 0) {
                            LOGGER.printf(Level.INFO, "phase 2:  pruned %,d keys", prunedCount);
                        }

                        // ---- phase 3 ----

                        phaseCount++;

                        /*
                         * Ask each node for specific records that were found by other nodes
                         * but not by this node.
                         */
                        for (final var result : Parallel.runWithIndex(nodes, (nodeIndex, node) ->
                                FunctionUtils.unchecked(() -> {

                                    final Map<K, R> recordMap = retrievedRecords.get(nodeIndex);

                                    /*
                                     * In phase 1 the node must have exhausted its buffer,
                                     * otherwise there is no need to retrieve additional
                                     * specific records.
                                     */
                                    if (recordMap.size() < k) {
                                        // recordMap now also holds the phase 2 records, so this
                                        // tests how many records the node returned over both
                                        // phases together.
                                        return null;  // skip
                                    }

                                    /*
                                     * Compute (remaining) keys that node would be expected
                                     * to have but not have encountered in earlier phases.
                                     */
                                    final List<K> recordKeys = new ArrayList<>(
                                            CollectionUtils.setDifference(
                                                    aggregatedMap.keySet(),
                                                    recordMap.keySet()));

                                    // Empty when this node has already reported every surviving
                                    // candidate.
                                    if (recordKeys.isEmpty()) {
                                        return null;  // skip
                                    }

                                    /*
                                     * Retrieve records for (remaining) keys from this node.
                                     */
                                    return node.getRecordsForKeys(recordKeys);
                                }))) {

                            final int nodeIndex = result.getKey();

                            final List<R> records = result.get();

                            if (records == null) {

                                if (enableDetailedLogging) {
                                    LOGGER.info("phase 3:  skipped for node {}", nodeIndex);
                                }

                                continue;
                            }

                            if (enableDetailedLogging) {
                                LOGGER.printf(Level.INFO, "phase 3:  retrieved %,d records from node %,d", records.size(), nodeIndex);
                            }

                            final Map<K, R> recordMap = retrievedRecords.get(nodeIndex);

                            for (final R record : records) {

                                final double value = dataHandler.extractFieldValue(record);

                                if (value <= 0.0) {
                                    throw new IllegalArgumentException("node returned record having zero or negative field value: " + value);
                                }

                                final K key = dataHandler.extractKey(record);

                                final R oldRecord =
                                        recordMap.put(key, record);

                                if (oldRecord != null) {
                                    throw new IllegalArgumentException("duplicate record");
                                }

                                // These merges complete the candidate set. No stopping test
                                // follows phase 3; the final sort and limit take the top k from
                                // whatever aggregates remain.
                                aggregatedMap.merge(key,
                                        new AggregatedRecord<>(record, nodeIndex, nNodes),
                                        (r1, r2) -> r1.aggregate(r2, dataHandler));
                            }
                        }
                    }
                }
            }

            // Every node's total record count is queried on every call, even with logging off,
            // only to report what share of the records was retrieved.
            int overallRetrieved = 0;
            int overallTotal = 0;
            for (final var result : Parallel.runWithIndex(nodes, (nodeIndex, node) ->
                    FunctionUtils.unchecked(() -> node.getRecordCount()))) {

                final int nodeIndex = result.getKey();

                final int retrievedCount = retrievedRecords.get(nodeIndex).size();

                final int totalCount = result.get();

                // A node with zero total records gives NaN or infinity as its percentage, because
                // the division is done in double arithmetic.
                if (enableDetailedLogging) {
                    LOGGER.printf(Level.INFO, "overall:  retrieved %,d/%,d (%,.1f%%) records from node %s",
                            retrievedCount,
                            totalCount,
                            retrievedCount * 100.0 / totalCount,
                            nodeIndex);
                }

                overallRetrieved += retrievedCount;
                overallTotal += totalCount;
            }

            if (enableDetailedLogging || enableSummaryLogging) {
                LOGGER.printf(Level.INFO, "overall:  retrieved %,d/%,d (%,.1f%%) records from all %s nodes, in %s phases",
                        overallRetrieved,
                        overallTotal,
                        overallRetrieved * 100.0 / overallTotal,
                        nNodes,
                        phaseCount);
            }

            // have the top-k
            return aggregatedMap.values().stream()
                    .sorted(recordComparator)
                    .limit(k)
                    .map(aggRecord -> aggRecord.record)
                    .collect(ImmutableCollectors.toImmutableList());

        } catch (final TopKException tke) {
            // A TopKException that reaches this point is rethrown as it is. Any other exception,
            // such as the IllegalArgumentException for bad node data, is wrapped with an empty
            // message.
            throw tke;
        } catch (final Exception e) {
            throw new TopKException("", e);
        }
    }

    /**
     * Pairs a merged record with the set of nodes whose records went into it; aggregate returns a
     * new instance and leaves both inputs unchanged.
     */
    private static final class AggregatedRecord<R extends Serializable> {

        /*
         * The contributing nodes are kept in a NodeSet backed by bitSet[0...cap]:
         *
         * bit 0 => node 0
         * bit 16 => node 16
         * bit cap => sentinel bit, so that bitSet.length() - 1 yields the capacity.
         */

        private final R record;
        private final NodeSet nodeSet;

        public AggregatedRecord(R record, int nodeIndex, int nodeCount) {
            this(record, new NodeSet(nodeIndex, nodeCount));
        }

        private AggregatedRecord(R record, NodeSet nodeSet) {
            ValidationUtils.checkNull(record);
            ValidationUtils.checkNull(nodeSet);

            this.record = record;
            this.nodeSet = nodeSet;
        }

        /**
         * Whether this record is the "true" sum of all submitting nodes.  I.e.,
         * if it's not a true sum it's a partial sum.
         */
        public boolean isTrueSum() {
            return nodeSet.containsAllNodes();
        }

        /**
         * The data handler merges the two records and the node sets are unioned; the union throws
         * if the sets were built for different node counts.
         */
        public AggregatedRecord<R> aggregate(AggregatedRecord<R> other, TopKDataHandler<R, ?> dataHandler) {
            return new AggregatedRecord<>(
                    dataHandler.aggregate(record, other.record),
                    nodeSet.or(other.nodeSet));
        }

        /**
         * Adds to the current value the bound of each node that has not yet contributed. Example:
         * a value of 40 from nodes 0 and 2, with bounds 10, 8, 5, gives 40 + 8 = 48. A node whose
         * bound was set to 0 in phase 2 adds nothing.
         */
        public double getUpperBound(double nodeUpperBounds[], TopKDataHandler<R, ?> dataHandler) {
            /*
             * Simply add all node upper bounds with indices that aren't in nodeSet.
             */
            double upperBound =
                    dataHandler.extractFieldValue(record);

            // Runs up to the node set's capacity, which is the node count the set was built with,
            // so the bounds array must be at least that long.
            for (int i = 0; i < nodeSet.capacity(); i++) {
                if (!nodeSet.containsNode(i)) {
                    upperBound += nodeUpperBounds[i];
                }
            }

            return upperBound;
        }
    }

    /**
     * Fixed-capacity set of node indices, stored in a BitSet whose top bit records the capacity.
     * No method changes the bit set after construction, and or works on a copy.
     */
    @Immutable
    private static final class NodeSet {

        private final BitSet bitSet;

        public NodeSet(int nodeIndex, int capacity) {
            this(makeBitSet(nodeIndex, capacity));
        }

        private NodeSet(BitSet bitSet) {
            ValidationUtils.checkNull(bitSet);

            this.bitSet = bitSet;
        }

        /**
         * Example: nodeIndex 2 with capacity 4 sets bits 2 and 4, so length() is 5, capacity() is
         * 4 and size() is 1. Requiring nodeIndex below capacity keeps the sentinel above every
         * node bit and forces capacity to be at least 1.
         */
        private static BitSet makeBitSet(int nodeIndex, int capacity) {

            if (nodeIndex < 0) {
                throw new IllegalArgumentException("nodeIndex is negative: " + nodeIndex);
            }

            if (capacity < 0) {
                throw new IllegalArgumentException("capacity is negative: " + capacity);
            }

            if (nodeIndex >= capacity) {
                throw new IllegalArgumentException(String.format("nodeIndex >= capacity: %s >= %s",
                        nodeIndex, capacity));
            }

            final BitSet bitSet = new BitSet(capacity + 1);
            bitSet.set(nodeIndex);
            bitSet.set(capacity);

            return bitSet;
        }

        public int size() {
            return bitSet.cardinality() - 1;  // don't count capacity bit
        }

        /*
         * Maximum number of nodes that this node set can hold.
         */
        public int capacity() {
            // length() is one past the highest set bit, and that bit is always the sentinel
            // because node bits stay below it.
            return bitSet.length() - 1;  // don't count capacity bit
        }

        public boolean containsAllNodes() {
            // True once every index below capacity is set, meaning every node has contributed.
            return size() == capacity();
        }

        public boolean containsNode(int nodeIndex) {
            if (nodeIndex < 0) {
                throw new IllegalArgumentException("nodeIndex is negative: " + nodeIndex);
            }

            // Indices at or past capacity report false, so the sentinel bit never counts as a
            // node.
            return nodeIndex < capacity() &&
                    bitSet.get(nodeIndex);
        }

        public NodeSet or(NodeSet other) {
            ValidationUtils.checkNull(other);

            final int capacity = capacity();
            final int otherCapacity = other.capacity();

            // Equal capacities put both sentinels at the same bit, so the union keeps exactly one
            // sentinel and size and capacity stay correct.
            if (capacity != otherCapacity) {
                throw new IllegalArgumentException(String.format(
                        "can't combine nodesets of different capacities (%s != %s)",
                        capacity,
                        otherCapacity));
            }

            // Copying before the or leaves both input sets unchanged.
            final BitSet bitSet = this.bitSet.get(0, this.bitSet.length()); // defensive copy
            bitSet.or(other.bitSet);
            return new NodeSet(bitSet);
        }
    }
}
