/*
 * Callback form of FlowCollectorBufferStatusManagerService; both calls return void and take an
 * AsyncCallback<Void> in place of a direct return.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusListener;

public interface FlowCollectorBufferStatusManagerServiceAsync
{
    void addListener(FlowCollectorBufferStatusListener listener, AsyncCallback<Void> callback);

    void removeListener(FlowCollectorBufferStatusListener listener, AsyncCallback<Void> callback);
}
