/*
 * Value holder for one filter entry: resolved entities, the entity expression strings, element
 * chains and a reduced-visibility flag. Each list argument must be non-null and is stored as an
 * immutable list.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.LinkedHashSet;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class FlexFilterEntry {

    /**
     * Immutable copy made in the constructor, so later changes to the caller's list do not reach
     * it.
     */
    private final List<FlexFilterEntity> filterEntities;
    private final List<String> filterEntityExpressionStrings;
    private final List<FlexFilterElementChain> filterElementChains;
    /**
     * False unless the four-argument constructor sets it.
     */
    private final boolean isReducedVisibility;

    /**
     * Any null list argument fails validation; reduced visibility is always false here.
     */
    public FlexFilterEntry(List<FlexFilterEntity> filterEntities, List<String> filterEntityExpressionStrings, List<FlexFilterElementChain> filterElementChains) {
        ValidationUtils.checkNull(filterEntities);
        ValidationUtils.checkNull(filterEntityExpressionStrings);
        ValidationUtils.checkNull(filterElementChains);
        this.filterEntities = CollectionUtils.toImmutableList(filterEntities);
        this.filterEntityExpressionStrings = CollectionUtils.toImmutableList(filterEntityExpressionStrings);
        // For example, chains [x, y, x] are stored as [x, y], using FlexFilterElementChain's
        // equality.
        this.filterElementChains = CollectionUtils.toImmutableList(new LinkedHashSet<>(filterElementChains)); // de-dup in a way that keeps the ordering
        this.isReducedVisibility = false;
    }

    /**
     * Same as the three-argument constructor but takes the reduced-visibility flag explicitly.
     */
    public FlexFilterEntry(List<FlexFilterEntity> filterEntities, boolean isReducedVisibility, List<String> filterEntityExpressionStrings, List<FlexFilterElementChain> filterElementChains) {
        ValidationUtils.checkNull(filterEntities);
        ValidationUtils.checkNull(filterEntityExpressionStrings);
        ValidationUtils.checkNull(filterElementChains);
        this.filterEntities = CollectionUtils.toImmutableList(filterEntities);
        this.isReducedVisibility = isReducedVisibility;
        this.filterEntityExpressionStrings = CollectionUtils.toImmutableList(filterEntityExpressionStrings);
        this.filterElementChains = CollectionUtils.toImmutableList(new LinkedHashSet<>(filterElementChains)); // de-dup in a way that keeps the ordering
    }

    /**
     * Returns the immutable copy built in the constructor, not the caller's original list.
     */
    public List<FlexFilterEntity> getFilterEntities() {
        return filterEntities;
    }

    public boolean isReducedVisibility() {
        return isReducedVisibility;
    }

    public List<String> getEntityExpressionStrings() {
        return filterEntityExpressionStrings;
    }

    /**
     * Contains each chain once, in first-seen order.
     */
    public List<FlexFilterElementChain> getFilterElementChains() {
        return filterElementChains;
    }

    @Override
    public String toString() {
        // The reduced-visibility flag is not part of this text.
        return "FlexFilterEntry [filterEntities=" + filterEntities + ", filterEntityExpressionStrings=" + filterEntityExpressionStrings + ", filterElementChains=" + filterElementChains
                + "]";
    }

}
