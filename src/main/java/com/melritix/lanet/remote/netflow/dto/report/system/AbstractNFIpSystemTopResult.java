/*
 * Extends the base start/end-time result with a DNS-refresh flag, which is fixed at construction
 * and read through isDnsRefresh, for IP-based system top results such as NFIpSystemTopResult.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import java.io.Serializable;

/**
 * system dashboard NetFlow IP long term report top command result
 */
public abstract class AbstractNFIpSystemTopResult extends AbstractNFSystemTopResult implements Serializable {
    private final boolean dnsRefresh;

    public AbstractNFIpSystemTopResult(final long startTime, final long endTime, final boolean isDnsRefresh) {
        super(startTime, endTime);
        this.dnsRefresh = isDnsRefresh;
    }

    public boolean isDnsRefresh() {
        return dnsRefresh;
    }
}
