/*
 * Adds and removes FlowCollectorBufferStatusListener instances;
 * FlowCollectorBufferStatusManagerServiceAsync offers the same two calls with callbacks.
 */
package com.melritix.lanet.remote.service;

import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusListener;

public interface FlowCollectorBufferStatusManagerService
{
    void addListener(FlowCollectorBufferStatusListener listener);

    void removeListener(FlowCollectorBufferStatusListener listener);
}
