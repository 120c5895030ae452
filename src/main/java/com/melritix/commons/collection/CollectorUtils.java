package com.melritix.commons.collection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collector;

/**
 * Stream {@link Collector}s that the JDK does not provide.
 */
public final class CollectorUtils {

    private CollectorUtils() {
        /* Prevent instantiation. */
    }

    /**
     * Returns a {@code Collector} that gathers the input into a list sorted by the comparator. Equal
     * elements keep their encounter order.
     */
    public static <E> Collector<E, ?, List<E>> toSortedList(final Comparator<? super E> comparator) {
        if (comparator == null) {
            throw new IllegalArgumentException("comparator is null");
        }
        return Collector.<E, List<E>, List<E>>of(
            ArrayList::new,
            List::add,
            (l, r) -> {
                l.addAll(r);
                return l;
            },
            list -> {
                list.sort(comparator);
                return list;
            });
    }
}
