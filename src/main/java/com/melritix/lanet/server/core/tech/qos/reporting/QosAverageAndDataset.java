/*
 * Keeps the running averages for one QoS dataset. It also keeps the raw data points collected for
 * that dataset. Three independent averages come from the same average aggregator, and getters
 * report 0 for an average that has no value yet. The most recently added overall value is
 * remembered separately. Equality and hashing use the dataset DTO and the three aggregates.
 * Sorting looks only at the DTO's current value and name, never at the averages.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.AverageAggregator;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.remote.dto.qos.QosAggregatorDatasetDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds one dataset with its overall, five-minute and one-hour running averages plus its raw
 * points. Natural order is by the dataset's current value, with missing values first (so last in
 * the reversed sorts callers use) and ties and missing values ordered by name.
 */
public class QosAverageAndDataset implements Comparable<QosAverageAndDataset> {

    /**
     * A single aggregator instance creates all three Aggregate objects below, so they all average
     * Float elements the same way.
     */
    private final AverageAggregator<Float> aggregator = new AverageAggregator<>(Float.class);

    private QosAggregatorDatasetDto datasetDto;
    private Aggregate<Float, Float> ave = aggregator.createAggregate();
    private Aggregate<Float, Float> fiveMinAve = aggregator.createAggregate();
    private Aggregate<Float, Float> oneHrAve = aggregator.createAggregate();
    private List<DataValue<?>> points = new ArrayList<>();
    /**
     * Updated only by addFloatToAve, so the five-minute and one-hour values never change it. It
     * stays 0 until the first overall value arrives.
     */
    private float lastElement;

    /**
     * Only a positive starting average is recorded. A value of 0 or below leaves the overall
     * average empty and lastElement at 0.
     */
    public QosAverageAndDataset(QosAggregatorDatasetDto dataset, float average) {
        this.datasetDto = dataset;
        if (average > 0) {
            this.addFloatToAve(average);
        }
    }

    public QosAggregatorDatasetDto getDatasetDto() {
        return datasetDto;
    }

    /**
     * This returns the most recent element added to the average.
     */
    public float getLastElement() {
        return lastElement;
    }

    /**
     * Feeds only the overall average. The five-minute and one-hour averages must be fed through
     * their own methods.
     */
    public void addFloatToAve(float f) {
        this.lastElement = f;
        this.ave.addElement(f);
    }

    public void addFloatToFiveMinAvg(float f) {
        this.fiveMinAve.addElement(f);
    }

    public void addFloatToHrAvg(float f) {
        this.oneHrAve.addElement(f);
    }

    public void addPoint(DataValue<?> point) {
        this.points.add(point);
    }

    /**
     * Returns the internal list itself, so adding to it changes this object's points.
     */
    public List<DataValue<?>> getPoints() {
        return this.points;
    }

    public float getAverage() {
        return ensureValue(ave.getAggregate());
    }

    public float getFiveMinAvg() {
        return ensureValue(fiveMinAve.getAggregate());
    }

    public float getOneHrAvg() {
        return ensureValue(oneHrAve.getAggregate());
    }

    /**
     * Turns an aggregate with no value (null) into 0, so callers can't tell "no samples" apart
     * from a true 0 average.
     */
    private static float ensureValue(Float value) {
        return value != null ? value : 0;
    }

    @Override
    public String toString() {
        return this.datasetDto.getDataset().getName() + ", dataset: " + this.datasetDto.getDataset() + ", average: " + ave.getAggregate() + ", 5m avg: " + fiveMinAve.getAggregate() + ", 1h avg: " + oneHrAve.getAggregate();
    }

    @Override
    public int hashCode() {
        // Because + binds tighter than ^, this computes the DTO hash XORed with the sum of the
        // three aggregate hashes.
        return datasetDto.hashCode() ^ ave.hashCode() + fiveMinAve.hashCode() + oneHrAve.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else if (!(o instanceof QosAverageAndDataset)) {
            return false;
        } else {
            QosAverageAndDataset that = (QosAverageAndDataset) o;
            // Points and lastElement are left out, so two objects with different raw points can
            // still be equal.
            return Objects.equals(this.datasetDto, that.datasetDto)
                    && Objects.equals(this.ave, that.ave)
                    && Objects.equals(this.fiveMinAve, that.fiveMinAve)
                    && Objects.equals(this.oneHrAve, that.oneHrAve);
        }
    }

    @Override
    public int compareTo(QosAverageAndDataset o) {
        // Sort by the datasets' current values, falling back to the dataset name
        Number current = datasetDto.getDataset().getCurrent();
        Number current2 = o.getDatasetDto().getDataset().getCurrent();

        // A null current value sorts before any present one; two null values are ordered by name.
        if (current == null || current2 == null) {
            if (current != null) {
                return 1;
            } else if (current2 != null) {
                return -1;
            }
            return getDatasetDto().getDataset().getName().compareTo(o.getDatasetDto().getDataset().getName());
        } else {
            // Both values are converted to Float before comparing. For example, currents 3 and 5
            // give a negative result, while 4 and 4.0 are equal and fall through to the name
            // comparison.
            Float ave1 = current.floatValue();
            Float ave2 = current2.floatValue();
            if (!ave1.equals(ave2)) {
                return ave1.compareTo(ave2);
            } else {
                return this.getDatasetDto().getDataset().getName().compareTo(o.getDatasetDto().getDataset().getName());
            }
        }
    }
}
