package com.melritix.commons.collection;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Class that provides convenience methods to create immutable collectors for various types.
 * @see ImmutableSet
 * @see ImmutableList
 * @see ImmutableMap
 */
public final class ImmutableCollectors {
    /**
     * Holds static factory methods only.
     */
    private ImmutableCollectors() {
    }

    /**
     * Returns a {@code Collector} that gather the output as an {@link ImmutableSet}.
     *
     * @param <E> Type of {@link ImmutableSet} elements.
     * @return a {@code Collector} which collects all the input elements into an immutable set, in an unordered fashion.
     */
    public static <E> Collector<E, ImmutableSetBuilder<E>, ImmutableSet<E>> toImmutableSet() {
        // The combiner merges the right builder into the left one. UNORDERED lets a parallel
        // stream combine partial results in any order.
        return Collector.of(
            ImmutableSetBuilder::new,
            ImmutableSetBuilder::add,
            (l, r) -> {
                l.addAll(r);
                return l;
            },
            ImmutableSetBuilder::freeze,
            Collector.Characteristics.UNORDERED);
    }


    /**
     * Returns a {@code Collector} that gather the output as an ordered {@link ImmutableSet}.
     * The order of iteration of the resulting set will match the encounter order of the stream.
     *
     * @param <E> Type of {@link ImmutableSet} elements.
     * @return a {@code Collector} which collects all the input elements into an immutable set, in encounter order.
     */
    public static <E> Collector<E, ImmutableSetBuilder<E>, ImmutableSet<E>> toOrderedImmutableSet() {
        // The true flag selects the ordered builder. Without UNORDERED, partial results are
        // combined left then right, so encounter order survives parallel streams.
        return Collector.of(
            () -> new ImmutableSetBuilder<>(true),
            ImmutableSetBuilder::add,
            (l, r) -> {
                l.addAll(r);
                return l;
            },
            ImmutableSetBuilder::freeze);
    }

    /**
     * Returns a {@code Collector} that gather the output as an {@link ImmutableList}.
     *
     * @param <E> Type of {@link ImmutableList} elements.
     * @return a {@code Collector} which collects all the input elements into an immutable list.
     */
    public static <E> Collector<E, ImmutableListBuilder<E>, ImmutableList<E>> toImmutableList() {
        // Not marked UNORDERED, so the list keeps the stream's encounter order, including on
        // parallel streams.
        return Collector.of(
            ImmutableListBuilder::new,
            ImmutableListBuilder::add,
            (l, r) -> {
                l.addAll(r);
                return l;
            },
            ImmutableListBuilder::freeze);
    }


    /**
     * Returns a {@code Collector} that gather the output as an {@link ImmutableMap}.
     *
     * @param keyMapper  a function that will be applied to each element of the stream to be mapped to a key.
     * @param valueMapper a function that will be applied to each element of the stream to be mapped to a value.
     * @param <E> Type of the {@link ImmutableMap} input elements.
     * @param <K> Type of the {@link ImmutableMap} keys.
     * @param <V> Type of the {@link ImmutableMap} values.
     * @return a {@code Collector} which produces a {@code ImmutableMap} whose keys and values are the result of applying mapping functions to the input elements.
     */
    public static <E, K, V> Collector<E, ImmutableMapBuilder<K, V>, ImmutableMap<K, V>> toImmutableMap(Function<? super E, ? extends K> keyMapper,
                                                                                                       Function<? super E, ? extends V> valueMapper) {
        // The remapping function throws, so two elements mapping to the same key fail with
        // IllegalStateException instead of one value replacing the other.
        BiConsumer<ImmutableMapBuilder<K, V>, E> accumulator = (map, element) -> map.merge(keyMapper.apply(element), valueMapper.apply(element), (k, v) -> {
            throw new IllegalStateException(String.format("Duplicate key %s", k));
        });

        // Partial builders are combined left then right, with the same duplicate-key rule.
        return Collector.of(
            ImmutableMapBuilder::new,
            accumulator,
            (l, r) -> {
                r.forEach((k, v) -> l.merge(k, v, (a, b) -> {
                    throw new IllegalStateException(String.format("Duplicate key %s", k));
                }));
                return l;
            },
            ImmutableMapBuilder::freeze
        );
    }

    /**
     * Returns a {@code Collector} that gather the output as an ordered {@link ImmutableMap}, such as iteration order
     * corresponds to the encounter order of the input stream.
     *
     * @param keyMapper  a function that will be applied to each element of the stream to be mapped to a key.
     * @param valueMapper a function that will be applied to each element of the stream to be mapped to a value.
     * @param <E> Type of the {@link ImmutableMap} input elements.
     * @param <K> Type of the {@link ImmutableMap} keys.
     * @param <V> Type of the {@link ImmutableMap} values.
     * @return a {@code Collector} which produces a {@code ImmutableMap} whose keys and values are the result of applying mapping functions to the input elements.
     */
    public static <E, K, V> Collector<E, ImmutableMapBuilder<K, V>, ImmutableMap<K, V>> toOrderedImmutableMap(Function<? super E, ? extends K> keyMapper,
                                                                                                               Function<? super E, ? extends V> valueMapper) {
        // Same duplicate-key rule as toImmutableMap: a repeated key throws IllegalStateException.
        BiConsumer<ImmutableMapBuilder<K, V>, E> accumulator = (map, element) -> map.merge(keyMapper.apply(element), valueMapper.apply(element), (k, v) -> {
            throw new IllegalStateException(String.format("Duplicate key %s", k));
        });

        // The true flag selects the ordered builder. Without UNORDERED, combining left then right
        // keeps the encounter order of the stream.
        return Collector.of(
            () -> new ImmutableMapBuilder<>(true),
            accumulator,
            (l, r) -> {
                r.forEach((k, v) -> l.merge(k, v, (a, b) -> {
                    throw new IllegalStateException(String.format("Duplicate key %s", k));
                }));
                return l;
            },
            ImmutableMapBuilder::freeze
        );
    }
}
