/*
 * Immutable lookup built by AggregatedRecordLookupBuilder that answers queries with aggregated
 * value lists. get(K) extracts key elements with the same extractors used when building. get(List)
 * then walks the generator's derived keys in order and returns the first stored list. With the
 * priority generator this gives the most specific stored match: query [a,b] tries [a,b], then
 * [a,null], then [null,b].
 */
package com.melritix.lanet.commons.core.netflow.util;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class AggregatedRecordLookupImpl<K, E, A> implements AggregatedRecordLookup<K, E, A> {

    private final ImmutableMap<ImmutableList<E>, ImmutableList<A>> bestMatchMap;
    private final List<Extractor<K, E>> keyElementExtractors;
    private final AggregatedRecordLookup.KeyGenerator<E> keyGenerator;

    public AggregatedRecordLookupImpl(List<Extractor<K, E>> keyElementExtractors,
                               ImmutableMap<ImmutableList<E>, ImmutableList<A>> bestMatchmap,
                               AggregatedRecordLookup.KeyGenerator<E> keyGenerator) {
        ValidationUtils.checkNull(keyElementExtractors);
        ValidationUtils.checkNull(keyGenerator);
        ValidationUtils.checkNull(bestMatchmap);
        this.keyElementExtractors = keyElementExtractors;
        this.bestMatchMap = bestMatchmap;
        this.keyGenerator = keyGenerator;
    }

    @Override
    public List<A> get(K keySource) {
        List<E> keyElements = keyElementExtractors.stream().map((e) -> e.extract(keySource)).collect(Collectors.toList());
        return get(keyElements);
    }

    @Override
    public List<A> get(List<E> keyElements) {
        Iterator<List<E>> keyIterator = keyGenerator.getKeyIterator(keyElements);
        while (keyIterator.hasNext()) {
            List<A> valueElements = bestMatchMap.get(keyIterator.next());
            if (valueElements != null) {
                return valueElements;
            }
        }
        // Reached when no derived key is stored, including when the generator yields no keys at
        // all, as the priority generator does for an empty or all-null key.
        return CollectionUtils.emptyImmutableList();
    }
}
