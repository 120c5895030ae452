package com.melritix.lanet.remote.netflow.dto.report.system;

import java.io.Serializable;

/**
 * system dashboard top command result: the time range, in milliseconds, the result covers
 */
@SuppressWarnings("serial")
public abstract class AbstractNFSystemTopResult implements Serializable {
    private final long startTime;
    private final long endTime;

    public AbstractNFSystemTopResult(final long startTime, final long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
