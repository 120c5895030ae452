/*
 * Serializable contract for one interval's statistics: start and end times that are set directly,
 * and an entry count that changes only by adding to it.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation;

import java.io.Serializable;

public interface FlexIntervalBasicStats extends Serializable {

    long getIntervalStartTime();
    void setIntervalStartTime(long intervalStartTime);

    long getIntervalEndTime();
    void setIntervalEndTime(long intervalEndTime);

    long getEntryCount();
    void addEntryCount(long entryCount);

    FlexIntervalBasicStats copy();
}
