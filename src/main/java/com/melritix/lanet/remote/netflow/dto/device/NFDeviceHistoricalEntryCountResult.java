/*
 * Immutable, serializable record of a historical entry count. It holds the requested date, the
 * requested start and end times, the start and end times the data actually covered, and the number
 * of entries. It implements both CommandResult and NodeResult.
 */
package com.melritix.lanet.remote.netflow.dto.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.io.Serializable;

public class NFDeviceHistoricalEntryCountResult implements CommandResult, Serializable, NodeResult {

    private final long requestedDate;
    private final long requestedStartTime;
    private final long requestedEndTime;
    private final long actualStartTimeOfData;
    private final long actualEndTimeOfData;
    private final long entryCount;

    public NFDeviceHistoricalEntryCountResult(long requestedDate, long requestedStartTime, long requestedEndTime, long actualStartTimeOfData, long actualEndTimeOfData, long entryCount) {
        // Only entryCount goes through checkNegative, and this happens before any field is set.
        // The date and time values are stored without checks.
        ValidationUtils.checkNegative(entryCount);
        this.requestedDate = requestedDate;
        this.requestedStartTime = requestedStartTime;
        this.requestedEndTime = requestedEndTime;
        this.actualStartTimeOfData = actualStartTimeOfData;
        this.actualEndTimeOfData = actualEndTimeOfData;
        this.entryCount = entryCount;
    }

    public long getRequestedDate() {
        return requestedDate;
    }

    public long getRequestedStartTime() {
        return requestedStartTime;
    }

    public long getRequestedEndTime() {
        return requestedEndTime;
    }

    public long getActualStartTimeOfData() {
        return actualStartTimeOfData;
    }

    public long getActualEndTimeOfData() {
        return actualEndTimeOfData;
    }

    public long getEntryCount() {
        return entryCount;
    }
}
