/*
 * Serializable holder of per-entity status results, marked @Immutable, with a single read-only
 * accessor.
 */
package com.melritix.lanet.common.core.status;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.common.core.status.entities.StatusEntityId;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class MultipleEntityStatusResults<T extends StatusEntityId<?>> implements Serializable {
    private final ImmutableList<EntityStatusResult<T>> results;

    public MultipleEntityStatusResults(ImmutableList<EntityStatusResult<T>> results) {
        this.results = results;
    }

    /**
     * A plain List is converted through CollectionUtils.toImmutableList, whereas the ImmutableList
     * constructor stores its argument directly.
     */
    public MultipleEntityStatusResults(List<EntityStatusResult<T>> results) {
        this.results = CollectionUtils.toImmutableList(results);
    }

    public ImmutableList<EntityStatusResult<T>> getResults() {
        return results;
    }
}
