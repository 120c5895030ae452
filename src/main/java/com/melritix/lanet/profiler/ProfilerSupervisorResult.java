/*
 * An immutable holder for the per-node error messages the supervisor returns from a profiling run;
 * ProfilerManagerImpl passes them into the session's ProfilerResult.
 */
package com.melritix.lanet.profiler;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;

import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public final class ProfilerSupervisorResult {
    private final ImmutableMap<NodeId, String> nodeErrors;

    /**
     * The map is checked against null, so a run with no node errors passes an empty map.
     */
    public ProfilerSupervisorResult(Map<NodeId, String> nodeErrors) {
        ValidationUtils.checkNull(nodeErrors);
        this.nodeErrors = CollectionUtils.toImmutableMap(nodeErrors);
    }

    public Map<NodeId, String> getNodeErrors() {
        return nodeErrors;
    }
}
