/*
 * Pairs an extractor with an aggregator and holds one running aggregate. aggregate pulls an
 * element from each source and adds it, and getAggregatedResult reads the total. makeNew copies
 * the extractor and aggregator with a fresh aggregate, which gives the builder independent state
 * per key.
 */
package com.melritix.lanet.commons.core.netflow.util;

import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;

public class ExtractorWithAggregator<S, E, A> {

    private final Extractor<S, E> extractor;
    private final Aggregator<E, A> aggregator;
    private Aggregate<E, A> aggregate;

    public ExtractorWithAggregator(Extractor<S, E> extractor, Aggregator<E, A> aggregator) {
        ValidationUtils.checkNull(extractor);
        ValidationUtils.checkNull(aggregator);
        this.extractor = extractor;
        this.aggregator = aggregator;
        this.aggregate = aggregator.createAggregate();
    }

    public ExtractorWithAggregator<S, E, A> makeNew() {
        return new ExtractorWithAggregator<>(extractor, aggregator);
    }

    public void aggregate(S source) {
        E element = extractor.extract(source);
        // Null elements are skipped, so sources without the value leave the aggregate untouched.
        if (element != null) {
            aggregate.addElement(element);
        }
    }

    public A getAggregatedResult() {
        return aggregate.getAggregate();
    }
}
