/*
 * Averages numbers while tracking the largest one. Each element goes to a Sum aggregate and, when
 * it is Comparable, to a max aggregate. The average is null when no element was added. getPeak
 * returns whatever the max aggregate currently holds, and reset clears count, sum and max
 * together.
 */
package com.melritix.commons.functor.aggregate;

import com.melritix.commons.functor.functions.Sum;
import com.melritix.commons.math.GenericMath;

public class PeakAverageAggregator<A extends Number> implements Aggregator<A, A> {
    private final Aggregator<A, A> sumAggregator;
    /**
     * Raw Comparable types, because getMaxAggregator needs E extends Comparable<E>, which A
     * extends Number alone does not promise.
     */
    private final Aggregator<Comparable, Comparable> maxAggregator;
    private final GenericMath<A> math;

    public PeakAverageAggregator(Class<A> clazz) {
        if (clazz == null) throw new IllegalArgumentException("clazz is null");
        sumAggregator = new FunctionAggregator<>(new Sum<>(clazz));
        math = GenericMath.getMath(clazz);
        maxAggregator = Aggregators.getMaxAggregator();
    }

    @SuppressWarnings("unchecked")
    @Override
    public PeakAggregate<A, A> createAggregate() {
        return new PeakAggregate<A, A>() {
            private int count = 0;
            private Aggregate<A, A> sum = sumAggregator.createAggregate();
            private Aggregate<Comparable, Comparable> max = maxAggregator.createAggregate();

            @Override
            public void addElement(A element) {
                count++;
                sum.addElement(element);
                // A Number that is not Comparable is counted and summed but skipped for the peak,
                // so getPeak can be null while the average is not.
                if (element instanceof Comparable) {
                    max.addElement((Comparable) element);
                }
            }

            @Override
            public A getAggregate() {
                return count == 0 ? null : math.divide(sum.getAggregate(), count);
            }

            @SuppressWarnings("unchecked")
            @Override
            public A getPeak() {
                // Only A elements ever reach max, so the cast back to A holds.
                return (A) max.getAggregate();
            }

            @Override
            public int getCount() {
                return count;
            }

            @Override
            public void reset() {
                // Count, sum and max reset together, so the average and the peak start over at the
                // same point.
                count = 0;
                sum.reset();
                max.reset();
            }
        };
    }
}
