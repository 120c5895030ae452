/*
 * Folds records into a map by extracting a key and a value from each record and combining values
 * that share a key with the given aggregator. The records come either from an in-memory collection
 * or from InfluxDB query results streamed through a record converter. Records whose key is null,
 * or whose converted record is null, are skipped.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecordAggregator<R, K, V> implements Aggregatable<R, K, V> {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String INFLUX_EXCEPTION_MSG = "An error occurred while streaming & aggregating records.";
    private final Function<R, K> keyExtractor;
    private final Function<R, V> valueExtractor;
    private final BiFunction<V, V, V> valueAggregator;

    public RecordAggregator(Function<R, K> keyExtractor, Function<R, V> valueExtractor, BiFunction<V, V, V> valueAggregator) {
        ValidationUtils.checkNull(keyExtractor);
        ValidationUtils.checkNull(valueExtractor);
        ValidationUtils.checkNull(valueAggregator);

        this.keyExtractor = keyExtractor;
        this.valueExtractor = valueExtractor;
        this.valueAggregator = valueAggregator;
    }

    /**
     * Example with a summing aggregator: records (a,2), (b,1), (a,3) give {a=5, b=1}.
     * HashMap.merge throws on a null value and removes the key when the aggregator returns null.
     */
    @Override
    public Map<K, V> aggregate(Collection<R> records) {
        ValidationUtils.checkNull(records);

        Map<K, V> resultMap = new HashMap<>();

        for (R record : records) {
            K key = keyExtractor.apply(record);

            if(key == null) {
                continue;
            }

            V value = valueExtractor.apply(record);
            resultMap.merge(key, value, valueAggregator);
        }

        return resultMap;
    }

    @Override
    public Map<K, V> aggregate(List<InfluxQueryResult> queryResults, Function<InfluxRecord, R> recordConverter) throws InfluxException {
        ValidationUtils.checkAllNull(recordConverter, queryResults);

        Map<K, V> resultMap = new HashMap<>();

        // With no results to stream, an empty mutable map is returned.
        if (queryResults.isEmpty()) {
            return resultMap;
        }

        try {
            for (InfluxQueryResult queryResult : queryResults) {
                // Each result is drained with hasNext and next, so it is consumed by this call.
                while (queryResult.hasNext()) {
                    R record = recordConverter.apply(queryResult.next());

                    if(record == null) {
                        continue;
                    }

                    K key = keyExtractor.apply(record);

                    if(key == null) {
                        continue;
                    }

                    V value = valueExtractor.apply(record);
                    resultMap.merge(key, value, valueAggregator);
                }
            }
        } catch (InfluxException e) {
            // The caller receives a new InfluxException carrying only the fixed message, while the
            // original exception and its stack trace appear only in the log.
            LOGGER.error(INFLUX_EXCEPTION_MSG, e);
            throw new InfluxException(INFLUX_EXCEPTION_MSG);
        }

        return resultMap;
    }

}
