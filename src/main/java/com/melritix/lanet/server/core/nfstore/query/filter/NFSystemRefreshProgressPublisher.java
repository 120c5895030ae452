package com.melritix.lanet.server.core.nfstore.query.filter;

/**
 * Defines the contract that can be used to share the progress of an NF System Refresh.
 *
 */
public interface NFSystemRefreshProgressPublisher {
    /**
     * Updates the NF System Refresh Progress Subscribers
     */
    void updateNfSystemRefreshProgressSubscribers(long currentProgressPerc, long total);
}
