/*
 * Callback form of ApplicationGroupPropertiesService: each method takes the same arguments plus an
 * AsyncCallback<Void> and returns void, so any completion signal has to come through the callback.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyChangeOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableStateEventChangeListener;

import java.util.List;

public interface ApplicationGroupPropertiesServiceAsync
{
    void performChanges(List<ReplicablePropertyChangeOp> ops, AsyncCallback<Void> callback);

    void addStream(ReplicableStateEventChangeListener stream, AsyncCallback<Void> callback);

    void removeStream(ReplicableStateEventChangeListener stream, AsyncCallback<Void> callback);
}
