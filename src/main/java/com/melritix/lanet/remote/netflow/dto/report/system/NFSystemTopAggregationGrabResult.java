/*
 * Carries the outcome of a top-system aggregation grab as a command result: either a time window
 * with system flex entries ranked by bytes, or a single error. Each constructor sets exactly one
 * of these two states. isError tells them apart by checking whether error is non-null.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NFSystemTopAggregationGrabResult implements CommandResult, NFErrorResult, Serializable {
    private static final long serialVersionUID = 5785541218521110960L;
    private final long startTime;
    private final long endTime;
    private final List<SystemFlexEntry> systemFlexEntriesByBytes = new ArrayList<>();
    private final Throwable error;

    public NFSystemTopAggregationGrabResult(long startTime, long endTime, List<SystemFlexEntry> systemFlexEntriesByBytes) {
        ValidationUtils.checkNull(systemFlexEntriesByBytes);
        this.startTime = startTime;
        this.endTime = endTime;
        // The entries are copied into this object's own list, so later changes to the caller's
        // list do not reach the result.
        this.systemFlexEntriesByBytes.addAll(systemFlexEntriesByBytes);
        this.error = null;
    }

    public NFSystemTopAggregationGrabResult(Throwable error) {
        ValidationUtils.checkNull(error);
        this.error = error;
        // In the error state -1 marks both times as absent, and the entry list stays empty.
        this.startTime = -1;
        this.endTime = -1;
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

    @Override
    public List<Throwable> getErrorList() {
        // A fresh one-element list is built on each call. On a success result that single element
        // is null.
        List<Throwable> list = new ArrayList<>();
        list.add(error);
        return list;
    }

    public List<SystemFlexEntry> getSystemFlexEntriesByBytes() {
        return systemFlexEntriesByBytes;
    }
}
