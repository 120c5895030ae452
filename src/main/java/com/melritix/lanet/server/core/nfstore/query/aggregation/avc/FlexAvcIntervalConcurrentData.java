/*
 * Interval data for flex AVC queries that pairs a concurrent basic-stats holder with a concurrent
 * AVC aggregator, for intervals updated from several threads. The no-arg constructor starts the
 * aggregator from the all-zero statistics with the base class's INVALID_VALUE_OBJECT marker.
 * newInstance returns a fresh interval, and copy goes through the base class copy constructor.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.avc;

import com.melritix.lanet.commons.core.netflow.avc.AvcStatistics;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.server.core.nfstore.query.aggregation.FlexIntervalBasicStatsConcurrentImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexAvcIntervalConcurrentData extends AbstractFlexAvcIntervalData {
    private static final Logger LOGGER = LogManager.getLogger();

    public FlexAvcIntervalConcurrentData() {
        super(new FlexIntervalBasicStatsConcurrentImpl(), new AvcStatsAggregatorConcurrentImpl(AvcStatistics.ALL_ZERO_INSTANCE, INVALID_VALUE_OBJECT));
    }

    public FlexAvcIntervalConcurrentData(FlexAvcIntervalConcurrentData flexAvcData) {
        super(flexAvcData);
    }

    @Override
    public FlexAvcIntervalConcurrentData newInstance() {
        return new FlexAvcIntervalConcurrentData();
    }

    @Override
    public FlexAvcIntervalConcurrentData copy() {
        return new FlexAvcIntervalConcurrentData(this);
    }

    @Override
    public int compareTo(final FlexIntervalData object) {
        if (!(object instanceof FlexAvcIntervalConcurrentData)) {
            return 0;
        }
        FlexAvcIntervalConcurrentData flexIntervalData = (FlexAvcIntervalConcurrentData) object;
        // Example: entry counts of 3 against 7 give a negative result, 7 against 3 a positive one.
        return Long.compare(getEntryCount(), flexIntervalData.getEntryCount());
    }
}
