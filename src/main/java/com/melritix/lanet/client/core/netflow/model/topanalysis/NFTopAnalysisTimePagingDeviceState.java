/*
 * Read-only view of a device's time-paged top analysis: paging sizes and counters, a TimePageState
 * per page number, whether more data exists, and an optional query time range.
 */
package com.melritix.lanet.client.core.netflow.model.topanalysis;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.LongRange;
import com.melritix.lanet.common.domain.device.DeviceSerial;

public interface NFTopAnalysisTimePagingDeviceState {

    int getPageSize();

    int getPagesPerQuery();

    long getCurrentPage();

    long getTotalPages();

    long getTotalFilteredDataEntries();

    ImmutableMap<Long, TimePageState> getTimePageStates();

    DeviceSerial getSerial();

    boolean hasMoreData();

    LongRange getQueryTimeRange();

    boolean hasQueryTimeRange();
}
