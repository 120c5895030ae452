/*
 * Builds a TransformerCanon that computes a value from a source and hands the same instance to
 * later callers while it stays referenced. An optional source transformer rewrites the source
 * before the value is computed and stored.
 */
package com.melritix.commons.collection;

import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

public final class TransformerCanonBuilder<S, T> {

    /**
     * Processor count, passed to MapMaker as the concurrency hint.
     */
    private static final int CONCURRENCY_LEVEL = Runtime.getRuntime().availableProcessors();

    private final Function<S, T> transformer;

    private Function<S, S> sourceTransformer;

    public TransformerCanonBuilder(Function<S, T> transformer) {
        if (transformer == null) {
            throw new IllegalArgumentException("transformer is null");
        }
        this.transformer = transformer;
    }

    public TransformerCanonBuilder<S, T> setSourceTransformer(Function<S, S> sourceTransformer) {
        this.sourceTransformer = sourceTransformer;
        return this;
    }

    public TransformerCanon<S, T> create() {
        return new MapMakerTransformerCanon<>(transformer, sourceTransformer);
    }

    private static class MapMakerTransformerCanon<S, T> implements TransformerCanon<S, T> {

        private final ConcurrentMap<S, T> map;

        private final Function<S, T> transformer;

        private final Function<S, S> sourceTransformer;

        public MapMakerTransformerCanon(Function<S, T> transformer, Function<S, S> sourceTransformer) {
            // Weak values let an entry be collected once no caller holds its value; a later get
            // then computes it anew.
            map = new MapMaker().weakValues().concurrencyLevel(CONCURRENCY_LEVEL).makeMap();
            if (transformer == null) {
                throw new IllegalArgumentException("transformer is null");
            }
            this.transformer = transformer;
            this.sourceTransformer = sourceTransformer;
        }

        @Override
        public T get(S source) {
            if (source == null) {
                throw new IllegalArgumentException("source is null");
            }
            // The fast path looks up the source as given, before any source transformation.
            T oldValue = map.get(source);
            if (oldValue != null) {
                return oldValue;
            }
            // When set, the transformed source is both the transformer's input and the stored key.
            if (sourceTransformer != null) {
                source = sourceTransformer.apply(source);
            }
            T value = transformer.apply(source);
            if (value == null) {
                throw new IllegalArgumentException("transformer-produced value is null");
            }
            // Two threads may compute at once; putIfAbsent keeps the first stored value and the
            // other caller returns it, so all callers share one instance.
            oldValue = map.putIfAbsent(source, value);
            if (oldValue != null) {
                return oldValue;
            }
            return value;
        }

    }

}
