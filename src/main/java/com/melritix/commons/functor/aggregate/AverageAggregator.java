/*
 * Averages numbers of one class by keeping a per-aggregate count beside a Sum-based aggregate.
 * When read, it divides the sum by the count in that class's GenericMath. Each createAggregate
 * call returns independent state that shares only the sum factory and math.
 */
package com.melritix.commons.functor.aggregate;

import com.melritix.commons.functor.functions.Sum;
import com.melritix.commons.math.GenericMath;

public class AverageAggregator<A extends Number> implements Aggregator<A, A> {
    private final Aggregator<A, A> sumAggregator;
    private final GenericMath<A> math;

    public AverageAggregator(Class<A> clazz) {
        if (clazz == null) throw new IllegalArgumentException("clazz is null");
        sumAggregator = new FunctionAggregator<>(new Sum<>(clazz));
        math = GenericMath.getMath(clazz);
    }

    @Override
    public Aggregate<A, A> createAggregate() {
        return new Aggregate<A, A>() {
            private int count = 0;
            private Aggregate<A, A> sum = sumAggregator.createAggregate();

            @Override
            public void addElement(A element) {
                count++;
                sum.addElement(element);
            }

            @Override
            public A getAggregate() {
                // Null when empty, which avoids dividing by zero; otherwise the sum is divided by
                // the int count, and the result stays in class A.
                return count == 0 ? null : math.divide(sum.getAggregate(), count);
            }

            @Override
            public int getCount() {
                return count;
            }

            @Override
            public void reset() {
                count = 0;
                // Count and inner sum reset together, so a later average never mixes old and new
                // elements.
                sum.reset();
            }
        };
    }
}
