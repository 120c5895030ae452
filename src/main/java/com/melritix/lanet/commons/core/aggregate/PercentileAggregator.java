/*
 * Builds aggregates that collect Float samples and report the value at a configured percentile,
 * handing the calculation to Percentile.evaluate with natural Float ordering. Each aggregate keeps
 * every added value in memory until reset clears it.
 */
package com.melritix.lanet.commons.core.aggregate;

import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.lanet.commons.core.report.Percentile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PercentileAggregator implements Aggregator<Float, Float> {
    private final double percentileValue;

    public PercentileAggregator(double percentileValue) {
        this.percentileValue = percentileValue;
    }

    @Override
    public Aggregate<Float, Float> createAggregate() {
        return new Aggregate<Float, Float>() {

            private int count = 0;
            // Keeps every sample, because a percentile needs the full set rather than a running
            // total.
            private List<Float> dataPoints = new ArrayList<>();

            @Override
            public void addElement(Float element) {
                count += 1;
                dataPoints.add(element);
            }

            @Override
            public Float getAggregate() {
                // With no samples the result is null, and evaluate is never called on an empty
                // array.
                if (count == 0) {
                    return null;
                }
                // Orders samples by their natural Float value for Percentile.evaluate.
                final Comparator<Float> comparator = Comparator.comparing(o -> o);
                Float[] floatArray = new Float[dataPoints.size()];
                floatArray = dataPoints.toArray(floatArray);

                return new Percentile().evaluate(floatArray, comparator, percentileValue);
            }

            public int getCount() {
                return count;
            }

            public void reset() {
                count = 0;
                dataPoints.clear();
            }
        };
    }
}
