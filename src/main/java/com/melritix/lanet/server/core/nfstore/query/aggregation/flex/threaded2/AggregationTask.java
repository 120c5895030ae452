/*
 * A unit of work that aggregates its records into a given result.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded2;

interface AggregationTask {
    void aggregate(AggregationResult result);
}
