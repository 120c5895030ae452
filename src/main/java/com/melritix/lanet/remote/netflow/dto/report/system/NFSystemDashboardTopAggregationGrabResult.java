/*
 * Carries the outcome of a long-term report top aggregation as either a success or an error. The
 * success constructor stores the time window and result data and leaves error null. The error
 * constructor stores the Throwable and sets both times to -1 and the data to null. isError tells
 * the two cases apart, and callers should check it before reading times or data.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * system dashboard long term report top aggregation grab result
 */
public class NFSystemDashboardTopAggregationGrabResult implements CommandResult, NFErrorResult, Serializable {

    private static final long serialVersionUID = 5785541218521110960L;
    private final long startTime;
    private final long endTime;
    private final FlexLongTermReportPathResolutionAggregationResultData flexLongTermReportResultData;
    private final Throwable error;

    public NFSystemDashboardTopAggregationGrabResult(final long startTime, final long endTime,
            final FlexLongTermReportPathResolutionAggregationResultData flexLongTermReportResultData) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.flexLongTermReportResultData = flexLongTermReportResultData;
        this.error = null;
    }

    public NFSystemDashboardTopAggregationGrabResult(final Throwable error) {
        ValidationUtils.checkNull(error);
        this.error = error;

        // -1 marks that no real time window exists for a failed grab.
        this.startTime = -1;
        this.endTime = -1;
        this.flexLongTermReportResultData = null;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public boolean isError() {
        return error != null;
    }

    /**
     * Always returns a new single-element list, so for a successful result it holds one null
     * element rather than being empty.
     */
    @Override
    public List<Throwable> getErrorList() {
        final List<Throwable> list = new ArrayList<Throwable>();
        list.add(error);
        return list;
    }

    public FlexLongTermReportPathResolutionAggregationResultData getFlexLongTermReportResultData() {
        return flexLongTermReportResultData;
    }
}
