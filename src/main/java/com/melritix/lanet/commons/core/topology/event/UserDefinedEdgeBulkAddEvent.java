/*
 * Reports a batch of user-defined edges added at once, each given as an edge spec that holds the
 * edge together with its end vertices. The change kind is kept by the base class, and the spec
 * collection is kept as given after a null check.
 */
package com.melritix.lanet.commons.core.topology.event;

import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;

import java.util.Collection;

public class UserDefinedEdgeBulkAddEvent extends UserDefinedEdgeBulkEvent {
    private final Collection<EdgeSpec<Object, UserDefinedEdge>> edgeSpecs;

    public UserDefinedEdgeBulkAddEvent(UserDefinedEdgeEvent.Type type, Collection<EdgeSpec<Object, UserDefinedEdge>> edgeSpecs) {
        super(type);

        ValidationUtils.checkNull(edgeSpecs);

        this.edgeSpecs = edgeSpecs;
    }

    public Collection<EdgeSpec<Object, UserDefinedEdge>> getAddedEdgeSpecs() {
        return edgeSpecs;
    }
}
