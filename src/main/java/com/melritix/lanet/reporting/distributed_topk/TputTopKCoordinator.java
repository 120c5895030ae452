package com.melritix.lanet.reporting.distributed_topk;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.parallel.KeyedResult;
import com.melritix.commons.concurrent.parallel.Parallel;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of TPUT (Three-Phase Uniform Thresholding) for the distributed top-K problem.
 */
public final class TputTopKCoordinator implements TopKCoordinator {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final double PHASE1_REQUEST_SIZE_MULTIPLIER = 1.0;
    private static final double PHASE2_REQUEST_SIZE_MULTIPLIER = 1.0;

    private final String sessionName;
    private final boolean enableDetailedLogging;
    private final boolean enableSummaryLogging;

    /**
     * @param sessionName           an identifier for the session, for use in logging
     * @param enableDetailedLogging enable detailed INFO-level logging
     * @param enableSummaryLogging  enable summary INFO-level logging
     */
    public TputTopKCoordinator(String sessionName, boolean enableDetailedLogging, boolean enableSummaryLogging) {
        ValidationUtils.checkNull(sessionName);
        this.sessionName = sessionName;
        this.enableDetailedLogging = enableDetailedLogging;
        this.enableSummaryLogging = enableSummaryLogging;
    }

    @Override
    public <R extends Serializable, K extends Serializable> List<R> getTopKRecords(TopKDataHandler<R, K> handler, List<? extends TopKNode<R, K>> nodes, int k) throws TopKException {

        // Validate parameters
        ValidationUtils.checkNull(handler);
        ValidationUtils.checkNull(nodes);
        // Zero is accepted and produces an empty result.
        if (k < 0) {
            throw new IllegalArgumentException("k is negative: " + k);
        }

        // Perform TPUT, allowing an exception thrown by a node to abort the entire query
        try {
            int nodeCount = nodes.size();

            // k=0 or no nodes returns an empty list without contacting any node.
            if (k == 0 || nodeCount == 0) {
                return CollectionUtils.emptyImmutableList();
            } else if (nodeCount == 1) {
                // 1 node, so just return its records
                List<R> records = nodes.get(0).getTopKRecords(k);
                if (enableDetailedLogging) {
                    LOGGER.printf(Level.INFO, "[%s] retrieved %,d records from node %d", sessionName, records.size(), 0);
                }
                return records;
            }

            // Track records received from each node (node index to map of key to raw record)
            List<Map<K, R>> retrievedRecords = new ArrayList<>();
            for (int i = 0; i < nodeCount; i++) {
                retrievedRecords.add(new HashMap<>());
            }

            // Track aggregated record candidates for returning to the caller (key to aggregated record)
            Map<K, AggregatedRecord<R>> aggregatedMap = new HashMap<>();

            // Comparator for sorting a list of aggregated records
            Comparator<AggregatedRecord<R>> recordComparator = Comparator.comparing(aggRecord -> handler.extractFieldValue(aggRecord.record));
            // Descending order puts the largest values first, so index k-1 is the k-th largest.
            recordComparator = recordComparator.reversed();

            int phaseCount = 0;

            // Track upper bound for each node-specific record field value
            double[] nodeUpperBounds = new double[nodeCount];

            /*
             * PHASE 1 - Get top-(k+extra) records on each node.
             */
            {
                // Phase 1 - retrieve top-(k+extra) records from each node
                phaseCount++;
                // The cast truncates, so a multiplier below 1.0 could yield fewer than k per node;
                // the check below rejects that. With the multiplier at 1.0 the request size always
                // equals k, e.g. k=10 gives 10, while 1.5 would give 15.
                final int phase1RequestSize = (int) (k * PHASE1_REQUEST_SIZE_MULTIPLIER);
                if (phase1RequestSize < k) {
                    throw new RuntimeException("phase1RequestSize must be >= k");
                }

                // Nodes are queried in parallel. A failure on any node aborts the whole query
                // through the outer catch.
                for (KeyedResult<Integer, List<R>> result : Parallel.runWithIndex(nodes, (index, node) -> FunctionUtils.unchecked(() -> node.getTopKRecords(phase1RequestSize)))) {

                    // Get records from result
                    int nodeIndex = result.getKey();
                    List<R> records = result.get();
                    if (enableDetailedLogging) {
                        LOGGER.printf(Level.INFO, "[%s] phase 1:  retrieved %,d records from node %d", sessionName, records.size(), nodeIndex);
                    }

                    // Store records in list at retrievedRecords[nodeIndex]
                    Map<K, R> recordMap = retrievedRecords.get(nodeIndex);
                    for (R record : records) {
                        double value = handler.extractFieldValue(record);
                        // Every contribution must be positive. A zero upper bound is reserved to
                        // mean an exhausted node.
                        if (value <= 0.0) {
                            throw new IllegalArgumentException("node returned record having zero or negative field value: " + value);
                        }
                        // After the loop, this holds the value of the last record the node
                        // returned. It bounds what that node can still contribute for a key it did
                        // not send.
                        nodeUpperBounds[nodeIndex] = value;

                        K key = handler.extractKey(record);
                        // This per-node map spans all phases, so a key that a node sends twice, in
                        // the same phase or a later one, is rejected.
                        R oldRecord = recordMap.put(key, record);
                        if (oldRecord != null) {
                            throw new IllegalArgumentException("duplicate record");
                        }

                        // Merging sums the field through the handler and adds up contributing node
                        // counts. A count equal to nodeCount marks a true sum.
                        aggregatedMap.merge(key, new AggregatedRecord<>(record), (existing, incoming) -> existing.aggregate(incoming, handler));
                    }
                }

                if (aggregatedMap.isEmpty()) {
                    if (enableDetailedLogging) {
                        LOGGER.info("[{}] phase 1 produced no records", sessionName);
                    }
                } else {
                    List<AggregatedRecord<R>> sortedRecords = new ArrayList<>(aggregatedMap.values());
                    sortedRecords.sort(recordComparator);

                    // Index k-1 of the descending list is the k-th highest aggregated value, or
                    // the lowest one when fewer than k candidates exist. Any key whose full sum
                    // reaches this value must exceed value/nodeCount on at least one node. For
                    // example, bottom1=30 with 3 nodes gives a threshold of 10.
                    double bottom1 = handler.extractFieldValue(sortedRecords.get(Math.min(k, sortedRecords.size()) - 1).record);
                    double threshold1 = bottom1 / nodeCount;
                    if (enableDetailedLogging) {
                        LOGGER.printf(Level.INFO, "[%s] phase 1 bottom: %,f; phase 1 threshold: %,f", sessionName, bottom1, threshold1);
                    }

                    boolean hasTopK = false;

                    // With the current multiplier this branch is always taken.
                    if (phase1RequestSize == k) {
                        // If k + extra == k, then use simple criterion to determine whether we have a set of top-K records:
                        // If all partial records do in fact form true sums, then the top-K has been found
                        hasTopK = aggregatedMap.values().stream().allMatch(aggRecord -> aggRecord.isTrueSum(nodeCount));
                    } else {
                        // If k + extra > k, then use a more complex criterion to determine whether we have a set of top-K records:
                        // As long as at least K true sums exist and
                        // none of the partial sums could possibly contribute a higher-valued record,
                        // then the top-K has been found
                        Map<Boolean, List<AggregatedRecord<R>>> partitionedTrueMap = aggregatedMap.values().stream().collect(Collectors.partitioningBy(aggRecord -> aggRecord.isTrueSum(nodeCount)));
                        List<AggregatedRecord<R>> trueSums = partitionedTrueMap.get(true);
                        List<AggregatedRecord<R>> partialSums = partitionedTrueMap.get(false);
                        if (partialSums.isEmpty()) {
                            hasTopK = true;
                        } else if (trueSums.size() >= k) {
                            // Index k-1 is valid because this branch requires at least k true
                            // sums.
                            double kthTrueSum = handler.extractFieldValue(trueSums.get(k - 1).record);
                            double nodeUpperBound = Arrays.stream(nodeUpperBounds).max().getAsDouble();
                            // Top-k is resolved only if no partial sum, even with every missing
                            // node at the largest bound, can exceed the k-th true sum.
                            if (partialSums.stream().allMatch(partialSum -> partialSum.getUpperBound(nodeCount, nodeUpperBound, handler) <= kthTrueSum)) {
                                hasTopK = true;
                            }
                        }
                    }

                    if (hasTopK) {
                        if (enableDetailedLogging) {
                            LOGGER.info("[{}] able to resolve top-k after phase 1; later phases will be skipped", sessionName);
                        }
                    } else {
                        /*
                         * PHASE 2 - Get records exceeding threshold from each node, which was derived from phase 1.
                         */

                        // Phase 2 - retrieve records exceeding threshold from each node
                        phaseCount++;
                        for (KeyedResult<Integer, List<R>> result : Parallel.runWithIndex(nodes, (index, node) -> FunctionUtils.unchecked(() -> {
                            // If fewer than k plus extra records were delivered from a node, it has no further records to send
                            Map<K, R> recordMap = retrievedRecords.get(index);
                            // A node that returned fewer records than requested has no more
                            // records. A bound of zero makes its missing contribution count as
                            // nothing in getUpperBound.
                            if (recordMap.size() < phase1RequestSize) {
                                nodeUpperBounds[index] = 0.0;
                                return null;
                            }

                            // Request only records with a value exceeding the phase 1 threshold
                            double phase2RequestThreshold = threshold1 * PHASE2_REQUEST_SIZE_MULTIPLIER;
                            // Each parallel task writes only its own index. From here on, the
                            // node's unsent values are bounded by the phase 2 threshold.
                            nodeUpperBounds[index] = phase2RequestThreshold;
                            return node.getRecordsExceeding(phase2RequestThreshold, phase1RequestSize);
                        }))) {

                            // Get records from result
                            int nodeIndex = result.getKey();
                            List<R> records = result.get();
                            // A null result means the node was skipped above, not that it returned
                            // an empty list.
                            if (records == null) {
                                if (enableDetailedLogging) {
                                    LOGGER.info("[{}] phase 2:  skipped node {}", sessionName, nodeIndex);
                                }
                                continue;
                            }
                            if (enableDetailedLogging) {
                                LOGGER.printf(Level.INFO, "[%s] phase 2:  retrieved %,d records from node %d", sessionName, records.size(), nodeIndex);
                            }

                            // Store records in list at retrievedRecords[nodeIndex]
                            Map<K, R> recordMap = retrievedRecords.get(nodeIndex);
                            for (R record : records) {
                                double value = handler.extractFieldValue(record);
                                if (value <= 0.0) {
                                    throw new IllegalArgumentException("node returned record having zero or negative field value: " + value);
                                }

                                K key = handler.extractKey(record);
                                R oldRecord = recordMap.put(key, record);
                                if (oldRecord != null) {
                                    throw new IllegalArgumentException("duplicate record");
                                }

                                aggregatedMap.merge(key, new AggregatedRecord<>(record), (existing, incoming) -> existing.aggregate(incoming, handler));
                            }
                        }

                        sortedRecords = new ArrayList<>(aggregatedMap.values());
                        sortedRecords.sort(recordComparator);

                        // Because the list is sorted descending, the lowest k-th value is used as
                        // the pruning cutoff when fewer than k candidates exist.
                        double bottom2 = handler.extractFieldValue(sortedRecords.get(Math.min(k, sortedRecords.size()) - 1).record);
                        if (enableDetailedLogging) {
                            LOGGER.printf(Level.INFO, "[%s] phase 2 bottom: %,f", sessionName, bottom2);
                        }

                        // Phase 2 - check if true top-k has been found
                        Map<Boolean, List<AggregatedRecord<R>>> partitionedTrueMap = sortedRecords.stream().collect(Collectors.partitioningBy(aggRecord -> aggRecord.isTrueSum(nodeCount)));
                        List<AggregatedRecord<R>> trueSums = partitionedTrueMap.get(true);
                        List<AggregatedRecord<R>> partialSums = partitionedTrueMap.get(false);

                        if (partialSums.isEmpty()) {
                            hasTopK = true;
                        } else if (trueSums.size() >= k) {
                            hasTopK = false;
                            double kthTrueSum = handler.extractFieldValue(trueSums.get(k - 1).record);
                            double nodeUpperBound = Arrays.stream(nodeUpperBounds).max().getAsDouble();
                            if (partialSums.stream().allMatch(partialSum -> partialSum.getUpperBound(nodeCount, nodeUpperBound, handler) <= kthTrueSum)) {
                                hasTopK = true;
                            }
                        } else {
                            hasTopK = false;
                        }
                        if (hasTopK) {
                            /*
                             * The top-K records have been found, so just return them (true sums) - no need to execute phase 3.
                             */
                            if (enableDetailedLogging) {
                                LOGGER.info("[{}] able to resolve top-k after phase 2; later phases will be skipped", sessionName);
                            }
                        } else {
                            /*
                             * The top-K records have not been found, so request additional information before beginning phase 3.
                             */

                            // Prune any candidates from the aggregated list that would not be in the top-K after phase 3.
                            int prunedCount = 0;
                            // This is the largest per-node bound, so a candidate is dropped only
                            // if even its most optimistic total falls below bottom2.
                            double nodeUpperBound = Arrays.stream(nodeUpperBounds).max().getAsDouble();

                            for (Iterator<AggregatedRecord<R>> iter = aggregatedMap.values().iterator(); iter.hasNext(); ) {
                                AggregatedRecord<R> aggRecord = iter.next();
                                // Removing through the iterator is required to alter the map while
                                // traversing its values.
                                if (aggRecord.getUpperBound(nodeCount, nodeUpperBound, handler) < bottom2) {
                                    iter.remove();
                                    prunedCount++;
                                }
                            }
                            if (enableDetailedLogging && prunedCount > 0) {
                                LOGGER.printf(Level.INFO, "[%s] phase 2:  pruned %,d keys", sessionName, prunedCount);
                            }

                            /*
                             * PHASE 3 - Get extra records for candidates in top-K
                             */

                            // Phase 3 - retrieve records for keys constructed from remaining aggregated record keys and retrievedRecords keys
                            phaseCount++;
                            for (KeyedResult<Integer, List<R>> result : Parallel.runWithIndex(nodes, (index, node) -> FunctionUtils.unchecked(() -> {
                                // Skip phase 3 for backend node if k records were not delivered from it
                                Map<K, R> recordMap = retrievedRecords.get(index);
                                // A node that returned fewer than k records is not asked for more.
                                if (recordMap.size() < k) {
                                    return null;
                                }

                                // Get difference between top-K plus extra keys and keys received from backend node
                                List<K> recordKeys = new ArrayList<>(CollectionUtils.setDifference(aggregatedMap.keySet(), recordMap.keySet()));
                                if (recordKeys.isEmpty()) {
                                    return null;
                                }

                                // Get records for each of the remaining top-K plus extra keys
                                return node.getRecordsForKeys(recordKeys);
                            }))) {
                                // Extract records from result
                                int nodeIndex = result.getKey();
                                List<R> records = result.get();
                                if (records == null) {
                                    if (enableDetailedLogging) {
                                        LOGGER.info("[{}] phase 3:  skipped for node {}", sessionName, nodeIndex);
                                    }
                                    continue;
                                }
                                if (enableDetailedLogging) {
                                    LOGGER.printf(Level.INFO, "[%s] phase 3:  retrieved %,d records from node %,d", sessionName, records.size(), nodeIndex);
                                }

                                // Add remaining records to aggregated record set
                                Map<K, R> recordMap = retrievedRecords.get(nodeIndex);
                                for (R record : records) {
                                    double value = handler.extractFieldValue(record);
                                    if (value <= 0.0) {
                                        throw new IllegalArgumentException("node returned record having zero or negative field value: " + value);
                                    }

                                    K key = handler.extractKey(record);
                                    R oldRecord = recordMap.put(key, record);
                                    if (oldRecord != null) {
                                        throw new IllegalArgumentException("duplicate record");
                                    }

                                    aggregatedMap.merge(key, new AggregatedRecord<>(record), (existing, incoming) -> existing.aggregate(incoming, handler));
                                }
                            }
                        }
                    }
                }
            }

            /*
             * DONE - compute fraction of records retrieved
             */
            {
                int overallRetrieved = 0;
                int overallTotal = 0;

                // This runs on every path, including early resolution and the phase skips, so
                // counts reflect all phases performed.
                for (KeyedResult<Integer, Integer> countResult : Parallel.runWithIndex(nodes, (index, node) -> FunctionUtils.unchecked(node::getRecordCount))) {
                    int nodeIndex = countResult.getKey();
                    int retrievedCount = retrievedRecords.get(nodeIndex).size();
                    int totalCount = countResult.get();
                    if (enableDetailedLogging) {
                        LOGGER.printf(Level.INFO, "[%s] overall:  retrieved %,d/%,d (%,.1f%%) records from node %s", sessionName, retrievedCount, totalCount, retrievedCount * 100.0 / totalCount, nodeIndex);
                    }
                    overallRetrieved += retrievedCount;
                    overallTotal += totalCount;
                }
                if (enableDetailedLogging || enableSummaryLogging) {
                    LOGGER.printf(Level.INFO, "[%s] overall:  retrieved %,d/%,d (%,.1f%%) records from all %s nodes, in %s phases", sessionName, overallRetrieved, overallTotal, overallRetrieved * 100.0 / overallTotal, nodeCount, phaseCount);
                }
            }

            // Return sorted list of up to top-K aggregated records
            return aggregatedMap.values().stream().sorted(recordComparator).limit(k).map(aggRecord -> aggRecord.record).collect(Collectors.toList());
        } catch (TopKException tke) {
            // This is rethrown as is so that it is not wrapped a second time below.
            throw tke;
        } catch (Exception e) {
            // Wrap all exceptions in a TopKException so they can be handled by the caller
            throw new TopKException("", e);
        }
    }

    /**
     * This is a record summed over the nodes that reported its key so far, together with how many
     * nodes contributed.
     */
    private static final class AggregatedRecord<R extends Serializable> {
        private final R record;
        private final int nodeCount;

        /**
         * A freshly received record counts as the contribution of exactly one node.
         */
        public AggregatedRecord(R record) {
            this(record, 1);
        }

        private AggregatedRecord(R record, int nodeCount) {
            ValidationUtils.checkNull(record);
            // A count of at least 1 keeps getUpperBound from treating a record as coming from zero
            // nodes.
            if (nodeCount < 1) {
                throw new IllegalArgumentException("nodeCount < 1: " + nodeCount);
            }

            this.record = record;
            this.nodeCount = nodeCount;
        }

        /**
         * The sum is complete only when every node has contributed to it.
         */
        public boolean isTrueSum(int nodeCount) {
            return this.nodeCount == nodeCount;
        }

        public AggregatedRecord<R> aggregate(AggregatedRecord<R> other, TopKDataHandler<R, ?> handler) {
            // This returns a new instance and leaves both inputs unchanged.
            return new AggregatedRecord<>(handler.aggregate(record, other.record), nodeCount + other.nodeCount);
        }

        /**
         * Each non-contributing node is assumed to add at most nodeUpperBound. For example, a
         * value of 40 from 1 of 3 nodes with a bound of 5 gives 40 + 2*5 = 50.
         */
        public double getUpperBound(int nodeCount, double nodeUpperBound, TopKDataHandler<R, ?> handler) {
            // A record cannot have more contributors than there are nodes.
            if (nodeCount < this.nodeCount) {
                throw new IllegalArgumentException("nodeCount too small: " + nodeCount);
            }
            int missingNodes = nodeCount - this.nodeCount;
            return handler.extractFieldValue(record) + (missingNodes * nodeUpperBound);
        }
    }

}
