package com.melritix.lanet.common.core.netflow.report.field;

import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;

import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * A built collection of {@link Extractor extractors}, associated with a {@link FieldExtractorContext} and capable of
 * creating {@link FieldExtractorCache caches}.
 * Instances of this class are built from a {@link FieldExtractorMap} using a {@link FieldExtractorResolver}.
 */
@ThreadSafe
public final class BuiltFieldExtractors {

    private final FieldExtractorMap fieldExtractorMap;
    private final int cachedFieldCount;
    private final FieldExtractorContext context;

    public BuiltFieldExtractors(FieldExtractorMap fieldExtractorMap, int cachedFieldCount, FieldExtractorContext context) {
        ValidationUtils.checkNull(fieldExtractorMap);
        ValidationUtils.checkNull(context);
        // The copy isolates this instance from later put calls on the caller's map.
        // FieldExtractorMap has no synchronization, so the private copy is only read once
        // construction is done.
        this.fieldExtractorMap = new FieldExtractorMap(fieldExtractorMap); //defensive copy
        // The capacity is not checked here. A negative value makes every cache constructor below
        // throw NegativeArraySizeException.
        this.cachedFieldCount = cachedFieldCount;
        this.context = context;
    }

    /**
     * Returns the extractor that corresponds to the provided definition at root scope.
     * @param definition the definition, not null.
     * @param <S> source type for extraction.
     * @param <V> value type from extraction.
     * @return the associated extractor.
     * @throws NoSuchObjectException if the provided definition is not managed by this collection.
     */
    public <S, V> Extractor<S, V> getExtractor(FieldExtractorDefinition<S, V> definition) throws NoSuchObjectException {
        ValidationUtils.checkNull(definition);
        return fieldExtractorMap.get(definition, FieldExtractorScope.root());
    }

    /**
     * Returns the context that defines the available cache.
     * @return the context, never null.
     */
    public FieldExtractorContext getContext() {
        return context;
    }

    /**
     * Creates a new cache for field extractors that adheres to a certain concurrency level.
     * The content of this cache will match the specified capacity.
     * @param type the requested concurrency level for the cache.
     * @return a new cache, never null.
     */
    public FieldExtractorCache createCache(FieldExtractorCacheType type) {
        ValidationUtils.checkNull(type);
        return createCache(type, cachedFieldCount);
    }

    /**
     * Creates a new cache as per {@link #createCache(FieldExtractorCacheType)} and sets is as the context's active cache.
     * Equivalent to
     * {@link #createCache(FieldExtractorCacheType) FieldExtractorCache cache = createCache(type)} followed by
     * {@link FieldExtractorContext#setCache(FieldExtractorCache) getContext().setCache(cache)}.
     * @return a new cache i.e. the new content of {@link #getContext()}, never null.
     */
    public FieldExtractorCache createAndSetCache(FieldExtractorCacheType type) {
        ValidationUtils.checkNull(type);
        FieldExtractorCache cache = createCache(type);
        // Replaces whatever cache the context held. The context has no synchronization, so other
        // threads need their own ordering to see the new cache.
        context.setCache(cache);
        return cache;
    }

    /**
     * Creates a new cache for field extractors that adheres to a certain concurrency level.
     * @param type the requested concurrency level for the cache, not null.
     * @param cachedFieldCount cache capacity.
     * @return a new cache, never null.
     */
    public static FieldExtractorCache createCache(FieldExtractorCacheType type, int cachedFieldCount) {
        ValidationUtils.checkNull(type);
        switch (type) {
            case NON_THREAD_SAFE:
                return new BasicFieldExtractorCache(cachedFieldCount);
            case VOLATILE:
                return new VolatileFieldExtractorCache(cachedFieldCount);
            case COORDINATED:
                return new CoordinatedFieldExtractorCache(cachedFieldCount);
        }

        // Reached only for a FieldExtractorCacheType constant that has no matching case above.
        throw new RuntimeException("unhandled field extractor cache type: " + type);
    }


    /**
     * A most basic cache implementation, not intended for parallel use.
     */
    @NotThreadSafe
    private static class BasicFieldExtractorCache implements FieldExtractorCache {

        /**
         * The flag array separates a cached null from a slot not yet computed. Without it, a
         * supplier returning null would run on every get.
         */
        private final boolean[] isCached;
        private final Object[] values;

        @SuppressWarnings("SameParameterValue")
        public BasicFieldExtractorCache(int cachedFieldCount) {
            this.isCached = new boolean[cachedFieldCount];
            this.values = new Object[cachedFieldCount];
        }

        @SuppressWarnings("unchecked")
        @Override
        public <V> V get(int index, Supplier<V> supplier) {
            ValidationUtils.checkNull(supplier);
            // The index is not range-checked. An index at or above the capacity throws
            // ArrayIndexOutOfBoundsException.
            if (isCached[index]) {
                return (V) values[index];
            }

            // If the supplier throws, nothing is recorded and the next get calls it again.
            V value = supplier.get();
            values[index] = value;
            isCached[index] = true;
            return value;
        }
    }


    /**
     * A volatile implementation intended to be accessed for each fields (well, at least on the "first get" of a value)
     * potentially from different threads, in order to sequentially build a cache.
     *
     * <p><strong>drawbacks:</strong> a thread that access a field value and sees that it is not yet cached, will evaluate
     * it regardless of whether or not another thread may do the same at the same time.</p>
     */
    @ThreadSafe
    private static class VolatileFieldExtractorCache implements FieldExtractorCache {

        /**
         * Wrapping each value in a holder lets a null result be cached. A null slot means only
         * "not yet computed".
         */
        private final AtomicReferenceArray<ImmutableSingleton<Object>> values;

        public VolatileFieldExtractorCache(int cachedFieldCount) {
            this.values = new AtomicReferenceArray<>(cachedFieldCount);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <V> V get(int index, Supplier<V> supplier) {
            ValidationUtils.checkNull(supplier);

            ImmutableSingleton<Object> holder = values.get(index);
            if (holder != null) {
                return (V) holder.get();
            }

            // Two threads that both miss each call the supplier and each return their own result.
            // The last set wins the slot, so suppliers must give interchangeable values.
            V value = supplier.get();
            values.set(index, new ImmutableSingleton<Object>(value));
            return value;
        }
    }


    /**
     * An implementation intended to be accessed for each fields (well, at least on the "first get" of a value) potentially
     * from different threads.
     *
     * <p><strong>drawbacks:</strong> caching a value implies instantiating an extra {@link Supplier} instance.</p>
     */
    @ThreadSafe
    private static class CoordinatedFieldExtractorCache implements FieldExtractorCache {

        private final AtomicReferenceArray<Supplier<Object>> values;

        @SuppressWarnings("SameParameterValue")
        public CoordinatedFieldExtractorCache(int cachedFieldCount) {
            this.values = new AtomicReferenceArray<>(cachedFieldCount);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <V> V get(int index, Supplier<V> supplier) {
            ValidationUtils.checkNull(supplier);

            Supplier<Object> cachingSupplier = values.get(index);
            if (cachingSupplier == null) {
                // wrap the provided supplier in an automatically cached supplier
                cachingSupplier = FunctionUtils.lazyCache(supplier::get);

                // attempt to atomically cache the bound field, see if we win
                if (!values.compareAndSet(index, null, cachingSupplier)) {
                    // we lost, let's get the winner
                    cachingSupplier = values.get(index);
                }
            }

            // Once the slot is set it is never cleared, so every thread for this index calls get
            // on the same winning wrapper.
            return (V) cachingSupplier.get();
        }
    }
}
