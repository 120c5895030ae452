/*
 * Single-threaded counterpart of FlexAvcIntervalConcurrentData. It pairs a plain basic-stats
 * holder with an AvcStatsAggregatorImpl that starts from the all-zero statistics with the base
 * class's INVALID_VALUE_OBJECT marker. newInstance gives a fresh interval, copy uses the base copy
 * constructor, and intervals order by entry count.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.avc;

import com.melritix.lanet.commons.core.netflow.avc.AvcStatistics;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.server.core.nfstore.query.aggregation.FlexIntervalBasicStatsImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexAvcIntervalData extends AbstractFlexAvcIntervalData {
    private static final Logger LOGGER = LogManager.getLogger();

    public FlexAvcIntervalData() {
        super(new FlexIntervalBasicStatsImpl(), new AvcStatsAggregatorImpl(AvcStatistics.ALL_ZERO_INSTANCE, INVALID_VALUE_OBJECT));
    }

    public FlexAvcIntervalData(FlexAvcIntervalData flexAvcData) {
        super(flexAvcData);
    }

    @Override
    public FlexAvcIntervalData newInstance() {
        return new FlexAvcIntervalData();
    }

    @Override
    public FlexAvcIntervalData copy() {
        return new FlexAvcIntervalData(this);
    }

    @Override
    public int compareTo(final FlexIntervalData object) {
        if (!(object instanceof FlexAvcIntervalData)) {
            return 0;
        }
        FlexAvcIntervalData flexIntervalData = (FlexAvcIntervalData) object;
        // Long.compare avoids the overflow that subtracting two long counts could cause.
        return Long.compare(getEntryCount(), flexIntervalData.getEntryCount());
    }
}
