package com.melritix.lanet.server.viptela;

import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * R is the domain record type, and records are aggregated into a map from key K to value V.
 */
public interface Aggregatable<R, K, V> {
    /**
     * Aggregates the given {@link Collection} of domain objects into an Aggregation.
     *
     * @param records the records to aggregate
     * @return aggregation of objects
     */
    Map<K, V> aggregate(Collection<R> records);

    /**
     * Aggregates the records of the given query result into an Aggregation.
     *
     * @param influxRecordList the query result whose records are aggregated
     * @return aggregation of objects
     */
    default Map<K, V> aggregate(InfluxQueryResult influxRecordList, Function<InfluxRecord, R> recordConverter) throws InfluxException {
        // Wraps the single result in a one-element list and delegates; recordConverter turns each
        // InfluxRecord into an R before aggregation.
        return aggregate(Arrays.asList(influxRecordList), recordConverter);
    }

    /**
     * Aggregates the records of the given list of query results into an Aggregation.
     *
     * @param influxRecordListOfList the query results whose records are aggregated
     * @return aggregation of objects
     */
    Map<K, V> aggregate(List<InfluxQueryResult> influxRecordListOfList, Function<InfluxRecord, R> recordConverter) throws InfluxException;
}
