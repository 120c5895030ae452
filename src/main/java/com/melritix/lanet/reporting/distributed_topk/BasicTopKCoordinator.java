/*
 * Computes an exact global top-k. Each node's full record list is fetched in parallel, records
 * that share a key are merged through the handler, the totals are sorted in descending order and
 * the first k are kept.
 */
package com.melritix.lanet.reporting.distributed_topk;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.parallel.KeyedResult;
import com.melritix.commons.concurrent.parallel.Parallel;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BasicTopKCoordinator implements TopKCoordinator {

    @Override
    public <R extends Serializable, K extends Serializable> List<R> getTopKRecords(TopKDataHandler<R, K> handler, List<? extends TopKNode<R, K>> nodes, int k) throws TopKException {
        ValidationUtils.checkNull(handler);
        ValidationUtils.checkNull(nodes);

        try {
            // Thrown inside the try, so the caller receives it wrapped as the cause of a
            // TopKException.
            if (k < 0) {
                throw new IllegalArgumentException("k is negative: " + k);
            }

            Map<K, R> aggregatedMap = new HashMap<>();
            for (KeyedResult<?, List<R>> result : Parallel.run(nodes, node -> FunctionUtils.unchecked(() -> node.getTopKRecords(Integer.MAX_VALUE)))) {
                List<R> records = result.get();
                for (R record : records) {
                    K key = handler.extractKey(record);
                    // The first record for a key is stored as it is, and later ones are merged as
                    // aggregate(existing, new); o1 with 10, 1 and 9 on three nodes ends at 20.
                    aggregatedMap.merge(key, record, handler::aggregate);
                }
            }

            // sort descending (reversed)
            List<R> records = new ArrayList<>(aggregatedMap.values());
            Comparator<R> comparator = Comparator.comparing(handler::extractFieldValue, Double::compare).reversed();
            // HashMap iteration order feeds a stable sort, so equal totals come out in no fixed
            // order.
            Collections.sort(records, comparator);

            return CollectionUtils.toImmutableList(records.subList(0, Math.min(records.size(), k)));

        } catch (TopKException tke) {
            // already wrapped
            // rethrow
            throw tke;

        } catch (Exception e) {
            // wrap
            throw new TopKException("", e);
        }
    }
}
