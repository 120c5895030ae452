/*
 * Wraps a list of detailed per-entity status results; the constructor passes the list to
 * ValidationUtils.checkNull and keeps the caller's reference, so the getter returns that same
 * list, not a copy.
 */
package com.melritix.lanet.server.rest.responses.status;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class MultipleEntityStatusDetailedResultsResponse {
    private final List<EntityStatusDetailedResultResponse> statusAggregations;

    public MultipleEntityStatusDetailedResultsResponse(final List<EntityStatusDetailedResultResponse> statusAggregations) {
        ValidationUtils.checkNull(statusAggregations);
        this.statusAggregations = statusAggregations;
    }

    public List<EntityStatusDetailedResultResponse> getStatusAggregations() {
        return statusAggregations;
    }
}
