/*
 * Holds the added, updated and total counts for one kind of imported entity, and none of them
 * change once built.
 */
package com.melritix.lanet.server.rest.responses.device;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * NON_NULL lets Jackson leave added or updated out of the JSON when they are null. total is a
 * primitive int, so it is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImportEntitiesSummary {

    private final Integer added;
    private final Integer updated;
    private final int total;

    public ImportEntitiesSummary(Integer added, Integer updated, int total) {
        this.added = added;
        this.updated = updated;
        this.total = total;
    }

    public Integer getAdded() {
        return added;
    }

    public Integer getUpdated() {
        return updated;
    }

    public int getTotal() {
        return total;
    }

}
