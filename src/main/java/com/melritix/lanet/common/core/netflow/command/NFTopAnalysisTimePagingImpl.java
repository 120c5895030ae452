/*
 * Builds the per-device time-paging state for top-analysis results, and strips the data from
 * results of cancelled tasks. mergeTaskReturn returns the grab result's task return as it is, or
 * for a cancelled task a copy with no data. processTimePagingDeviceStateForNewExecution starts the
 * state for a fresh query with at most one page. processTimePagingDeviceState carries a snapshot's
 * paging fields forward and adds a state for the requested page when the snapshot has none. The
 * class has no fields, and each call builds a new state object from its arguments.
 */
package com.melritix.lanet.common.core.netflow.command;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.LongRange;
import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceState;
import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceStateImpl;
import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceStateSnapshot;
import com.melritix.lanet.client.core.netflow.model.topanalysis.TimePageState;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisGrabCommandResult;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisTaskReturn;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabCachePageRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFTopAnalysisTimePagingImpl implements NFTopAnalysisPaging {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public NFTopAnalysisTaskReturn mergeTaskReturn(boolean isCancelled, NFTopAnalysisGrabCommandResult anlaysisResult) {
        // When the task was not cancelled, the grab result's task return is passed through
        // unchanged.
        NFTopAnalysisTaskReturn taskReturn = anlaysisResult.getTaskReturn();

        if (isCancelled) {
            // The copy keeps the query timestamp, start and end, device serial and name, interface
            // map and hasMoreData. It puts two empty lists, a new FlexMetadata and a count of 0L
            // in place of the data, so a cancelled task reports no entries.
            taskReturn = new NFTopAnalysisTaskReturn(
                    anlaysisResult.getTaskReturn().getQueryTimestamp(),
                    anlaysisResult.getTaskReturn().getStartTime(),
                    anlaysisResult.getTaskReturn().getEndTime(),
                    anlaysisResult.getTaskReturn().getDeviceSerial(),
                    anlaysisResult.getTaskReturn().getDeviceSystemName(),
                    anlaysisResult.getTaskReturn().getInterfaceInfoMap(),
                    new ArrayList<>(),
                    new FlexMetadata(),
                    0L,
                    new ArrayList<>(),
                    anlaysisResult.getTaskReturn().hasMoreData());
        }

        return taskReturn;
    }

    @Override
    public NFTopAnalysisTimePagingDeviceState processTimePagingDeviceStateForNewExecution(List<NetFlowEntry> entries, NFTopAnalysisTaskReturn taskReturn, long currentPage, DeviceSerial deviceSerial) {
        LOGGER.debug("processNewExecution");

        NFTopAnalysisTimePagingDeviceStateImpl newState = new NFTopAnalysisTimePagingDeviceStateImpl(deviceSerial);

        long startTime = taskReturn.getStartTime();
        long endTime = taskReturn.getEndTime();
        // The query time range runs from the task return's start time to its end time.
        LongRange queryTimeRange = new LongRange(startTime, endTime);
        newState.setQueryTimeRange(queryTimeRange);

        newState.setCurrentPage(currentPage);

        long totalFilteredEntries = taskReturn.getTotalFilteredDataEntries();
        newState.setTotalFilteredDataEntries(totalFilteredEntries);

        newState.setHasMoreData(taskReturn.hasMoreData());

        // A fresh execution always starts with one page, whatever the filtered total is; the page
        // size is not set here.
        newState.setTotalPages(1L);

        Map<Long, TimePageState> timePageStateMap = new HashMap<>();

        // With no entries the map stays empty, so page 1 has no state. Otherwise page 1 spans the
        // first to the last entry with hasNext true, hasPrevious false and not cached; for
        // example, 50 entries give a page from entries[0] to entries[49] with a count of 50.
        if (entries.size() > 0) {
            TimePageState firstTimePageState = new TimePageState(entries.get(0), entries.get(entries.size() - 1), entries.size(), true, false, false);
            timePageStateMap.put(1L, firstTimePageState);
        }
        LOGGER.debug("total pages: {}", () -> newState.getTotalPages());
        // The stored map is immutable, so adding a page later requires building a new map.
        newState.setTimePageStates(CollectionUtils.toImmutableMap(timePageStateMap));

        return newState;
    }

    @Override
    public NFTopAnalysisTimePagingDeviceState processTimePagingDeviceState(
            NFTopAnalysisTaskReturn taskReturn,
            List<NetFlowEntry> entries,
            NFTopAnalysisGrabCachePageRequest grabRequest,
            NFTopAnalysisTimePagingDeviceStateSnapshot snapshot,
            DeviceSerial deviceSerial) {
        NFTopAnalysisTimePagingDeviceStateImpl newState = new NFTopAnalysisTimePagingDeviceStateImpl(deviceSerial);

        long startTime = taskReturn.getStartTime();
        long endTime = taskReturn.getEndTime();
        LongRange queryTimeRange = new LongRange(startTime, endTime);
        newState.setQueryTimeRange(queryTimeRange);
        // The current page is the page the request asked for, not the snapshot's current page.
        newState.setCurrentPage(grabRequest.getRequestedPage());

        // The totals, page count and page size are carried over from the snapshot, while
        // hasMoreData comes from the newest task return.
        newState.setTotalFilteredDataEntries(snapshot.getTotalFilteredDataEntries());
        newState.setTotalPages(snapshot.getTotalPages());
        newState.setPageSize(snapshot.getPageSize());

        // The snapshot's page map is reused as it is and is replaced below only when the requested
        // page is missing.
        newState.setTimePageStates(snapshot.getTimePageStates());

        newState.setHasMoreData(taskReturn.hasMoreData());

        // If the requested page already has a state, the method returns at once and the passed
        // entries are not used.
        if (!newState.getTimePageStates().containsKey(newState.getCurrentPage())) {
            LOGGER.debug("update the page states for new data");
            Map<Long, TimePageState> pageStateMap = new HashMap<>();

            // Each page state from the snapshot is copied, field by field, into a new
            // TimePageState under the same page number.
            for (Map.Entry<Long, TimePageState> entry : snapshot.getTimePageStates().entrySet()) {
                TimePageState tps = new TimePageState(
                        entry.getValue().getFirstEntry(),
                        entry.getValue().getLastEntry(),
                        entry.getValue().getEntryCount(),
                        entry.getValue().hasNext(),
                        entry.getValue().hasPrevious(),
                        entry.getValue().isCached());

                pageStateMap.put(entry.getKey(), tps);
            }

            // Empty entries leave the requested page without a state. A filled page gets the same
            // flags as a new first page, except that hasPrevious is true for pages after the first.
            if (entries.size() > 0) {
                // For example, a request for page 3 with 20 entries adds a page 3 that spans
                // entries[0] to entries[19], with hasNext and hasPrevious both true.
                TimePageState firstTimePageState = new TimePageState(entries.get(0), entries.get(entries.size() - 1), entries.size(), true, grabRequest.getRequestedPage() > 1, false);
                pageStateMap.put(grabRequest.getRequestedPage(), firstTimePageState);
            }

            newState.setTimePageStates(CollectionUtils.toImmutableMap(pageStateMap));
            // The total page count keeps the snapshot's value even after a page is added.
            LOGGER.debug("total pages: {}", () -> newState.getTotalPages());
        }

        return newState;
    }
}
