/*
 * Holds entity positions in a HashSet. Positions that are equal under EntityPosition's equals
 * collapse into one entry, and iteration order does not follow the input order.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.lanet.server.core.topologyLayoutManager.EntityPosition;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class TopologyLayoutResponse extends MetadataWrappedResponse {

    private Set<EntityPosition> layout = new HashSet<>();

    public TopologyLayoutResponse() {
    }

    public TopologyLayoutResponse(final Collection<EntityPosition> positions) {
        layout.addAll(positions);
    }

    public Set<EntityPosition> getLayout() {
        return layout;
    }

    public void setLayout(final Set<EntityPosition> layout) {
        this.layout = layout;
    }
}
