/*
 * Accumulates value sources into per-key aggregator lists, then freezes them into an immutable
 * lookup. put extracts the key elements from each key source and asks the key generator for every
 * derived key. For each derived key it feeds the value source into that key's own aggregator
 * copies, creating them the first time the key appears. build reads each aggregator's result into
 * an immutable list per key. It hands that map, the extractors and the generator to
 * AggregatedRecordLookupImpl, so lookups derive keys the same way inserts did.
 */
package com.melritix.lanet.commons.core.netflow.util;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AggregatedRecordLookupBuilder<K, E, S, V, A> {

    /**
     * Keyed by derived key; each value holds one aggregator copy per entry of
     * valueElementAggregators, in the same order.
     */
    private final Map<List<E>, List<ExtractorWithAggregator<S, V, A>>> bestMatchMap = new HashMap<>();
    private final List<Extractor<K, E>> keyElementExtractors;
    private final List<ExtractorWithAggregator<S, V, A>> valueElementAggregators;
    private final AggregatedRecordLookup.KeyGenerator<E> keyGenerator;

    public AggregatedRecordLookupBuilder(List<Extractor<K, E>> keyElementExtractors,
                                         List<ExtractorWithAggregator<S, V, A>> valueElementAggregators) {
        ValidationUtils.checkNull(keyElementExtractors);
        ValidationUtils.checkNull(valueElementAggregators);
        this.keyElementExtractors = keyElementExtractors;
        this.valueElementAggregators = valueElementAggregators;
        // Default generator, so each put touches only the exact extracted key.
        keyGenerator = MultiElementsKeyGenerators.getExactMatchKeyGenerator();
    }

    public AggregatedRecordLookupBuilder(List<Extractor<K, E>> keyElementExtractors,
                                         List<ExtractorWithAggregator<S, V, A>> valueElementAggregators,
                                         AggregatedRecordLookup.KeyGenerator<E> keyGenerator) {
        ValidationUtils.checkNull(keyElementExtractors);
        ValidationUtils.checkNull(valueElementAggregators);
        ValidationUtils.checkNull(keyGenerator);
        this.keyElementExtractors = keyElementExtractors;
        this.valueElementAggregators = valueElementAggregators;
        this.keyGenerator = keyGenerator;
    }

    public void put(K keySource, S valueSource) {
        ValidationUtils.checkNull(keySource);
        ValidationUtils.checkNull(valueSource);
        List<E> keyElements = keyElementExtractors.stream().map((e) -> e.extract(keySource)).collect(Collectors.toList());
        // One value can land under several keys: with the priority generator, key [a,b] also feeds
        // [a,null] and [null,b], so later lookups on partial keys include it.
        Iterator<List<E>> derivedKeys = keyGenerator.getKeyIterator(keyElements);
        while (derivedKeys.hasNext()) {
            List<E> derivedKey = derivedKeys.next();
            List<ExtractorWithAggregator<S, V, A>> aggregators = bestMatchMap.get(derivedKey);
            if (aggregators == null) {
                // makeNew gives every key separate aggregate state; using the template aggregators
                // directly would mix totals across keys.
                aggregators = valueElementAggregators.stream().map((a) -> a.makeNew()).collect(Collectors.toList());
                bestMatchMap.put(derivedKey, aggregators);
            }
            aggregators.stream().forEach((a) -> a.aggregate(valueSource));
        }
    }

    public AggregatedRecordLookupImpl<K, E, A> build() {
        Map<ImmutableList<E>, ImmutableList<A>> bestMatchMap = new HashMap<>();
        for (Map.Entry<List<E>, List<ExtractorWithAggregator<S, V, A>>> entry : this.bestMatchMap.entrySet()) {
            ImmutableListBuilder<A> valueListBuilder = new ImmutableListBuilder<>();
            for (ExtractorWithAggregator<S, V, A> aggregate : entry.getValue()) {
                valueListBuilder.add(aggregate.getAggregatedResult());
            }
            // Each key's result list keeps the order of valueElementAggregators.
            bestMatchMap.put(CollectionUtils.toImmutableList(entry.getKey()), valueListBuilder.freeze());
        }
        return new AggregatedRecordLookupImpl<>(keyElementExtractors, CollectionUtils.toImmutableMap(bestMatchMap), keyGenerator);
    }
}
