/*
 * Mutable per-device state for time-paged top analysis, filled through its setters and read
 * through the interface, for example by the snapshot class. Page states are kept in a private
 * HashMap keyed by page number. Totals and current page start at -1 and page size at 5000, with no
 * more data and no query range until set.
 */
package com.melritix.lanet.client.core.netflow.model.topanalysis;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of the current analysis for a device.
 */
public class NFTopAnalysisTimePagingDeviceStateImpl implements NFTopAnalysisTimePagingDeviceState {
    private final DeviceSerial deviceSerial;
    private Map<Long, TimePageState> timePageStateMap = new HashMap<>();

    private long totalPages = -1;
    private long totalFilteredDataEntries = -1;
    private long currentPage = -1;
    private int pageSize = 5000;
    private boolean hasMoreData = false;
    private LongRange queryTimeRange = null;

    public NFTopAnalysisTimePagingDeviceStateImpl(final DeviceSerial deviceSerial) {
        super();
        ValidationUtils.checkNull(deviceSerial);
        this.deviceSerial = deviceSerial;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public int getPagesPerQuery() {
        // Integer division of 5000 by the page size: 1000 gives 5, 3000 gives 1 and anything above
        // 5000 gives 0, while a page size of 0 throws ArithmeticException.
        return 5000 / pageSize;
    }

    /**
     * Not validated; the new size also changes what getPagesPerQuery returns.
     */
    public void setPageSize(final int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public long getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(final long currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    public long getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(final long totalPages) {
        this.totalPages = totalPages;
    }

    @Override
    public long getTotalFilteredDataEntries() {
        return totalFilteredDataEntries;
    }

    public void setTotalFilteredDataEntries(final long totalFilteredDataEntries) {
        this.totalFilteredDataEntries = totalFilteredDataEntries;
    }

    @Override
    public ImmutableMap<Long, TimePageState> getTimePageStates() {
        return CollectionUtils.toImmutableMap(timePageStateMap);
    }

    /**
     * Clears and refills the existing map rather than keeping the argument, so pages absent from
     * the argument are dropped and the argument object is not retained. The TimePageState values
     * themselves are shared, not copied.
     */
    public void setTimePageStates(final ImmutableMap<Long, TimePageState> timePageStateMap) {
        this.timePageStateMap.clear();
        this.timePageStateMap.putAll(timePageStateMap);
    }

    /**
     * Unlike hasTimePageState, no negative check is made here. A missing page throws
     * IllegalArgumentException, so checking hasTimePageState first avoids the exception.
     */
    public TimePageState getTimePageState(final long page) {
        if(timePageStateMap.containsKey(page)) {
            return timePageStateMap.get(page);
        } else {
            throw new IllegalArgumentException("The page state doesn't exist: " + page);
        }
    }

    public boolean hasTimePageState(final long page) {
        ValidationUtils.checkNegative(page);
        return timePageStateMap.containsKey(page);
    }

    @Override
    public DeviceSerial getSerial() {
        return deviceSerial;
    }

    public void setHasMoreData(final boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    @Override
    public boolean hasMoreData() {
        return hasMoreData;
    }

    @Override
    public boolean hasQueryTimeRange() {
        // Setting a null range through setQueryTimeRange makes this false again.
        return queryTimeRange != null;
    }

    public void setQueryTimeRange(final LongRange queryTimeRange) {
        this.queryTimeRange = queryTimeRange;
    }

    @Override
    public LongRange getQueryTimeRange() {
        return queryTimeRange;
    }

}
