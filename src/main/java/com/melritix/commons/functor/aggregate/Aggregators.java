/*
 * Factory methods for min, max, sum and average aggregators. Min, max and sum are
 * FunctionAggregators over shared function instances. Sum functions are cached per number class in
 * a concurrent map. Each Aggregator still creates independent aggregates. The average aggregator
 * sums in the element class's GenericMath but divides in the aggregate class's, so the aggregate
 * class sets the precision of the result.
 */
package com.melritix.commons.functor.aggregate;

import com.melritix.commons.functor.functions.Max;
import com.melritix.commons.functor.functions.Min;
import com.melritix.commons.functor.functions.Sum;
import com.melritix.commons.math.GenericMath;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Aggregators {
    /**
     * Raw shared Min and Max instances, reused for every element type.
     */
    private static final Min<?> MIN = new Min<>();
    private static final Max<?> MAX = new Max<>();
    private static final ConcurrentMap<Class<?>, Sum<?>> CLASS_SUM_MAP = new ConcurrentHashMap<>();

    private Aggregators() {
    }

    public static <E extends Comparable<E>> Aggregator<E, E> getMinAggregator() {
        // No initial value is given, so each aggregate starts at null.
        return new FunctionAggregator<>(MIN);
    }

    public static <E extends Comparable<E>> Aggregator<E, E> getMaxAggregator() {
        return new FunctionAggregator<>(MAX);
    }

    @SuppressWarnings("unchecked")
    public static <E extends Number> Aggregator<E, E> getSumAggregator(Class<E> clazz) {
        // Check then putIfAbsent: racing threads may each build a Sum, but putIfAbsent makes every
        // caller use whichever was stored first.
        Sum<E> sum = (Sum<E>) CLASS_SUM_MAP.get(clazz);
        if (sum == null) {
            sum = new Sum<>(clazz);
            Sum<E> previous = (Sum<E>) CLASS_SUM_MAP.putIfAbsent(clazz, sum);
            if (previous != null) {
                sum = previous;
            }
        }
        return new FunctionAggregator<>(sum);
    }

    public static <E extends Number> Aggregator<E, E> getAverageAggregator(Class<E> clazz) {
        return getAverageAggregator(clazz, clazz);
    }

    public static <E extends Number, A extends Number> Aggregator<E, A> getAverageAggregator(Class<E> elementClass, Class<A> aggregateClass) {
        final GenericMath<E> elementMath = GenericMath.getMath(elementClass);
        final GenericMath<A> aggregateMath = GenericMath.getMath(aggregateClass);

        return new Aggregator<E, A>() {
            @Override
            public Aggregate<E, A> createAggregate() {
                return new Aggregate<E, A>() {
                    // Each created aggregate owns its count and running sum; only the two math
                    // objects are shared.
                    private int count = 0;
                    private E sum = elementMath.zero();

                    @Override
                    public void addElement(E element) {
                        count++;
                        sum = elementMath.add(sum, element);
                    }

                    @Override
                    public A getAggregate() {
                        // With no elements the result is null instead of a division by zero.
                        // Otherwise sum and count are converted to the aggregate class and divided
                        // there.
                        return count == 0 ? null : aggregateMath.divide(aggregateMath.convert(sum), aggregateMath.convert(Integer.valueOf(count)));
                    }

                    @Override
                    public int getCount() {
                        return count;
                    }

                    @Override
                    public void reset() {
                        count = 0;
                        sum = elementMath.zero();
                    }
                };
            }
        };
    }
}
