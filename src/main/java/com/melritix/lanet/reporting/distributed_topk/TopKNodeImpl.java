/*
 * Keeps one node's records in memory, drops non-positive field values, sorts the rest from highest
 * to lowest and indexes them by key. Each TopKNode query is answered from that fixed snapshot.
 */
package com.melritix.lanet.reporting.distributed_topk;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopKNodeImpl<R extends Serializable, K extends Serializable> implements TopKNode<R, K> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final TopKDataHandler<R, K> handler;
    private final ImmutableList<R> records;
    private final Map<K, R> recordMap;

    public TopKNodeImpl(TopKDataHandler<R, K> handler, List<R> records) {
        ValidationUtils.checkNull(handler);
        ValidationUtils.checkNull(records);

        this.handler = handler;

        ImmutableListBuilder<R> listBuilder = new ImmutableListBuilder<>(records.size());
        ImmutableMapBuilder<K, R> mapBuilder = new ImmutableMapBuilder<>();

        // only records with a positive field value are kept
        int ignoredCount = 0;
        // A record with zero or negative value enters neither the list nor the map and is only
        // counted, so a key lookup for it finds nothing.
        for (R record : records) {
            if (handler.extractFieldValue(record) > 0) {
                listBuilder.add(record);
                mapBuilder.put(handler.extractKey(record), record);
            } else {
                ignoredCount++;
            }
        }
        if (ignoredCount > 0) {
            LOGGER.warn("ignored {} records with field containing negative or zero value", ignoredCount);
        }

        // sort records in the descending order by value
        Collections.sort(listBuilder, Comparator.comparing(handler::extractFieldValue).reversed());

        this.records = listBuilder.freeze();
        this.recordMap = mapBuilder.freeze();
    }

    @Override
    public int getRecordCount() {
        return records.size();
    }

    @Override
    public List<R> getTopKRecords(int k) {
        // The sublist is copied into a new ArrayList, so callers may change the result without
        // touching the stored list.
        return new ArrayList<>(records.subList(0, Math.min(k, records.size())));
    }

    @Override
    public List<R> getRecordsExceeding(double lowerBound, int excludeTopK) {
        // With values 10, 8, 8, 7, 5, an excludeTopK of 1 and a lowerBound of 7 give start 1, end
        // 4 and the records 8, 8, 7. An excludeTopK of 9 clamps start to 5 and returns an empty
        // list.
        int start = Math.min(records.size(), Math.max(0, excludeTopK));
        int end = start;
        while (end < records.size() && handler.extractFieldValue(records.get(end)) >= lowerBound) {
            end++;
        }

        return new ArrayList<>(records.subList(start, end));
    }

    @Override
    public List<R> getRecordsForKeys(List<K> keys) {
        // Unknown keys are dropped, and the results keep the order of the requested keys.
        return keys.stream().map(recordMap::get).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
