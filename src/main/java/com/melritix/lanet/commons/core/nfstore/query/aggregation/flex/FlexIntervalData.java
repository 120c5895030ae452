package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import com.melritix.commons.lang.MutableBoolean;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.io.Serializable;

/**
 * A per-key aggregate for one time interval. It is Comparable so results can be ordered, and
 * Serializable.
 */
public interface FlexIntervalData extends Comparable<FlexIntervalData>, Serializable {

    FlexIntervalData newInstance();

    FlexIntervalData copy();

    /**
     * Merges another instance's aggregates into this one.
     */
    void aggregateFlexIntervalData(FlexIntervalData previous);

    /**
     * isValueUpdated is a mutable flag passed in, letting the implementation report back to the
     * caller.
     */
    void aggregateDataRecord(FlexDataRecord dataRecord, boolean reverse, Integer lastUpdateTime,
            MutableBoolean isValueUpdated);

    Long getAggregatedValue(InfoElementId infoElementId);

    void addEntryCount();

    long getEntryCount();

    void setIntervalStartTime(long intervalStartTime);

    long getIntervalStartTime();

    void setIntervalEndTime(long intervalEndTime);

    long getIntervalEndTime();

    FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition aggregationAlgorithmDefinition);

    /**
     * Aggregate value on a specified IE id.
     *
     * @param infoElementId the info element id on which the aggregation is performed.
     * @param value The value to be aggregated.
     */
    void aggregate(InfoElementId infoElementId, long value);
}
