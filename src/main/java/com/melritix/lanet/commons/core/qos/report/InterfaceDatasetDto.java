/*
 * Pairs one series of DataValue points with summary figures that the caller supplies. Nothing here
 * derives the average, max or percentiles from the points, so they match the series only as far as
 * the caller makes them.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/** This class contains the data values (interface data) for a single dataset
 * such as input bandwidth or output utilization. */
@Immutable
public class InterfaceDatasetDto<T extends Number> implements Serializable {

    private final ImmutableList<DataValue<T>> dataset;
    private final T                           average;
    private final T                           max;
    private final T                           percentile95;
    private final T                           percentile99;
    private final ViolationDurationStats      violationDurationStats;

    public InterfaceDatasetDto(List<DataValue<T>> dataset, T average, T max, T percentile95, T percentile99,
                               ViolationDurationStats violationDurationStats) {
        // Only dataset is passed to checkNull. The summary values and violation stats are stored
        // as given, so their getters can return null.
        ValidationUtils.checkNull(dataset);
        // Stored through CollectionUtils.toImmutableList, and getDataset returns that
        // ImmutableList as is.
        this.dataset = CollectionUtils.toImmutableList(dataset);
        this.average = average;
        this.max = max;
        this.percentile95 = percentile95;
        this.percentile99 = percentile99;
        this.violationDurationStats = violationDurationStats;
    }

    public ImmutableList<DataValue<T>> getDataset() {
        return dataset;
    }

    public T getAverage() {
        return average;
    }

    public T getMax() {
        return max;
    }

    public T getPercentile95() {
        return percentile95;
    }

    public T getPercentile99() {
        return percentile99;
    }

    public ViolationDurationStats getViolationDurationStats() {
        return violationDurationStats;
    }
}
