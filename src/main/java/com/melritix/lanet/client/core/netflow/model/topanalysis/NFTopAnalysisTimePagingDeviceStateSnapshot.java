/*
 * Read-only copy of a device's time-paging analysis state. The constructor creates a private
 * NFTopAnalysisTimePagingDeviceStateImpl for the given serial and copies each value from the
 * source through its interface getters. Every method afterwards forwards to that private copy,
 * which nothing else references.
 */
package com.melritix.lanet.client.core.netflow.model.topanalysis;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

@Immutable
public class NFTopAnalysisTimePagingDeviceStateSnapshot implements NFTopAnalysisTimePagingDeviceState {

    private final NFTopAnalysisTimePagingDeviceStateImpl state;

    public NFTopAnalysisTimePagingDeviceStateSnapshot(final DeviceSerial serial, final NFTopAnalysisTimePagingDeviceState topAnalysisDeviceState) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(topAnalysisDeviceState);

        // The serial comes from the parameter, not from the source state's getSerial, so the two
        // may differ.
        this.state = new NFTopAnalysisTimePagingDeviceStateImpl(serial);
        this.state.setCurrentPage(topAnalysisDeviceState.getCurrentPage());
        this.state.setTotalFilteredDataEntries(topAnalysisDeviceState.getTotalFilteredDataEntries());
        this.state.setTotalPages(topAnalysisDeviceState.getTotalPages());
        // Pages per query is not copied; the private state recomputes it from this page size.
        this.state.setPageSize(topAnalysisDeviceState.getPageSize());
        // setTimePageStates copies the entries into the private state's own map, so the source map
        // is not held, though the TimePageState objects are shared.
        this.state.setTimePageStates(topAnalysisDeviceState.getTimePageStates());
        this.state.setHasMoreData(topAnalysisDeviceState.hasMoreData());
        // A null range is copied as null, which keeps hasQueryTimeRange false.
        this.state.setQueryTimeRange(topAnalysisDeviceState.getQueryTimeRange());
    }

    @Override
    public DeviceSerial getSerial() {
        return state.getSerial();
    }

    @Override
    public int getPageSize() {
        return state.getPageSize();
    }

    @Override
    public int getPagesPerQuery() {
        return state.getPagesPerQuery();
    }

    @Override
    public long getCurrentPage() {
        return state.getCurrentPage();
    }

    @Override
    public long getTotalPages() {
        return state.getTotalPages();
    }

    @Override
    public long getTotalFilteredDataEntries() {
        return state.getTotalFilteredDataEntries();
    }

    @Override
    public ImmutableMap<Long, TimePageState> getTimePageStates() {
        return state.getTimePageStates();
    }

    @Override
    public boolean hasMoreData() {
        return state.hasMoreData();
    }

    @Override
    public LongRange getQueryTimeRange() {
        return state.getQueryTimeRange();
    }

    @Override
    public boolean hasQueryTimeRange() {
        return state.hasQueryTimeRange();
    }
}
