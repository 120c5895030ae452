/*
 * Synchronous contract for applying a list of ReplicablePropertyChangeOp changes and for adding or
 * removing ReplicableStateEventChangeListener streams; ApplicationGroupPropertiesServiceAsync
 * mirrors it with callbacks.
 */
package com.melritix.lanet.remote.service;

import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyChangeOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableStateEventChangeListener;

import java.util.List;

public interface ApplicationGroupPropertiesService
{
    void performChanges(List<ReplicablePropertyChangeOp> ops);

    void addStream(ReplicableStateEventChangeListener stream);

    void removeStream(ReplicableStateEventChangeListener stream);
}
