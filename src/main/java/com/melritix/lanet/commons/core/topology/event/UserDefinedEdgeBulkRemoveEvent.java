/*
 * Reports a batch of user-defined edges removed at once. Unlike the add event it holds the bare
 * edges rather than edge specs, so their end vertices are not carried; the collection is
 * null-checked and kept as given.
 */
package com.melritix.lanet.commons.core.topology.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;

import java.util.Collection;

public class UserDefinedEdgeBulkRemoveEvent extends UserDefinedEdgeBulkEvent {
    private final Collection<UserDefinedEdge> removedEdges;

    public UserDefinedEdgeBulkRemoveEvent(UserDefinedEdgeEvent.Type type, Collection<UserDefinedEdge> removedEdges) {
        super(type);

        ValidationUtils.checkNull(removedEdges);

        this.removedEdges = removedEdges;
    }

    public Collection<UserDefinedEdge> getRemovedEdges() {
        return removedEdges;
    }
}
