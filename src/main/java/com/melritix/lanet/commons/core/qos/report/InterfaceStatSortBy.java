/*
 * Lists the ways interface statistics can be sorted and, for each, the dataset types and
 * aggregation types a query must supply for that sort. Both constants need the in and out datasets
 * of their threshold kind and require no aggregation types.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.tech.qos.query.AggregatedStatType;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatDatasetType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum InterfaceStatSortBy {

    /**
     * The sets are wrapped as unmodifiable because each constant is one shared instance, and the
     * getters return the sets directly.
     */
    UTILIZATION_ABOVE_THRESHOLD(
            Collections.unmodifiableSet(EnumSet.of(InterfaceStatDatasetType.IN_UTILIZATION_ABOVE_THRESHOLD, InterfaceStatDatasetType.OUT_UTILIZATION_ABOVE_THRESHOLD)),
            Collections.<AggregatedStatType> emptySet()),
    UTILIZATION_UNDER_THRESHOLD(
            Collections.unmodifiableSet(EnumSet.of(InterfaceStatDatasetType.IN_UTILIZATION_UNDER_THRESHOLD, InterfaceStatDatasetType.OUT_UTILIZATION_UNDER_THRESHOLD)),
            Collections.<AggregatedStatType> emptySet());

    private final Set<InterfaceStatDatasetType> requiredDatasetTypes;
    private final Set<AggregatedStatType>       requiredAggregationTypes;

    /**
     * Both sets are passed to checkNull. Having no aggregation requirement is expressed as an
     * empty set, not as null.
     */
    private InterfaceStatSortBy(Set<InterfaceStatDatasetType> requiredDatasetTypes, Set<AggregatedStatType> requiredAggregationTypes) {
        ValidationUtils.checkNull(requiredDatasetTypes);
        ValidationUtils.checkNull(requiredAggregationTypes);
        this.requiredDatasetTypes = requiredDatasetTypes;
        this.requiredAggregationTypes = requiredAggregationTypes;
    }

    public Set<InterfaceStatDatasetType> getRequiredDatasetTypes() {
        return requiredDatasetTypes;
    }

    public Set<AggregatedStatType> getRequiredAggregationTypes() {
        return requiredAggregationTypes;
    }

}
