/*
 * Base for batch edge events, holding only the change kind, which reuses the single-edge event's
 * Type enum and passes through ValidationUtils.checkNull.
 */
package com.melritix.lanet.commons.core.topology.event;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

public class UserDefinedEdgeBulkEvent implements Serializable {
    private final UserDefinedEdgeEvent.Type type;

    public UserDefinedEdgeBulkEvent(UserDefinedEdgeEvent.Type type) {
        ValidationUtils.checkNull(type);

        this.type = type;
    }

    public UserDefinedEdgeEvent.Type getType() {
        return type;
    }
}
