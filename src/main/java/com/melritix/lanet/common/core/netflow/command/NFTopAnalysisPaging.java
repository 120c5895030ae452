/*
 * Declares the paging steps of a NetFlow top analysis: building a device's time-paging state for a
 * new execution, deriving a new state from a grab-cache page request and a saved snapshot, and
 * merging a grab command result into a task return.
 */
package com.melritix.lanet.common.core.netflow.command;

import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceState;
import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceStateSnapshot;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisGrabCommandResult;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisTaskReturn;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabCachePageRequest;

import java.util.List;

public interface NFTopAnalysisPaging {
    NFTopAnalysisTimePagingDeviceState processTimePagingDeviceStateForNewExecution(List<NetFlowEntry> entries, NFTopAnalysisTaskReturn taskReturn, long time, DeviceSerial deviceSerial);

    /**
     * Unlike the new-execution variant, this takes the page request and a prior state snapshot, so
     * the new state can build on an earlier one.
     */
    NFTopAnalysisTimePagingDeviceState processTimePagingDeviceState(NFTopAnalysisTaskReturn taskReturn, List<NetFlowEntry> entries, NFTopAnalysisGrabCachePageRequest grabRequest, NFTopAnalysisTimePagingDeviceStateSnapshot stateSnapshot, DeviceSerial deviceSerial);

    /**
     * isCancelled tells whether the command was cancelled; a cancelled result is returned without
     * its entries.
     */
    NFTopAnalysisTaskReturn mergeTaskReturn(boolean isCancelled, NFTopAnalysisGrabCommandResult commandResult);
}
