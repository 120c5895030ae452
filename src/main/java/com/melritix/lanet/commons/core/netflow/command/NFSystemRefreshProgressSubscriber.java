/*
 * Declares a serializable pub/sub subscriber that is told how far an NF system refresh, and its
 * packaging stage, has got, as a float progress value and an int total count.
 */
package com.melritix.lanet.commons.core.netflow.command;

import com.melritix.lanet.commons.util.pubsub.Subscriber;

import java.io.Serializable;

/**
 * A {@link Subscriber} which receives progress updates about NF System operation
 */
public interface NFSystemRefreshProgressSubscriber extends Subscriber, Serializable {

    String NF_SYSTEM_REFRESH_PROGRESS_SUBSCRIBER_ID = "Nf System Refresh Progress Subscriber Impl";

    void updateNfSystemRefreshProgress(float progress, int totalCount);

    @SuppressWarnings("UnusedParameters")
    void updateNfSystemRefreshPackagingProgress(float progress, int totalCount);

}
