package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The polling window of one device in a system flow query: its start and end time in milliseconds
 * and the device's polling interval. Sent to the nodes with the query request.
 */
@Immutable
public final class SystemPollingPeriod implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Pair<Long, Long> pollingPeriod;
    private final long pollingInterval;

    public SystemPollingPeriod(Pair<Long, Long> pollingPeriod, long pollingInterval) {
        ValidationUtils.checkNull(pollingPeriod);
        this.pollingPeriod = pollingPeriod;
        this.pollingInterval = pollingInterval;
    }

    /**
     * @return the start (first) and end (second) time of the window
     */
    public Pair<Long, Long> getPollingPeriod() {
        return pollingPeriod;
    }

    public long getPollingInterval() {
        return pollingInterval;
    }
}
